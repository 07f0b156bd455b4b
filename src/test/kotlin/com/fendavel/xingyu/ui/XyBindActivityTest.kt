/*
 * Walks XyBindActivity through a bind, a connection check and an unbind, checking its toasts and
 * visible state. After the bind and again after the unbind, it opens the profile tab to see the
 * same state there. Views are found by text or hint among shown views only.
 */
package com.fendavel.xingyu.ui

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.fendavel.xingyu.R
import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.TestEnv.backend
import com.fendavel.xingyu.ui.fragment.ProfileFragmentTest.Companion.profile
import com.fendavel.xingyu.ui.fragment.ProfileFragmentTest.Companion.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class XyBindActivityTest {

    @Test fun bindVerifyUnbindChangeTheProfilesXyState() {
        TestEnv.login(RuntimeEnvironment.getApplication())
        val root = Robolectric.buildActivity(XyBindActivity::class.java).setup().get().window.decorView
        TestEnv.waitFor { root.shows("待绑定") }
        root.tap("绑定并连接")
        // Tapping with both fields empty is rejected with a toast.
        assertEquals("请填写星耀账号和密码", ShadowToast.getTextOfLatestToast())

        root.field("星耀账号").setText("xy_13800")
        root.field("星耀密码").setText("pw123456")
        root.tap("绑定并连接")
        TestEnv.waitFor { root.shows("已连接") }
        assertEquals("连接成功", ShadowToast.getTextOfLatestToast())
        profile().second.let { v ->
            TestEnv.waitFor { v.text(R.id.profile_xy_state) == "已连接" }
            // The profile shows the account masked, here xy_13800 as xy_****00.
            assertTrue(v.text(R.id.profile_xy_sub).startsWith("xy_****00 · "))
        }

        root.tap("校验连接")
        // The check is done once the toast reads 可用 and no ProgressBar is shown.
        TestEnv.waitFor { ShadowToast.getTextOfLatestToast() == "可用" && root.find { it is ProgressBar } == null }

        root.tap("解除绑定")
        TestEnv.waitFor { ShadowToast.getTextOfLatestToast() == "已解除" && root.shows("待绑定") }
        // Unbinding removes the "xy" entry from the backend user's extra map.
        assertEquals(null, backend.user(TestEnv.PHONE).extra["xy"])
        profile().second.let { v -> TestEnv.waitFor { v.text(R.id.profile_xy_state) == "待绑定" && v.text(R.id.profile_xy_sub).startsWith("绑了才能") } }
    }

    /** The first shown view under this one that [pred] accepts. */
    private fun View.find(pred: (View) -> Boolean): View? {
        // isShown also needs every ancestor to be visible, so hidden branches never match; the
        // search looks at the parent first, then at the children in order.
        if (isShown && pred(this)) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(pred)?.let { return it }
        return null
    }
    /**
     * EditTexts are skipped so typed input never counts as shown text.
     */
    private fun View.shows(text: String) = find { it is TextView && it !is EditText && it.text.toString() == text } != null
    private fun View.tap(text: String) = find { it is TextView && it.text.toString() == text }!!.performClick()
    /**
     * Fails the test when no shown EditText has that hint.
     */
    private fun View.field(hint: String) = find { it is EditText && it.hint == hint } as EditText
}
