package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.fenranix.app.data.model.FileItem
import com.fenranix.app.data.model.FileKind
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.components.humanSize
import com.fenranix.app.ui.components.rememberLocalBitmap
import com.fenranix.app.ui.components.rememberPdfBitmaps
import com.fenranix.app.ui.components.rememberTextContent
import com.fenranix.app.ui.screens.files.fileIcon
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.DownloadStatus
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.LocalTokens
import java.io.File

/** 文件预览：先下载到本机，再就地预览（图片 / PDF / 文本），或交给其他应用打开。 */
@Composable
fun FilePreviewSub(viewModel: AppViewModel, fileId: String) {
    val t = LocalTokens.current
    val context = LocalContext.current
    val state by viewModel.state.collectAsState()
    val file = state.data.files.firstOrNull { it.id == fileId }
    if (file == null) {
        Text("文件不存在或已删除", color = t.text2, fontSize = 14.sp, modifier = Modifier.padding(24.dp))
        return
    }
    val dl = state.fileDownloads[fileId]
    // Re-checked on each download state change, since the local copy lives outside AppState.
    val downloaded = remember(dl) { viewModel.isFileDownloaded(fileId) }
    BodyPad {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(13.dp)) {
            Box(Modifier.size(52.dp).clip(RoundedCornerShape(14.dp)).background(file.color), contentAlignment = Alignment.Center) {
                AppIcon(fileIcon(file.kind), tint = Color.White, size = 26)
            }
            Text(file.name, color = t.text, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(16.dp))
        // Called directly: the compiler gives a class no bridge for a composable function type.
        Panel { FilePreviewSubContent(file, downloaded).invoke(this) }
        SubSection("预览")
        if (downloaded) FilePreviewBody(file, remember(dl) { viewModel.downloadedFile(fileId) })
        else Text(if (dl?.status == DownloadStatus.DOWNLOADING) "下载中 ${humanSize(dl.doneBytes)} / ${humanSize(dl.total)}"
            else dl?.message ?: "下载后可预览", color = if (dl?.status == DownloadStatus.ERROR) Brand.danger else t.text2, fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 6.dp))
        Spacer(Modifier.height(20.dp))
        if (!downloaded) {
            PrimaryBtn("下载", "download", modifier = Modifier.fillMaxWidth()) { viewModel.downloadFile(fileId) }
        } else Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PrimaryBtn("用其他应用打开", "share", modifier = Modifier.fillMaxWidth()) { viewModel.openFileExternally(context, fileId) }
            PrimaryBtn("删除本地缓存", "trash", danger = true, modifier = Modifier.fillMaxWidth()) { viewModel.deleteDownloadedFile(fileId) }
        }
    }
}

private val textExts = setOf("txt", "md", "csv", "json", "log")

/** 本地副本的就地预览：图片、PDF（前几页）、文本；其他类型只给提示。 */
@Composable
private fun FilePreviewBody(file: FileItem, local: File?) {
    val t = LocalTokens.current
    val shape = RoundedCornerShape(14.dp)
    when {
        file.kind == FileKind.IMAGE -> rememberLocalBitmap(local).value?.let {
            Image(it, file.name, Modifier.fillMaxWidth().clip(shape), contentScale = ContentScale.FillWidth)
        }
        file.kind == FileKind.PDF -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            rememberPdfBitmaps(local).value.forEach { Image(it, null, Modifier.fillMaxWidth().clip(shape), contentScale = ContentScale.FillWidth) }
        }
        file.mime.startsWith("text/") || file.name.substringAfterLast('.', "").lowercase() in textExts ->
            Text(rememberTextContent(local).value.orEmpty(), color = t.text, fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth().clip(shape).background(t.surface3).padding(12.dp))
        else -> Text("此类型暂不支持预览，可用其他应用打开", color = t.text2, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 6.dp))
    }
}
