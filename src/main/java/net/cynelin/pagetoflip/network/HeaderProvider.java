/*
 * Keeps one process-wide set of key/value pairs in a static singleton and turns it into request
 * headers, a query string, or text for error messages. Callers change the pairs only through the
 * static methods. The map is created on the first add and set back to null when it becomes empty,
 * so null means "no pairs" in every method.
 */
package net.cynelin.pagetoflip.network;

import java.net.URLConnection;
import java.util.HashMap;

public class HeaderProvider {

    private static HeaderProvider sInstance = new HeaderProvider();
    HashMap<String, String> mHeaderFields;

    private HeaderProvider() {
    }


    public static void addHeaderField(String key, String value) {
        if (sInstance.mHeaderFields == null) {
            sInstance.mHeaderFields = new HashMap<>();
        }

        sInstance.mHeaderFields.put(key, value);
    }

    public static String getHeaderField(String key) {
        return (sInstance.mHeaderFields == null) ? null : sInstance.mHeaderFields.get(key);
    }

    public static void removeHeaderField(String key) {
        if (sInstance.mHeaderFields != null) {
            sInstance.mHeaderFields.remove(key);
            // Resetting to null makes the emptied state the same as never having added anything,
            // so getAll returns null rather than an empty map.
            if (sInstance.mHeaderFields.size() == 0) sInstance.mHeaderFields = null;
        }
    }

    public static void removeAllHeaderFields() {
        sInstance.mHeaderFields = null;
    }

    public static HashMap<String, String> getAll() {
        // The live shared map is returned, so a caller's changes to it change the pairs every
        // other method sees.
        return sInstance.mHeaderFields;
    }

    public static String toGetParams() {
        String param = "";
        if (sInstance.mHeaderFields != null) {
            int i = 0;
            for (String key : sInstance.mHeaderFields.keySet()) {
                String value = getHeaderField(key);

                // The first pair gets "?" and later ones "&"; a null value still adds its
                // separator, so {a=null, b=2} can give "?&b=2", depending on HashMap order.
                if (i > 0) {
                    param += "&";
                } else {
                    param += "?";
                }

                if (value != null) {
                    param += key + "=" + value;
                }

                i++;
            }
        }
        return param;
    }

    public static void addPropertiesToConnection(URLConnection connection) {
        if (sInstance.mHeaderFields != null) {
            for (String key : sInstance.mHeaderFields.keySet()) {
                String value = getHeaderField(key);
                if (value != null) {
                    // addRequestProperty adds alongside any value already set for the key, and it
                    // must run before the connection connects.
                    connection.addRequestProperty(key, value);
                }
            }
        }
    }

    public static String toText() {
        return sInstance.toString();
    }

    @Override
    public String toString() {
        return "params: \n" +((mHeaderFields == null) ? "{}" : mHeaderFields.toString());
    }
}
