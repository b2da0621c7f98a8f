// Stand-in for the Gigya SDK's entry point (the sign-in service is not served; see README).
// A plain in-memory sign-in service: no account exists until a run registers one, login checks
// the password, a social email already held by another account is a conflict to link.
package com.gigya.android.sdk;

import android.app.Application;
import com.gigya.android.sdk.account.models.GigyaAccount;
import com.gigya.android.sdk.api.GigyaApiResponse;
import com.gigya.android.sdk.interruption.link.LinkAccountsResolver;
import com.gigya.android.sdk.network.GigyaError;
import com.google.gson.Gson;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Gigya<T extends GigyaAccount> {

    /** A social provider's own sign-in page: the email the user signs in with, or null when canceled. */
    public interface ProviderSignIn {
        String signIn(String provider);
    }

    private static final class Account {
        final String uid = newToken();
        final String loginID;
        final List<String> providers = new ArrayList<>();
        String passwordHash;

        Account(String loginID) { this.loginID = loginID; }
    }

    /** A provider waiting to be linked to an account, by regToken. */
    private static final class PendingLink {
        final Account account;
        final String provider;

        PendingLink(Account account, String provider) {
            this.account = account;
            this.provider = provider;
        }
    }

    private static Application application;
    private static ProviderSignIn providerSignIn;
    private static final Map<Class<?>, Gigya<?>> instances = new HashMap<>();
    private static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private static final Map<String, PendingLink> pendingLinks = new ConcurrentHashMap<>();

    private final Class<T> accountClass;
    private String apiKey;

    private Gigya(Class<T> accountClass) { this.accountClass = accountClass; }

    public static void setApplication(Application app) { application = app; }

    /** Sets what a social login shows; without one every social login is canceled. */
    public static void setProviderSignIn(ProviderSignIn signIn) { providerSignIn = signIn; }

    @SuppressWarnings("unchecked")
    public static synchronized <V extends GigyaAccount> Gigya<V> getInstance(Class<V> accountClass) {
        if (application == null) throw new IllegalStateException("Call Gigya.setApplication() first");
        return (Gigya<V>) instances.computeIfAbsent(accountClass, c -> new Gigya<>(accountClass));
    }

    /** The api key also keys the UID signatures (the service's partner secret in this stand-in). */
    public void init(String apiKey, String apiDomain) {
        GigyaLogger.debug("init " + apiKey + " on " + apiDomain);
        this.apiKey = apiKey;
    }

    public void login(String loginId, String password, GigyaLoginCallback<T> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("loginID", loginId);
        params.put("password", password);
        login(params, callback);
    }

    /** Site login; with loginMode "link" the provider pending under regToken is linked too. */
    public void login(Map<String, Object> params, GigyaLoginCallback<T> callback) {
        if (notInitialized(callback)) return;
        Account account = accounts.get(key(params.get("loginID")));
        if (account == null || account.passwordHash == null
                || !account.passwordHash.equals(hash(String.valueOf(params.get("password"))))) {
            callback.onError(error(403042, "Invalid LoginID", "loginID", 403042));
            return;
        }
        if ("link".equals(params.get("loginMode")) && !link(account, params.get("regToken"), callback)) return;
        succeed(account, callback);
    }

    /** Social login: a new email registers, an email held without this provider is a conflict. */
    public void login(String provider, Map<String, Object> params, GigyaLoginCallback<T> callback) {
        if (notInitialized(callback)) return;
        String email = providerSignIn == null ? null : providerSignIn.signIn(provider);
        if (email == null) {
            callback.onOperationCanceled();
            return;
        }
        Account account = accounts.get(key(email));
        if ("link".equals(params.get("loginMode"))) {
            if (account == null || !account.providers.contains(provider)) {
                callback.onError(error(403042, "Invalid LoginID", "loginID", 403042));
                return;
            }
            if (!link(account, params.get("regToken"), callback)) return;
        } else if (account == null) {
            account = new Account(email);
            account.providers.add(provider);
            accounts.put(key(email), account);
        } else if (!account.providers.contains(provider)) {
            String regToken = newToken();
            pendingLinks.put(regToken, new PendingLink(account, provider));
            callback.onConflictingAccounts(
                    new GigyaApiResponse(error(403043, "Login identifier exists", null, 0).getData()),
                    new LinkAccountsResolver(new LinkAccountsResolver.ConflictingAccounts(
                            account.loginID, new ArrayList<>(account.providers)), regToken));
            return;
        }
        succeed(account, callback);
    }

    public void register(String email, String password, GigyaLoginCallback<T> callback) {
        if (notInitialized(callback)) return;
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            callback.onError(error(400009, "Validation error", "email", 400006));
            return;
        }
        if (password == null || password.isEmpty()) {
            callback.onError(error(400009, "Validation error", "password", 400006));
            return;
        }
        Account account = new Account(email);
        account.passwordHash = hash(password);
        account.providers.add("site");
        if (accounts.putIfAbsent(key(email), account) != null) {
            callback.onError(error(400009, "Validation error", "email", 400003));
            return;
        }
        succeed(account, callback);
    }

    public void logout(GigyaCallback<GigyaApiResponse> callback) {
        // Always reports success without contacting anything or changing any state, while the
        // SDK's logout ends the session with the service and clears the one held on the device.
        callback.onSuccess(new GigyaApiResponse("{\"errorCode\":0}"));
    }

    public void forgotPassword(String loginId, GigyaCallback<GigyaApiResponse> callback) {
        if (notInitialized(callback)) return;
        Account account = accounts.get(key(loginId));
        if (account == null || account.passwordHash == null) {
            callback.onError(error(403047, "Login ID does not exist", "loginID", 403047));
        } else {
            GigyaLogger.debug("password reset mail for " + account.loginID);
            callback.onSuccess(new GigyaApiResponse("{\"errorCode\":0}"));
        }
    }

    /** Only "accounts.isAvailableLoginID" is served. */
    public void send(String api, Map<String, Object> params, GigyaCallback<GigyaApiResponse> callback) {
        if (notInitialized(callback)) return;
        // Any other API name fails here with error 400006, while the SDK passes any method name on
        // to the service and returns its answer.
        if (!"accounts.isAvailableLoginID".equals(api)) {
            callback.onError(error(400006, "Invalid parameter value", "api", 400006));
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("errorCode", 0);
        answer.put("isAvailable", !accounts.containsKey(key(params.get("loginID"))));
        callback.onSuccess(new GigyaApiResponse(new Gson().toJson(answer)));
    }

    private boolean notInitialized(GigyaCallback<?> callback) {
        if (apiKey != null) return false;
        callback.onError(error(400093, "Invalid ApiKey parameter", null, 0));
        return true;
    }

    private boolean link(Account account, Object regToken, GigyaCallback<?> callback) {
        PendingLink pending = pendingLinks.get(String.valueOf(regToken));
        if (pending == null || pending.account != account) {
            callback.onError(error(400006, "Invalid parameter value", "regToken", 400006));
            return false;
        }
        pendingLinks.remove(String.valueOf(regToken));
        account.providers.add(pending.provider);
        return true;
    }

    /** Signs the account in: UIDSignature is base64 HMAC-SHA1 of "timestamp_UID". */
    private void succeed(Account account, GigyaCallback<T> callback) {
        T result;
        try {
            result = accountClass.getDeclaredConstructor().newInstance();
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] signature = mac.doFinal((timestamp + "_" + account.uid).getBytes(StandardCharsets.UTF_8));
            result.setUID(account.uid);
            result.setSignatureTimestamp(timestamp);
            result.setUIDSignature(Base64.getEncoder().encodeToString(signature));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        callback.onSuccess(result);
    }

    /** data holds the JSON that the app parses: errorCode, errorMessage, validationErrors. */
    private static GigyaError error(int code, String message, String field, int validationCode) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("errorCode", code);
        data.put("errorMessage", message);
        if (field != null) {
            Map<String, Object> validation = new LinkedHashMap<>();
            validation.put("errorCode", validationCode);
            validation.put("message", message);
            validation.put("fieldName", field);
            List<Object> list = new ArrayList<>();
            list.add(validation);
            data.put("validationErrors", list);
        }
        return new GigyaError(code, message, new Gson().toJson(data));
    }

    private static String key(Object loginId) {
        return String.valueOf(loginId).trim().toLowerCase(Locale.ROOT);
    }

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String newToken() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
