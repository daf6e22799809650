package com.fenranix.app.data.media

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

/** All selectable noise types. */
val NoiseTypes: List<NoiseType> = listOf(
    NoiseType("rain",    "雨声", "cloud",    "noise_rain",    0xFF2BA6E0),
    NoiseType("cafe",    "咖啡馆","utensils", "noise_cafe",    0xFFB07A4E),
    NoiseType("library", "图书馆","book",     "noise_library", 0xFF8A8F98),
    NoiseType("white",   "白噪音","waves",   "noise_white",   0xFF8E8BFF),
    NoiseType("fire",    "篝火", "flame",    "noise_fire",    0xFFF0922E),
)

/**
 * Returns null for any id not in NoiseTypes.
 */
fun noiseTypeOf(id: String): NoiseType? = NoiseTypes.find { it.id == id }

/** The raw resource id for [type], or 0 if it isn't bundled. */
@SuppressLint("DiscouragedApi")
fun noiseRawResId(ctx: Context, type: NoiseType): Int =
    ctx.resources.getIdentifier(type.raw, "raw", ctx.packageName)

/**
 * Build a self-contained `MediaItem` for [type]. Metadata is seeded from the
 * known [NoiseType] so the service's MediaSession always reports a sensible
 * title/artist even before any tag reading happens.
 */
fun noiseMediaItem(ctx: Context, type: NoiseType): MediaItem {
    // The URI addresses the resource by name, so type.raw must match a res/raw filename without
    // its extension.
    val uri = Uri.parse("android.resource://${ctx.packageName}/raw/${type.raw}")
    // The media id is type.id, the key noiseTypeOf looks up. Title and artist repeat the defaults
    // in readNoiseMetadata, so keep both in step.
    return MediaItem.Builder()
        .setMediaId(type.id)
        .setUri(uri)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(type.label)
                .setArtist("Fenranix · 白噪音")
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .build()
        )
        .build()
}
