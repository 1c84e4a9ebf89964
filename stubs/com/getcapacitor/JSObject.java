// Stand-in for Capacitor's JSObject: a JSON object handed to and from the page, whose puts throw no
// checked exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-argument getString stays JSONObject's and throws when the key is missing, where Capacitor's
 * JSObject gives null.
 */
public class JSObject extends JSONObject {

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    @Override
    public JSObject put(String key, int value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    public String getString(String key, String defaultValue) {
        return isNull(key) ? defaultValue : optString(key);
    }
}
