package app.player.model

/**
 * Commands for the player, delivered to listeners inside PlayerUpdate.Action.
 */
sealed class PlayerAction2 {
    object Reset : PlayerAction2()
    object Release : PlayerAction2()

}
