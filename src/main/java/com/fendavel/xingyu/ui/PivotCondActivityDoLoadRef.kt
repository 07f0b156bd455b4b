/*
 * Lets the activity's doLoad be passed wherever a () -> Unit callback is expected.
 */
package com.fendavel.xingyu.ui

/** Function reference to PivotCondActivity.doLoad. */
class PivotCondActivityDoLoadRef(private val activity: PivotCondActivity) : () -> Unit {
    override fun invoke() { activity.doLoad() }
}
