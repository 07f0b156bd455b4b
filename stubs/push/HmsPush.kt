// Stand-in for the HMS push SDK's com.huawei.hms.push (HmsMessageService, RemoteMessage).
package com.huawei.hms.push

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/**
 * HMS Core starts the app's service with action com.huawei.push.action.MESSAGING_EVENT; each
 * start carries either a new token or a data message, handed to the matching callback.
 */
open class HmsMessageService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getStringExtra(EXTRA_TOKEN)?.let { onNewToken(it) }
        intent?.getBundleExtra(EXTRA_DATA)?.let { onMessageReceived(RemoteMessage(it)) }
        return START_NOT_STICKY
    }

    open fun onNewToken(token: String?) {}
    open fun onMessageReceived(message: RemoteMessage) {}

    companion object {
        const val ACTION = "com.huawei.push.action.MESSAGING_EVENT"
        const val EXTRA_TOKEN = "token"
        const val EXTRA_DATA = "message_data"
    }
}

/** A downstream data message: its key/value payload. */
class RemoteMessage(private val data: Bundle) {
    val dataOfMap: Map<String, String>
        get() = data.keySet().associateWith { data.get(it)?.toString() ?: "" }
}
