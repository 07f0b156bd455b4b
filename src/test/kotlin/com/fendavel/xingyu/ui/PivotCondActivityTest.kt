package com.fendavel.xingyu.ui

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.TestEnv.backend
import com.fendavel.xingyu.stub.pivots
import org.json.JSONObject
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UriImageView::class])
class PivotCondActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun open() = Robolectric.buildActivity(PivotCondActivity::class.java,
        android.content.Intent(ctx, PivotCondActivity::class.java).putExtra(PivotCondActivity.EXTRA_CODE, "600519")).setup().get()

    @Test fun aSignedUserSeesTriggersLevelsTheChartAndGetsTheOrderImage() {
        TestEnv.login(ctx); backend.setSigned(TestEnv.PHONE, true)
        val media = Robolectric.setupContentProvider(MediaStandIn::class.java, MediaStore.AUTHORITY)
        val a = open()
        TestEnv.waitFor { a.textView("这单的七个价位（从低到高）") != null }
        val lv = pivots("600519")
        val texts = a.texts()
        // the two trigger prices (buy S1, sell R1), then all seven levels
        assertTrue(texts.containsAll(listOf("低吸", "高抛", "%.2f".format(lv["S1"]), "%.2f".format(lv["R1"]))))
        // lv maps each level name to its price; every name, and every price at two decimals, must
        // be on screen.
        assertTrue(texts.containsAll(lv.keys + lv.values.map { "%.2f".format(it) }))

        val chart = a.views().first { it is TimeShareChartView }
        TestEnv.waitFor { chart.field("data") != null }
        // The chart's data must hold 241 prices.
        assertEquals(241, (chart.field("data") as JSONObject).getJSONArray("prices").length())

        // A confirmation showing after the tap is accepted; if none showed, the chain below does
        // nothing.
        a.textView("一键生成成交报价单")!!.performClick()
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
            ?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        // Draining the main looper lets the save, the toast and the preview finish.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Exactly one image is inserted, with a display name beginning with the code.
        assertTrue(media.names.single().startsWith("xingyu_cond_fill_600519_"))
        // The first row id is 1, so file 1 holds the written bytes; its first four bytes, read as
        // Latin-1, must be the PNG signature.
        assertEquals("\u0089PNG", String(media.file(1).readBytes().copyOf(4), Charsets.ISO_8859_1))
        assertEquals("填报单图已存相册，去银河照这张填", ShadowToast.getTextOfLatestToast())
        val preview = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("这一单填报单 · 照这张填", preview.title)
        // The preview must show the inserted image: the images collection uri with id 1.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1),
            Shadow.extract<UriImageView>(preview.view).uri)
    }

    @Test fun aFreeUserGetsTheSignWall() {
        TestEnv.login(ctx)
        val a = open()
        TestEnv.waitFor { a.textView("签约投顾专享") != null }
        assertTrue(a.views().none { it is TimeShareChartView })
    }
}

/** Stands in for the system MediaStore: each inserted image is a file in the cache dir. */
class MediaStandIn : ContentProvider() {
    /**
     * Display names in insert order; each row's id is its index here plus one.
     */
    val names = ArrayList<String>()
    fun file(id: Long) = File(context!!.cacheDir, "media_$id")
    override fun insert(uri: Uri, v: ContentValues?): Uri {
        names.add(v!!.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        // Ids count from 1: the first insert returns the uri with id 1, the second the uri with id
        // 2.
        return ContentUris.withAppendedId(uri, names.size.toLong())
    }
    /**
     * Opens the cache file for the uri's id in the caller's mode, adding MODE_CREATE so that the
     * first write to a new row does not fail for a missing file.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)
    override fun onCreate() = true
    /**
     * No queries are served; every query returns null.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri) = "image/png"
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Robolectric's ImageDecoder can't read the image back here, so the preview's ImageView only keeps its uri. */
@Implements(ImageView::class)
class UriImageView : ShadowView() {
    var uri: Uri? = null
    /**
     * Only keeps the uri; nothing is decoded or drawn.
     */
    @Implementation fun setImageURI(u: Uri?) { uri = u }
}
