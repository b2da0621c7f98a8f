/*
 * Login environments, each pairing a login-services API root with a profile-page root. Production,
 * Staging and Development are singletons, while Local carries caller-supplied URLs. writeToParcel
 * writes the type and both URLs, and CREATOR reads them back in the same order, returning the
 * matching singleton for a known type.
 */
package be.zaltator.login.userservices.model

import android.os.Parcel
import android.os.Parcelable
import be.zaltator.login.userservices.ext.KParcelable

/**
 * @param type The environment name
 * @param loginServices The login services api root URL
 * @param profilePage The profile page front-end root URL
 */
sealed class Env private constructor(
    internal val type: String,
    val loginServices: String,
    val profilePage: String
) : KParcelable {

    object Production : Env("prod", "https://login.example/", "https://profiel.example")

    object Staging : Env("stag", "https://login-stag.example/", "https://profiel-stag.example")

    object Development : Env("dev", "https://login-dev.example/", "https://profiel-dev.example")

    /**
     * Its type "local" matches none of the known types on read, so the else branch rebuilds it
     * from the parcelled URLs.
     */
    data class Local(private val localLoginServices: String, private val localProfilePage: String) :
        Env("local", localLoginServices, localProfilePage)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Env> = object : Parcelable.Creator<Env> {
            override fun createFromParcel(source: Parcel): Env {
                return fromParcel(source)
            }

            override fun newArray(size: Int): Array<Env?> {
                return arrayOfNulls(size)
            }
        }

        // Known environments are matched by type, anything else becomes a Local environment
        private fun fromParcel(parcel: Parcel): Env {
            val type = parcel.readString()
            val loginServices = parcel.readString()!!
            val profilePage = parcel.readString()!!
            // A known type ignores the URLs just read, so "stag" always yields Staging with its
            // fixed URLs.
            return when (type) {
                Production.type -> Production
                Staging.type -> Staging
                Development.type -> Development
                else -> Local(loginServices, profilePage)
            }
        }
    }

    /**
     * This write order must match the read order in fromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        dest.writeString(loginServices)
        dest.writeString(profilePage)
    }
}
