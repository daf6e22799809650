/*
 * Three composables turn a local File into Compose preview state: a downsampled image, rendered
 * PDF page bitmaps, or capped text. Each uses produceState keyed on the absolute path, so a new
 * path restarts loading, and the state holds null or an empty list until the IO work finishes.
 * Missing files and thrown errors give that same empty value.
 */
package com.fenranix.app.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Loads and samples a Bitmap for display inside an Image. */
@Composable
fun rememberLocalBitmap(file: File?, maxDim: Int = 1600): State<ImageBitmap?> =
    produceState<ImageBitmap?>(initialValue = null, file?.absolutePath) {
        value = if (file == null || !file.exists()) null else withContext(Dispatchers.IO) {
            runCatching {
                // With inJustDecodeBounds only outWidth and outHeight are filled in, so no pixels
                // are allocated for this first pass.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.absolutePath, opts)
                var sample = 1
                val longEdge = maxOf(opts.outWidth, opts.outHeight)
                // Sample doubles until the long edge fits: a 5000 px edge with maxDim 1600 passes
                // 2500, then stops at 1250 with sample 4; if bounds decoding failed, sizes are -1
                // and sample stays 1.
                while (longEdge / sample > maxDim) sample *= 2
                val opts2 = BitmapFactory.Options().apply { inSampleSize = sample }
                BitmapFactory.decodeFile(file.absolutePath, opts2)?.asImageBitmap()
            }.getOrNull()
        }
    }

/** Renders up to maxPages pages of a PDF to ImageBitmaps scaled to targetWidth. */
@Composable
fun rememberPdfBitmaps(
    file: File?,
    targetWidth: Int = 1400,
    maxPages: Int = 30
): State<List<ImageBitmap>> =
    produceState<List<ImageBitmap>>(initialValue = emptyList(), file?.absolutePath) {
        value = if (file == null || !file.exists()) emptyList() else withContext(Dispatchers.IO) {
            runCatching {
                val result = mutableListOf<ImageBitmap>()
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                    val renderer = PdfRenderer(pfd)
                    try {
                        // Pages past maxPages are never opened.
                        val count = minOf(renderer.pageCount, maxPages)
                        for (i in 0 until count) {
                            // PdfRenderer allows one open page at a time, so the finally below
                            // must close it before the next iteration.
                            val page = renderer.openPage(i)
                            try {
                                val scale = targetWidth.toFloat() / page.width
                                // A 600×800 page at targetWidth 1400 scales by about 2.33 to
                                // height 1866; the floor of 1 keeps createBitmap from getting
                                // zero.
                                val h = (page.height * scale).toInt().coerceAtLeast(1)
                                val bmp = Bitmap.createBitmap(targetWidth, h, Bitmap.Config.ARGB_8888)
                                // A new ARGB bitmap is transparent, so white gives the rendered
                                // page an opaque background.
                                bmp.eraseColor(0xFFFFFFFF.toInt())
                                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                result.add(bmp.asImageBitmap())
                            } finally {
                                page.close()
                            }
                        }
                    } finally {
                        renderer.close()
                    }
                }
                result
            }.getOrElse { emptyList() }
        }
    }

/** Reads a text file, capped at maxChars characters. */
@Composable
fun rememberTextContent(file: File?, maxChars: Int = 200_000): State<String?> =
    produceState<String?>(initialValue = null, file?.absolutePath) {
        value = if (file == null || !file.exists()) null else withContext(Dispatchers.IO) {
            // The whole file is read before truncation.
            runCatching { file.readText().take(maxChars) }.getOrNull()
        }
    }
