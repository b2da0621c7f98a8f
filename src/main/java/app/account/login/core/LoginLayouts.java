package app.account.login.core;

/**
 * The login screens' layouts: the app's R layouts (one resource set for every login package).
 */
public final class LoginLayouts extends be.zaltator.mobile.android.deredactie.R.layout {
}
