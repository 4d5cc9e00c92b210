/*
 * Extends JSONArray so nested values come back as the convenient subclasses, and lookups of
 * missing nested arrays or objects return empty wrappers instead of null or an exception. opt and
 * get wrap any JSONObject or JSONArray they return. The typed getters delegate to
 * getConvenientJSONArray or getConvenientJSONObject, which build a new wrapper around the plain
 * value. Each wrap builds a new container, so adding entries to a returned nested value leaves the
 * stored one unchanged.
 */
package net.cynelin.pagetoflip.content;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConvenientJSONArray extends JSONArray {
    public ConvenientJSONArray() {
        super();
    }

    public ConvenientJSONArray(String json) throws JSONException {
        super(json);
    }

    public ConvenientJSONArray(JSONArray jsonArray) {
        super();
        // A null argument yields an empty array.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                put(jsonArray.opt(i));
            }
        }
    }

    /**
     * Malformed JSON is printed and replaced with an empty array, so callers never get null or an
     * exception.
     */
    public static JSONArray createJSONArray(String json) {
        JSONArray result;
        try {
            result = new ConvenientJSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
            result = new ConvenientJSONArray();
        }
        return result;
    }

    @Override
    public String optString(int index, String fallback) {
        // JSON null entries and out-of-range indexes return an empty string rather than the
        // fallback.
        if (isNull(index)) {
            return "";
        }
        return super.optString(index, fallback);
    }

    @Override
    public Object opt(int index) {
        Object obj = super.opt(index);

        if (obj instanceof JSONObject) {
            obj = new ConvenientJSONObject((JSONObject) obj);
        } else if (obj instanceof JSONArray) {
            obj = new ConvenientJSONArray((JSONArray) obj);
        }
        return obj;
    }

    @Override
    public Object get(int index) throws JSONException {
        Object obj = super.get(index);

        if (obj instanceof JSONObject) {
            obj = new ConvenientJSONObject((JSONObject) obj);
        } else if (obj instanceof JSONArray) {
            obj = new ConvenientJSONArray((JSONArray) obj);
        }
        return obj;
    }

    @Override
    public JSONArray getJSONArray(int index) throws JSONException {
        // Never throws for a missing or non-array element, since the wrapper turns null into an
        // empty array; getJSONArray and optJSONArray therefore behave the same.
        return getConvenientJSONArray(index);
    }

    @Override
    public JSONArray optJSONArray(int index) {
        return getConvenientJSONArray(index);
    }

    @Override
    public JSONObject getJSONObject(int index) throws JSONException {
        return getConvenientJSONObject(index);
    }

    @Override
    public JSONObject optJSONObject(int index) {
        return getConvenientJSONObject(index);
    }

    public ConvenientJSONObject getConvenientJSONObject(int index) {
        return new ConvenientJSONObject(super.optJSONObject(index));
    }

    public ConvenientJSONArray getConvenientJSONArray(int index) {
        return new ConvenientJSONArray(super.optJSONArray(index));
    }

}
