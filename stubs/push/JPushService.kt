// Stand-in for the JPush Android client's cn.jpush.android.service.JPushMessageReceiver.
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.NotificationMessage

/**
 * JPush delivers to the app's receiver by a broadcast (action [ACTION], category = package) and the
 * receiver hands each payload to the matching callback.
 */
abstract class JPushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        intent.getStringExtra(EXTRA_REGISTRATION_ID)?.let { onRegister(context, it) }
        when (val m = intent.getSerializableExtra(EXTRA_MESSAGE)) {
            is CustomMessage -> onMessage(context, m)
            is NotificationMessage -> onNotifyMessageArrived(context, m)
        }
    }

    open fun onRegister(context: Context, registrationId: String) {}
    open fun onMessage(context: Context, customMessage: CustomMessage) {}
    open fun onNotifyMessageArrived(context: Context, notificationMessage: NotificationMessage) {}

    companion object {
        const val ACTION = "cn.jpush.android.intent.RECEIVER_MESSAGE"
        const val EXTRA_MESSAGE = "cn.jpush.android.MESSAGE"
        const val EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID"
    }
}
