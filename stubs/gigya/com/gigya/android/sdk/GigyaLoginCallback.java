// Stand-in for the Gigya SDK's login callback (the sign-in service is not served; see README).
package com.gigya.android.sdk;

import com.gigya.android.sdk.api.GigyaApiResponse;
import com.gigya.android.sdk.interruption.link.ILinkAccountsResolver;

public abstract class GigyaLoginCallback<T> extends GigyaCallback<T> {
    /** The provider's email already belongs to an account: resolve by linking. */
    public abstract void onConflictingAccounts(GigyaApiResponse response, ILinkAccountsResolver resolver);

    /** The user backed out of the provider's sign-in. */
    public abstract void onOperationCanceled();
}
