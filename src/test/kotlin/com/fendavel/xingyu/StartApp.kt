/*
 * Drives one launch under Robolectric. It sets up MainActivity, follows at most one activity that
 * it starts, and drains the main looper. It then draws the visible window into a PNG and prints
 * its visible text depth-first. Touching TestEnv.backend starts the backend and sets
 * xingyu.base_url before any activity is built.
 */
package com.fendavel.xingyu

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.fendavel.xingyu.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (`mvn -q -B test -Dtest=StartApp`): the host's part only. Starts the stand-in
 * backend with the setting pointed at it, launches MainActivity as Android would (App first),
 * follows the activity it starts, then writes target/screenshots/start.png and prints the screen's text.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xxhdpi")
class StartApp {
    @Test fun start() {
        println("stand-in backend: ${TestEnv.backend.baseUrl} (xingyu.base_url)")
        var shown: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Only the first started activity is followed. It is rebuilt from the same intent, so its
        // extras reach it.
        shadowOf(shown).nextStartedActivity?.let { next ->
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<out Activity>
            shown = Robolectric.buildActivity(cls, next).setup().get()
        }
        // Draining the main looper lets posted work finish, so the screenshot shows the settled
        // screen.
        shadowOf(Looper.getMainLooper()).idle()
        val root = shown.window.decorView
        // The bitmap takes the decor view's laid-out size. The qualifiers set a 360x760 dp screen
        // at xxhdpi (3x), which is about 1080x2280 px.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // mkdirs creates target/screenshots on the first run. The PNG is overwritten on each run.
        val out = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${shown.javaClass.name}  screenshot: ${out.absolutePath}")
        printText(root)
    }

    private fun printText(v: View) {
        // isShown also checks ancestors, so a hidden view skips its whole subtree.
        if (!v.isShown) return
        if (v is TextView) {
            val t = v.text?.toString().orEmpty()
            // Non-blank text is printed as is. An empty EditText prints its hint in brackets
            // instead, so a hint "Phone" prints [Phone].
            when {
                t.isNotBlank() -> println(t)
                v is EditText && !v.hint.isNullOrBlank() -> println("[${v.hint}]")
            }
        }
        // Recursion follows child order, so the printed lines follow the layout order.
        if (v is ViewGroup) for (i in 0 until v.childCount) printText(v.getChildAt(i))
    }
}
