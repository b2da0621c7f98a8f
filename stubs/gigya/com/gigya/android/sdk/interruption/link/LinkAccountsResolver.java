// Stand-in for the Gigya SDK's link-accounts resolver (the sign-in service is not served; see README).
package com.gigya.android.sdk.interruption.link;

import java.util.List;

public class LinkAccountsResolver implements ILinkAccountsResolver {
    private final ConflictingAccounts conflictingAccounts;
    private final String regToken;

    public LinkAccountsResolver(ConflictingAccounts conflictingAccounts, String regToken) {
        this.conflictingAccounts = conflictingAccounts;
        this.regToken = regToken;
    }

    @Override
    public ConflictingAccounts getConflictingAccounts() { return conflictingAccounts; }

    /** Token that a later login with loginMode "link" hands back. */
    public String getRegToken() { return regToken; }

    /** The account that already holds the email, with the providers it signs in with. */
    public static class ConflictingAccounts {
        private final String loginID;
        private final List<String> loginProviders;

        public ConflictingAccounts(String loginID, List<String> loginProviders) {
            this.loginID = loginID;
            this.loginProviders = loginProviders;
        }

        public String getLoginID() { return loginID; }
        public List<String> getLoginProviders() { return loginProviders; }
    }
}
