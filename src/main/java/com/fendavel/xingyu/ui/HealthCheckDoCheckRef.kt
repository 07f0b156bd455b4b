package com.fendavel.xingyu.ui

/** doCheck 的方法引用 */
internal fun HealthCheckActivity.doCheckRef(): () -> Unit = this::doCheck
