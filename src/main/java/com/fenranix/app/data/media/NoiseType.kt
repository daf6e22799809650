package com.fenranix.app.data.media

/**
 * A bundled noise: its id, the user-facing label, an icon name, the raw
 * asset (res/raw/ filename without extension) and its accent color.
 */
data class NoiseType(
    val id: String,
    val label: String,
    val icon: String,
    val raw: String,
    val colorHex: Long,
)
