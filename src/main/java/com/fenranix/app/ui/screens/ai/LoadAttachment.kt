package com.fenranix.app.ui.screens.ai

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Decodes the picked image off the main thread; a failed decode leaves the current attachment as is.
internal suspend fun loadAttachment(context: Context, uri: Uri, attached: MutableState<Bitmap?>) {
    // The state is set after withContext returns, so on the caller's dispatcher rather than on IO.
    val bmp = withContext(Dispatchers.IO) { decodeBitmap(context, uri) }
    if (bmp != null) attached.value = bmp
}
