package com.fenranix.app.ui.screens.home

import com.fenranix.app.data.model.EventItem

// Every event row shares the same (null) content type.
internal fun eventSectionsContentType(event: EventItem): Any? = null
