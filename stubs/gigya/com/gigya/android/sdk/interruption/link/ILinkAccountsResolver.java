// Stand-in for the Gigya SDK's link-accounts interruption (the sign-in service is not served; see README).
package com.gigya.android.sdk.interruption.link;

public interface ILinkAccountsResolver {
    LinkAccountsResolver.ConflictingAccounts getConflictingAccounts();
}
