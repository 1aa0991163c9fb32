package com.drarevo.android.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class SalesMessagingService : FirebaseMessagingService() {
    /**
     * Both push handlers receive the same installation id.
     */
    override fun onRegistered(installationId: String) {
        SalesPush.registered(this, installationId)
        TodoPush.registered(this, installationId)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data["type"] == "todo") TodoPush.show(this, message.data)
        else SalesPush.show(this, message.data)
    }
}
