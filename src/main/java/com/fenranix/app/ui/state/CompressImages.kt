package com.fenranix.app.ui.state

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/** 把 Bitmap 列表压成 JPEG(85) 字节。 */
internal fun compressImages(bitmaps: List<Bitmap>): List<ByteArray> = bitmaps.map { b ->
    ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
}
