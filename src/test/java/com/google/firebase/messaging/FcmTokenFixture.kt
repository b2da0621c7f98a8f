package com.google.firebase.messaging

import android.content.Context

/**
 * Test fixture for a device that already holds an FCM token: writes it into Firebase Messaging's
 * own token store, from which getToken() answers while the token is fresh. FCM's token service
 * itself cannot be reached here.
 */
fun storeFcmToken(context: Context, senderId: String, token: String) {
    Store(context).saveToken("", senderId, token, Metadata(context).appVersionCode)
}
