package app.core.auth.login;

/**
 * The login screens' view ids: the app's R ids (one resource set for every login package).
 */
public final class LoginIds extends be.zaltator.mobile.android.deredactie.R.id {
}
