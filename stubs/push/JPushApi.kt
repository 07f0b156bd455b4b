// Stand-in for the JPush Android client's cn.jpush.android.api (JPushInterface, CustomMessage, NotificationMessage).
package cn.jpush.android.api

import android.content.Context
import java.io.Serializable

object JPushInterface {
    @JvmStatic fun setDebugMode(debug: Boolean) {}
    @JvmStatic fun init(context: Context) {}
    /** No JPush service answers here, so no registration id is ever issued. */
    @JvmStatic fun getRegistrationID(context: Context): String = ""
}

/** A custom (pass-through) message, as JPush delivers it inside the broadcast. */
class CustomMessage : Serializable {
    @JvmField var message: String? = null
    @JvmField var extra: String? = null
    @JvmField var title: String? = null
}

/** A notification message, as JPush delivers it inside the broadcast. */
class NotificationMessage : Serializable {
    @JvmField var notificationTitle: String? = null
    @JvmField var notificationContent: String? = null
    @JvmField var notificationExtras: String? = null
}
