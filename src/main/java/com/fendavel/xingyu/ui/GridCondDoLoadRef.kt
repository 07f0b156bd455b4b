package com.fendavel.xingyu.ui

/** doLoad 的方法引用 */
internal fun GridCondActivity.doLoadRef(): () -> Unit = this::doLoad
