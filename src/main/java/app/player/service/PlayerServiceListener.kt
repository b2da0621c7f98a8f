/*
 * Callback that receives a player update along with a context.
 */
package app.player.service

import android.content.Context
import app.player.model.PlayerUpdate

interface PlayerServiceListener {
    fun attach(update: PlayerUpdate, context: Context)
}
