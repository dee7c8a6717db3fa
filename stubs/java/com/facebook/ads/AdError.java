// Stand-in for the ad SDK's AdError (the SDK is not served): only what the app calls.
package com.facebook.ads;

/**
 * This stub carries only a message, while the SDK's AdError also carries an error code, read with
 * getErrorCode.
 */
public class AdError {
    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
