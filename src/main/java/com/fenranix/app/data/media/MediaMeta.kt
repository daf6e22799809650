package com.fenranix.app.data.media

import android.content.Context
import android.media.MediaMetadataRetriever
import androidx.media3.common.MediaMetadata
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Read tag metadata embedded in a noise raw asset and map it onto a Media3
 * [MediaMetadata]. Title / artist / album / embedded cover art all come out
 * of [MediaMetadataRetriever]; anything missing falls back to the defaults
 * seeded from [NoiseType].
 */
suspend fun readNoiseMetadata(ctx: Context, type: NoiseType): MediaMetadata =
    withContext(Dispatchers.IO) {
        val builder = MediaMetadata.Builder()
            .setTitle(type.label)
            .setArtist("Fenranix · 白噪音")
            .setIsBrowsable(false)
            .setIsPlayable(true)

        val resId = noiseRawResId(ctx, type)
        // A zero id means the raw name isn't bundled, so the seeded defaults are returned
        // untouched.
        if (resId != 0) {
            val retriever = MediaMetadataRetriever()
            // A failure to open the descriptor yields null instead of throwing, so the defaults
            // stay and the finally block still releases the retriever.
            val afd = runCatching { ctx.resources.openRawResourceFd(resId) }.getOrNull()
            // try/finally so the retriever and descriptor are always released.
            try {
                if (afd != null) {
                    retriever.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)

                    // Absent or blank tags leave the seeded title and artist in place rather than
                    // overwriting them with empty text.
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                        ?.takeIf { it.isNotBlank() }
                        ?.let { builder.setTitle(it) }
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                        ?.takeIf { it.isNotBlank() }
                        ?.let { builder.setArtist(it) }
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
                        ?.takeIf { it.isNotBlank() }
                        ?.let { builder.setAlbumTitle(it) }
                    retriever.embeddedPicture?.let { art ->
                        builder.setArtworkData(art, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                    }
                }
            } catch (_: Exception) {
                // No tags / unsupported container — keep the defaults.
            } finally {
                // Each release is wrapped on its own, so a failure in one still lets the other
                // run.
                runCatching { retriever.release() }
                runCatching { afd?.close() }
            }
        }

        builder.build()
    }
