/*
 * Opens the URL passed to open in a full-screen WebView with JavaScript enabled, and destroys the
 * WebView in onDestroy.
 */
package com.fendavel.xingyu.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

/**
 * H5 报告页：用 WebView 打开传入的报告地址。
 */
class WebReportActivity : AppCompatActivity() {

    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
            // handing it to an external browser.
            webViewClient = WebViewClient()
        }
        setContentView(web)
        // A missing extra loads an empty string.
        web.loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
    }

    override fun onDestroy() { web.destroy(); super.onDestroy() }

    companion object {
        private const val EXTRA_URL = "url"
        fun open(context: Context, url: String) {
            context.startActivity(Intent(context, WebReportActivity::class.java).putExtra(EXTRA_URL, url))
        }
    }
}
