/* Stand-in for the altemex oral-eval SDK (com.altemex.edu.oraleval.sdk.sep15.utils): an SDKError
 * thrown. */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import com.altemex.edu.oraleval.sdk.sep15.SDKError;

public class SDKErrorException extends Exception {
    private final SDKError error;

    public SDKErrorException(SDKError error) {
        super(error.toString(), error.cause);
        this.error = error;
    }

    public SDKError sdkError() {
        return error;
    }
}
