/*
 * Checks LoginStorage under Robolectric, where no Android key store exists. A save must report a
 * StorageException to the error callback, set a flag in the settings preferences and write the
 * tokens to the plain fallback preferences, and a fresh instance must read them back. It also
 * checks that isExpired is null without a login, false within the token lifetime and true after
 * it.
 */
package login.storage

import android.content.Context
import be.zaltator.login.core.model.Result
import be.zaltator.login.userservices.model.VrtTokens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginStorageTest {

    private val login = Result.LoginComplete(VrtTokens("at", "Bearer", "rt", 3600, "id", null, "openid"), null)

    @Test
    fun fallsBackToPlainStorageWhenEncryptionFails() {
        val app = RuntimeEnvironment.getApplication()
        val errors = mutableListOf<Exception>()
        val storage = LoginStorage(app, errors::add)
        storage.saveLogin(login)

        // No Android key store here: the encrypted file can't be made.
        assertTrue(errors.first() is StorageException)
        assertTrue(app.getSharedPreferences("vrt_login_tokens_settings", Context.MODE_PRIVATE).getBoolean("use_unencrypted_fallback", false))
        assertTrue(app.getSharedPreferences("vrt_login_tokens_fallback", Context.MODE_PRIVATE).getString("loginComplete", "")!!.contains("\"rt\""))
        // A second instance finds the fallback flag in preferences, so the choice outlives the
        // instance that made it.
        assertEquals(login, LoginStorage(app) {}.loadStoredLogin().loginComplete)
    }

    @Test
    fun isExpiredAfterTokenLifetime() {
        val storage = LoginStorage(RuntimeEnvironment.getApplication()) {}
        assertNull(storage.loadStoredLogin().isExpired)
        storage.saveLogin(login)
        assertEquals(false, storage.loadStoredLogin().isExpired)
        // With expiresIn 0 the token ends at save time; the 5 ms sleep puts the clock past it.
        storage.saveLogin(login.copy(tokens = login.tokens.copy(expiresIn = 0)))
        Thread.sleep(5)
        assertEquals(true, storage.loadStoredLogin().isExpired)
        storage.saveLogin(null)
        assertNull(storage.loadStoredLogin().isExpired)
    }
}
