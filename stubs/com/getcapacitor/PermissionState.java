// Stand-in for Capacitor's PermissionState: the state of a permission alias, as the page reads it.
package com.getcapacitor;

public enum PermissionState {
    /**
     * Lacks Capacitor's PROMPT_WITH_RATIONALE state.
     */
    GRANTED, DENIED, PROMPT;

    @Override
    public String toString() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
