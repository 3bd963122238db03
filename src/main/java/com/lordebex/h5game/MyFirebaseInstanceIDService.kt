/*
 * Receives token refresh callbacks and defers entirely to the base handling.
 */
package com.lordebex.h5game

import com.google.firebase.iid.FirebaseInstanceIdService

class MyFirebaseInstanceIDService: FirebaseInstanceIdService() {
    override fun onTokenRefresh() {
        super.onTokenRefresh()
    }
}
