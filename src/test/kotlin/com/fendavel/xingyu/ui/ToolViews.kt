/*
 * Test helpers that flatten a view hierarchy depth-first, parent before children, and look up
 * TextViews by exact text within an activity's window.
 */
package com.fendavel.xingyu.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

internal fun View.tree(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).tree() } else listOf(this)
internal fun Activity.views() = window.decorView.tree()
internal fun Activity.texts() = views().filterIsInstance<TextView>().map { it.text.toString() }
/**
 * Null when no TextView's text is exactly t.
 */
internal fun Activity.textView(t: String) = views().filterIsInstance<TextView>().firstOrNull { it.text.toString() == t }
/** A view's private field (the chart views keep their data private). */
internal fun View.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
