/*
 * Raised when a RemoteMessage cannot be parsed into a push.
 */
package be.zaltator.mobile.android.deredactie.fcm.model

class InvalidPushException(message: String) : Exception("Could not parse the RemoteMessage: $message")
