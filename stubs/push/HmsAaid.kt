// Stand-in for the HMS SDK's com.huawei.hms.aaid.HmsInstanceId.
package com.huawei.hms.aaid

import android.content.Context

class HmsInstanceId private constructor() {
    /** No HMS Core answers here, so there is no push token. */
    fun getToken(appId: String, scope: String): String = ""

    companion object {
        @JvmStatic fun getInstance(context: Context): HmsInstanceId = HmsInstanceId()
    }
}
