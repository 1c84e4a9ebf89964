// Stand-in for Capacitor's PluginCall: one call from the page, with its options, settled by resolve or
// reject. The page's side reads back what it was settled with.
package com.getcapacitor;

public class PluginCall {

    private final JSObject options;
    private JSObject resolved;
    private String rejected;

    public PluginCall(JSObject options) {
        this.options = options != null ? options : new JSObject();
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return options.getString(key, defaultValue);
    }

    /**
     * Only stores the data for getResolved; Capacitor's resolve sends it to the page.
     */
    public void resolve(JSObject data) {
        resolved = data;
    }

    public void reject(String message) {
        rejected = message;
    }

    /** For the page's side: what the call resolved, or null. */
    public JSObject getResolved() {
        return resolved;
    }

    /** For the page's side: the reject message, or null. */
    public String getRejected() {
        return rejected;
    }
}
