package be.zaltator.mobile.android.deredactie.fcm

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Arrival reporting is fire-and-forget, so responses and failures are both ignored. A response is
 * closed, which hands its connection back.
 */
class ArrivalCallback : Callback {

    override fun onResponse(call: Call, response: Response) {
        response.close()
    }

    override fun onFailure(call: Call, e: IOException) {
    }
}
