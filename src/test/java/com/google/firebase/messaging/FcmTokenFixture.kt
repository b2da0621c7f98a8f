/*
 * Stores an FCM token in Firebase Messaging's token store so that getToken() can return it. The
 * file sits in the com.google.firebase.messaging package, which gives it access to Store and
 * Metadata and to the private static store field, set here by reflection. The token is saved with
 * the app's current version code.
 */
package com.google.firebase.messaging

import android.content.Context

/**
 * Test fixture for a device that already holds an FCM token: writes it into Firebase Messaging's
 * own token store, from which getToken() answers while the token is fresh. FCM's token service
 * itself cannot be reached here.
 */
fun storeFcmToken(context: Context, senderId: String, token: String) {
    val store = Store(context)
    // FirebaseMessaging keeps one store per process, opened on the first app it served; each test has its own app.
    FirebaseMessaging::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, store)
    store.saveToken("", senderId, token, Metadata(context).appVersionCode)
}
