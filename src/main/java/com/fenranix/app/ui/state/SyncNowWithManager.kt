/*
 * A suspending wrapper that hands an immediate sync straight to syncManager.
 */
package com.fenranix.app.ui.state

internal suspend fun AppViewModel.syncNowWithManager() {
    syncManager.syncNow()
}
