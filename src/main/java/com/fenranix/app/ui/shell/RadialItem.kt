/*
 * Bundles an id with its icon name, label and color.
 */
package com.fenranix.app.ui.shell

import androidx.compose.ui.graphics.Color

data class RadialItem(val id: String, val iconName: String, val label: String, val color: Color)
