/*
 * Returns app data read from the view model's local store, without any network call.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.AppData

suspend fun AppViewModel.cachedAppData(): AppData = localStore.localAppData()
