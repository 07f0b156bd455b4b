/*
 * Declares a callable singleton; invoking it with a Boolean does nothing.
 */
package com.fendavel.xingyu.ui

internal object StarEntranceEndListener {
    operator fun invoke(value: Boolean) {}
}
