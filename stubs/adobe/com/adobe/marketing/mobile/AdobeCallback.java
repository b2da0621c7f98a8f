// Stand-in for Adobe's mobile SDK (not served by the package registry): the callback type the app passes.
package com.adobe.marketing.mobile;

public interface AdobeCallback<T> {
    void call(T value);
}
