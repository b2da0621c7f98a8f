// Stand-in for the Gigya SDK's error (the sign-in service is not served; see README).
package com.gigya.android.sdk.network;

public class GigyaError {
    private final int errorCode;
    private final String localizedMessage;
    private final String data;

    /** data is the service's JSON answer: errorCode, errorMessage and validationErrors. */
    public GigyaError(int errorCode, String localizedMessage, String data) {
        this.errorCode = errorCode;
        this.localizedMessage = localizedMessage;
        this.data = data;
    }

    public int getErrorCode() { return errorCode; }
    public String getLocalizedMessage() { return localizedMessage; }
    public String getData() { return data; }
}
