// Stand-in for the Gigya SDK's account model (the sign-in service is not served; see README).
package com.gigya.android.sdk.account.models;

/**
 * Holds only the UID and its signature, unlike the SDK's model, which also carries profile data.
 */
public class GigyaAccount {
    private String UID;
    private String UIDSignature;
    private String signatureTimestamp;

    public String getUID() { return UID; }
    public void setUID(String uid) { UID = uid; }
    public String getUIDSignature() { return UIDSignature; }
    public void setUIDSignature(String uidSignature) { UIDSignature = uidSignature; }
    public String getSignatureTimestamp() { return signatureTimestamp; }
    public void setSignatureTimestamp(String timestamp) { signatureTimestamp = timestamp; }
}
