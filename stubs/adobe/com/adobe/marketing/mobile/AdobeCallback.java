// Stand-in for the Adobe mobile SDK's callback (the SDK is not served; see README).
package com.adobe.marketing.mobile;

public interface AdobeCallback<T> {
    void call(T value);
}
