/*
 * Runs a local cache write and swallows any exception it throws.
 */
package com.fenranix.app.ui.state

/** 执行本地缓存写入，忽略其中抛出的异常。 */
internal suspend fun AppViewModel.refreshCache(cacheLocal: suspend () -> Unit) {
    runCatching { cacheLocal() }
}
