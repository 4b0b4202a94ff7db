/* Stand-in for the altemex oral-eval SDK (com.altemex.edu.oraleval.sdk.sep15): an error with its
 * category, code and cause. */
package com.altemex.edu.oraleval.sdk.sep15;

public class SDKError {
    public enum Category {
        Device, Network, Unknown_word
    }

    public final Category category;
    public final int code;
    public Throwable cause;

    public SDKError(Category category, int code, Throwable cause) {
        this.category = category;
        this.code = code;
        this.cause = cause;
    }

    @Override
    public String toString() {
        return category + " " + code + (cause == null ? "" : ": " + cause.getMessage());
    }
}
