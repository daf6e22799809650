/*
 * Opens the image behind a content URI and decodes it; a missing stream, a failed decode or any
 * thrown error gives null.
 */
package com.fenranix.app.ui.screens.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

/** 读出 [uri] 指向的图片并解码；打不开或不是图片时为 null。 */
internal fun decodeBitmap(context: Context, uri: Uri): Bitmap? = runCatching {
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
}.getOrNull()
