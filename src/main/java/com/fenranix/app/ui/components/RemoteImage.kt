/*
 * Shows images and attachment cards whose content is a blob that may first need downloading. Both
 * composables collect the view model's state so that any change to its per-blob download map
 * recomposes them. They look up progress by a blob id derived from the URL and ask the view model
 * whether the file is already local. Then they either render the local file or start and display a
 * download. The attachment card reuses RemoteImage for an inline preview once the blob is ready,
 * and humanSize formats its byte counts.
 */
package com.fenranix.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.Attachment
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.DownloadStatus
import com.fenranix.app.ui.theme.LocalTokens

/**
 * 显示一个可能需要从 Blob 拉取的远程图片。
 */
@Composable
fun RemoteImage(
    url: String,
    viewModel: AppViewModel,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
    color: Color = LocalTokens.current.text3,
) {
    // Collecting the state here is what recomposes this image when fileDownloads changes, so
    // progress and readiness stay current.
    val state by viewModel.state.collectAsState()
    // The id is recomputed only when the url changes, and it is the key into fileDownloads.
    val blobId = remember(url) { viewModel.blobIdFor(url) }
    // This is read fresh on every recomposition rather than remembered, so the state update that
    // ends a download flips it to true.
    val ready = viewModel.isBlobReady(url)
    val download = state.fileDownloads[blobId]

    // 触发后台下载
    LaunchedEffect(url, ready) {
        // The effect restarts whenever url or ready changes. A blank url never starts a download,
        // and once ready becomes true the rerun does nothing.
        if (url.isNotBlank() && !ready) {
            viewModel.downloadBlob(url)
        }
    }

    // Passing null until the blob is ready avoids reading a missing file, and a null bitmap falls
    // through to the placeholder icon.
    val bitmap = rememberLocalBitmap(if (ready) viewModel.blobFile(url) else null).value
    Box(modifier, contentAlignment = Alignment.Center) {
        if (bitmap != null) {
            Image(bitmap, null, Modifier.fillMaxSize(), contentScale = scale)
        } else {
            AppIcon("image", tint = color.copy(alpha = .5f), size = 28)
            // The bar appears only while downloading with a known total. With total 0, only the
            // faded icon shows.
            if (download != null && download.status == DownloadStatus.DOWNLOADING && download.total > 0) {
                LinearProgressIndicator(
                    progress = { download.progress },
                    modifier = Modifier.fillMaxWidth(0.6f).height(3.dp).align(Alignment.BottomCenter),
                    color = color,
                )
            }
        }
    }
}

/**
 * 附件卡片：显示文件名 + 大小 + 下载/打开按钮。
 * 点击下载；已下载文件则交给系统应用打开。
 */
@Composable
fun BlobAttachmentRow(att: Attachment, viewModel: AppViewModel, showSaveToDrive: Boolean = true) {
    val t = LocalTokens.current
    val ctx = LocalContext.current
    val state by viewModel.state.collectAsState()
    val blobId = remember(att.url) { viewModel.blobIdFor(att.url) }
    val ready = viewModel.isBlobReady(att.url)
    val download = state.fileDownloads[blobId]
    // If the name has no dot, the extension is empty. For example, "Photo.JPG" gives "jpg".
    val ext = att.name.substringAfterLast('.', "").lowercase()
    // Either test is enough, so a file with a generic mime type but a ".png" name still gets the
    // image icon and preview.
    val isImage = att.mime.startsWith("image/") || ext in setOf("png", "jpg", "jpeg", "gif", "webp", "bmp")
    val isDownloading = download?.status == DownloadStatus.DOWNLOADING

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(t.surface)
            .border(1.dp, t.border, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.size(36.dp).clip(RoundedCornerShape(9.dp)).background(t.accentSoft),
                contentAlignment = Alignment.Center) {
                AppIcon(if (isImage) "image" else "file", tint = t.accent, size = 18)
            }
            Column(Modifier.weight(1f)) {
                Text(att.name, color = t.text, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // The size part is dropped when sizeBytes is 0 or negative. For example, 2048
                // bytes that are not yet downloaded read "2 KB · 点按下载".
                Text(
                    listOfNotNull(
                        if (att.sizeBytes > 0) humanSize(att.sizeBytes) else null,
                        when {
                            ready -> "已下载"
                            isDownloading -> "下载中…"
                            else -> "点按下载"
                        },
                    ).joinToString(" · "),
                    color = t.text3, fontSize = 11.5.sp,
                )
            }
            Text(
                when {
                    ready -> "打开"
                    isDownloading -> "…"
                    else -> "下载"
                },
                Modifier.clip(RoundedCornerShape(50)).background(t.accentSoft)
                    .clickable {
                        // A ready file is handed to an external app with its name and mime type.
                        // Otherwise the download is started, passing the display name along.
                        if (ready) viewModel.openBlobExternally(ctx, att.url, att.name, att.mime)
                        else viewModel.downloadBlob(att.url, att.name)
                    }
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = t.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
        }

        // 下载进度条
        if (isDownloading && download != null && download.total > 0) {
            // This mirrors RemoteImage's rule: it shows only during a download with a known total.
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(
                progress = { download.progress },
                modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(4.dp)),
                color = t.accent,
                trackColor = t.surface3,
            )
        }

        // 内联预览（图片）
        if (isImage && ready) {
            // The preview is added only after the download finishes. The nested RemoteImage
            // computes the same readiness and loads the local file instead of starting a download.
            Spacer(Modifier.height(10.dp))
            RemoteImage(
                url = att.url,
                viewModel = viewModel,
                modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp).clip(RoundedCornerShape(10.dp))
                    .background(t.surface3),
                scale = ContentScale.Fit,
            )
        }

        // 「转存到我的云盘」按钮
        if (showSaveToDrive) {
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.clip(RoundedCornerShape(50)).clickable {
                    // Saving to the drive is offered whether or not the blob has been downloaded
                    // locally.
                    viewModel.saveAttachmentToDrive(att)
                }.padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                AppIcon("folder", tint = t.text2, size = 15)
                Text("转存到我的云盘", color = t.text2, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * KB values use integer division and truncate, so 1536 gives "1 KB" and 1048575 gives "1023 KB".
 * From 1048576 upward the result is MB with one decimal, for example 5242880 gives "5.0 MB",
 * formatted in the default locale.
 */
internal fun humanSize(b: Long): String = when {
    b < 1024 -> "$b B"
    b < 1024 * 1024 -> "${b / 1024} KB"
    else -> "${"%.1f".format(b / 1024.0 / 1024.0)} MB"
}
