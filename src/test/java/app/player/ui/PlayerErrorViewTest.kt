package app.player.ui

import app.media.player.lib.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerErrorViewTest {

    @Test
    fun errorTextsMapToTheirStringsInTheRetryText() {
        val app = RuntimeEnvironment.getApplication()
        val mapper = PlayerErrorView(app).resourceMapper
        fun retry(id: Int) = app.getString(R.string.error_retry, app.getString(id))
        assertEquals(retry(R.string.error_unknownexception), mapper(null))
        assertEquals(retry(R.string.error_doesntexist), mapper("No video found for pbs-pub-1"))
        assertEquals(retry(R.string.error_ioexception), mapper("The provided MPEG-DASH document could not be parsed"))
        assertEquals(retry(R.string.error_ioexception), mapper("Error while performing the CDM request"))
        assertEquals(retry(R.string.error_nomanifest),
            mapper("Could not load the manifest file. Make sure the source is set correctly and that CORS support is enabled."))
        assertEquals(retry(R.string.error_geobelgium), mapper("Invalid location; required BE"))
        assertEquals(app.getString(R.string.error_retry, "Invalid location; required BE!"), mapper("Invalid location; required BE!"))
    }
}
