package com.fenranix.app.data.model

import androidx.compose.ui.graphics.Color

/**
 * File-private; parameter order differs from EventType, with icon before color.
 */
private data class EventTypeMeta(val label: String, val icon: String, val color: Color)
