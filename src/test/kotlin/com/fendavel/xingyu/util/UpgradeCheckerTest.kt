/*
 * Robolectric tests of UpgradeChecker against the backend's update feed, where
 * Background.versionCode sets the version on offer. Before each test the backend is reset and
 * versionName is set to "1.1". The first test follows the whole chain: the check shows a dialog,
 * the positive button starts DownloadService, the test runs that service itself, and the service
 * stores the APK and opens the installer. The second test runs a manual check on an equal version
 * and expects only a message.
 */
package com.fendavel.xingyu.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.service.DownloadService
import com.fendavel.xingyu.stub.Background
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpgradeCheckerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance for each test, so every test gets a freshly set-up activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before fun fresh() { TestEnv.backend.reset(); Background.versionName = "1.1" }

    /**
     * PackageInfo.versionCode is deprecated since API 28, and the test sets it.
     */
    @Suppress("DEPRECATION")
    @Test fun newerVersionBringsTheDialogAndTheDownloadLandsAndInstalls() {
        Background.versionCode = 2
        val apk = File(app.getExternalFilesDir(null), "apks/signal_manager.apk")
        // The archive info is registered at the path the download writes to, so reading the
        // package info of the downloaded file gives versionCode 2.
        shadowOf(app.packageManager).setPackageArchiveInfo(apk.absolutePath, PackageInfo().apply { versionCode = 2 })

        UpgradeChecker.check(activity)
        TestEnv.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var download: Intent? = null
        TestEnv.waitFor { download = shadowOf(app).nextStartedService; download != null }
        assertEquals(DownloadService::class.java.name, download!!.component?.className)
        // Robolectric only records the service start, so the test creates the service and calls
        // onStartCommand with flags 0 and startId 1.
        Robolectric.buildService(DownloadService::class.java, download).create().startCommand(0, 1)

        var install: Intent? = null
        TestEnv.waitFor { install = shadowOf(app).nextStartedActivity; install != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // 1_200_000 bytes is the size of the APK the backend serves, so the whole file was
        // written.
        assertEquals(1_200_000L, apk.length())
        // The pending_download preference holds the version being downloaded, here 2; -1 would
        // mean it was never written.
        assertEquals(2L, app.getSharedPreferences("upgrade_prefs", Context.MODE_PRIVATE).getLong("pending_download", -1L))
    }

    @Test fun equalVersionBringsNoDialog() {
        Background.versionCode = 1
        var msg: String? = null
        UpgradeChecker.checkManually(activity) { msg = it }
        TestEnv.waitFor { msg != null }
        assertEquals("已经是最新版 v1.0", msg)
        // With an equal version code, the check only reports through the callback and shows no
        // dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
