package com.fenranix.app.ai

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/** 把位图编码为 PNG 字节（端侧模型的图片输入）。 */
internal fun toPngByteArray(bitmap: Bitmap): ByteArray =
    ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
