/*
 * Mirrors ConvenientJSONArray for objects: nested values come back as convenient wrappers, missing
 * nested arrays or objects become empty wrappers, and malformed JSON becomes an empty object. The
 * set methods turn put's checked JSONException into a boolean result. The copy constructor
 * rebuilds the source key by key through set.
 */
package net.cynelin.pagetoflip.content;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConvenientJSONObject extends JSONObject {
    public ConvenientJSONObject() {
        super();
    }

    public ConvenientJSONObject(String json) throws JSONException {
        super(json);
    }

    public ConvenientJSONObject(JSONObject jsonObject) {
        super();
        // A null source, or one with no keys, gives an empty object.
        if (jsonObject != null) {
            JSONArray names = jsonObject.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String name = names.optString(i);
                    if (name != null) {
                        set(name, jsonObject.opt(name));
                    }
                }
            }
        }
    }

    public static ConvenientJSONObject createJSONObject(String json) {
        ConvenientJSONObject result;
        try {
            result = new ConvenientJSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            result = new ConvenientJSONObject();
        }
        return result;
    }

    /**
     * Returns true when the value is stored and false when put throws, leaving the object as it
     * was.
     */
    public boolean set(String name, Object value) {
        boolean result = false;
        try {
            super.put(name, value);
            result = true;
        } catch (JSONException ignored) {
        }
        return result;
    }

    public boolean set(String name, long value) {
        boolean result = false;
        try {
            super.put(name, value);
            result = true;
        } catch (JSONException ignored) {
        }
        return result;
    }

    public boolean set(String name, int value) {
        boolean result = false;
        try {
            super.put(name, value);
            result = true;
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * NaN and infinite values make put throw, so this returns false for them.
     */
    public boolean set(String name, double value) {
        boolean result = false;
        try {
            super.put(name, value);
            result = true;
        } catch (JSONException ignored) {
        }
        return result;
    }

    public boolean set(String name, boolean value) {
        boolean result = false;
        try {
            super.put(name, value);
            result = true;
        } catch (JSONException ignored) {
        }
        return result;
    }

    @Override
    public String optString(String name, String fallback) {
        // Keys that are absent or hold JSON null return an empty string rather than the fallback.
        if (isNull(name)) {
            return "";
        }
        return super.optString(name, fallback);
    }

    @Override
    public JSONArray getJSONArray(String name) throws JSONException {
        // Never throws: a missing key or a non-array value gives an empty array.
        return getConvenientJSONArray(name);
    }

    @Override
    public JSONArray optJSONArray(String name) {
        return getConvenientJSONArray(name);
    }

    @Override
    public JSONObject getJSONObject(String name) throws JSONException {
        // getJSONObject and optJSONObject behave the same; neither throws, and a missing or
        // non-object value gives an empty object.
        return getConvenientJSONObject(name);
    }

    @Override
    public JSONObject optJSONObject(String name) {
        return getConvenientJSONObject(name);
    }

    @Override
    public Object opt(String name) {
        Object obj = super.opt(name);

        if (obj instanceof JSONObject) {
            obj = new ConvenientJSONObject((JSONObject) obj);
        } else if (obj instanceof JSONArray) {
            obj = new ConvenientJSONArray((JSONArray) obj);
        }
        return obj;
    }

    @Override
    public Object get(String name) throws JSONException {
        // A missing key still throws from super.get; only a value that is found gets wrapped.
        Object obj = super.get(name);

        if (obj instanceof JSONObject) {
            obj = new ConvenientJSONObject((JSONObject) obj);
        } else if (obj instanceof JSONArray) {
            obj = new ConvenientJSONArray((JSONArray) obj);
        }
        return obj;
    }

    public ConvenientJSONObject getConvenientJSONObject(String name) {
        // super.optJSONObject returns null for a missing key, and the copy constructor turns that
        // null into an empty object.
        return new ConvenientJSONObject(super.optJSONObject(name));
    }

    public ConvenientJSONArray getConvenientJSONArray(String name) {
        return new ConvenientJSONArray(super.optJSONArray(name));
    }

}
