/*
 * Returns events straight from localStore, with no api call or mapping.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.EventItem

suspend fun AppViewModel.loadLocalEvents(): List<EventItem> = localStore.events()
