package net.cynelin.pagetoflip.network;

import java.net.URLConnection;
import java.util.HashMap;

/**
 * Process-wide store of header fields, kept in one static instance. The map is null whenever it is
 * empty, so every accessor checks for null.
 */
public class HeaderProvider {

    private static HeaderProvider ourInstance = new HeaderProvider();
    HashMap<String, String> mHeaderFields;

    private HeaderProvider() {
    }


    public static void addHeaderField(String key, String value) {
        if (ourInstance.mHeaderFields == null) {
            ourInstance.mHeaderFields = new HashMap<>();
        }

        ourInstance.mHeaderFields.put(key, value);
    }

    public static String getHeaderField(String key) {
        return (ourInstance.mHeaderFields == null) ? null : ourInstance.mHeaderFields.get(key);
    }

    public static void removeHeaderField(String key) {
        if (ourInstance.mHeaderFields != null) {
            ourInstance.mHeaderFields.remove(key);
            // Drops the empty map so that "no fields" is always shown as null.
            if (ourInstance.mHeaderFields.size() == 0) ourInstance.mHeaderFields = null;
        }
    }

    public static void removeAllHeaderFields() {
        ourInstance.mHeaderFields = null;
    }

    /**
     * Returns the live map, or null when empty; changes made by the caller alter the stored
     * headers.
     */
    public static HashMap<String, String> getAll() {
        return ourInstance.mHeaderFields;
    }

    /**
     * Builds a query string such as "?a=1&b=2", following HashMap order. A key whose value is null
     * still adds its separator but no pair, and an empty store yields "".
     */
    public static String toGetParams() {
        String param = "";
        if (ourInstance.mHeaderFields != null) {
            int i = 0;
            for (String key : ourInstance.mHeaderFields.keySet()) {
                String value = getHeaderField(key);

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
        if (ourInstance.mHeaderFields != null) {
            for (String key : ourInstance.mHeaderFields.keySet()) {
                String value = getHeaderField(key);
                if (value != null) {
                    connection.addRequestProperty(key, value);
                }
            }
        }
    }

    public static String toText() {
        return ourInstance.toString();
    }

    @Override
    public String toString() {
        return "params: \n" +((mHeaderFields == null) ? "{}" : mHeaderFields.toString());
    }
}
