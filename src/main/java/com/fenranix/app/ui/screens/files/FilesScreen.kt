package com.fenranix.app.ui.screens.files

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.FileItem
import com.fenranix.app.data.model.FileKind
import com.fenranix.app.data.remote.ShareDto
import com.fenranix.app.data.remote.StorageUsageDto
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.components.humanSize
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.MainPage
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.LocalTokens

/** 「文件」页：云盘根目录，顶部是存储用量与「我的分享」入口；view 为 "list" / "grid"。 */
@Composable
fun FilesScreen(viewModel: AppViewModel, view: String) {
    val t = LocalTokens.current
    val state by viewModel.state.collectAsState()
    // Asked again whenever the drive's total size changes (upload, transfer); a delete asks again
    // itself once the server has answered it.
    LaunchedEffect(state.data.files.sumOf { it.sizeBytes }) { viewModel.refreshStorageUsage() }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).padding(top = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(MainPage.FILES.label, color = t.text, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
            ToolChip("我的分享", "share") { viewModel.pushSub("file-shares", "我的分享") }
        }
        state.storageUsage?.let { StorageBar(it) }
        Spacer(Modifier.height(12.dp))
        FileBrowser(viewModel, "", view == "grid") { type, title, ref -> viewModel.pushSub(type, title, ref) }
    }
}

/** 已用 / 配额的进度条。 */
@Composable
private fun StorageBar(u: StorageUsageDto) {
    val t = LocalTokens.current
    // A zero quota shows an empty bar rather than dividing by zero.
    val frac = if (u.quotaBytes > 0) (u.usedBytes.toFloat() / u.quotaBytes).coerceIn(0f, 1f) else 0f
    Column(Modifier.fillMaxWidth().padding(top = 12.dp).clip(RoundedCornerShape(16.dp)).background(t.surface)
        .border(1.dp, t.border, RoundedCornerShape(16.dp)).padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppIcon("cloud", tint = t.accent, size = 18)
            Text("  已用 ${humanSize(u.usedBytes)} / ${humanSize(u.quotaBytes)}", color = t.text, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(u.tier.uppercase(), color = t.text3, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(9.dp))
        Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(t.surface3)) {
            Box(Modifier.fillMaxWidth(frac).height(6.dp).clip(RoundedCornerShape(3.dp)).background(if (frac > 0.9f) Brand.danger else t.accent))
        }
    }
}

/** 文件夹在前，其余按 [sort] 排。 */
internal fun sortFiles(files: List<FileItem>, sort: FileSort): List<FileItem> =
    files.sortedWith(compareBy<FileItem> { it.kind != FileKind.FOLDER }.then(when (sort) {
        FileSort.NAME -> compareBy { it.name.lowercase() }
        FileSort.SIZE -> compareByDescending { it.sizeBytes }
        FileSort.TYPE -> compareBy<FileItem> { it.kind.ordinal }.thenBy { it.name.lowercase() }
    }))

internal fun fileIcon(kind: FileKind): String = when (kind) {
    FileKind.FOLDER -> "folder"; FileKind.PDF -> "pdf"; FileKind.IMAGE -> "image"; FileKind.DOC -> "doc"
}

/**
 * 一个文件夹（parentId，"" 为根目录）里的条目：上传、新建文件夹、排序，点开文件夹 / 预览，
 * 长按出菜单（重命名、移动、分享、删除）。根目录页与 FolderSub 共用。
 */
@Composable
internal fun FileBrowser(viewModel: AppViewModel, parentId: String, grid: Boolean, onOpen: (String, String, String) -> Unit) {
    val t = LocalTokens.current
    val state by viewModel.state.collectAsState()
    var sort by rememberSaveable { mutableStateOf(FileSort.NAME) }
    var newFolder by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<FileItem?>(null) }
    var moving by remember { mutableStateOf<FileItem?>(null) }
    var sharing by remember { mutableStateOf<FileItem?>(null) }
    var deleting by remember { mutableStateOf<FileItem?>(null) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        uris.forEach { viewModel.uploadFileToDrive(it, parentId) }
    }
    // state is read so the list follows every change of the drive.
    val files = remember(state.data.files, parentId, sort) { sortFiles(viewModel.filesInFolder(parentId), sort) }
    val open = { f: FileItem -> if (f.kind == FileKind.FOLDER) onOpen("folder", f.name, f.id) else onOpen("file-preview", f.name, f.id) }
    val menu = @Composable { f: FileItem, shown: Boolean, close: () -> Unit ->
        DropdownMenu(expanded = shown, onDismissRequest = close) {
            DropdownMenuItem(text = { Text("重命名") }, onClick = { close(); renaming = f })
            DropdownMenuItem(text = { Text("移动到…") }, onClick = { close(); moving = f })
            DropdownMenuItem(text = { Text("分享") }, onClick = { close(); sharing = f })
            DropdownMenuItem(text = { Text("删除", color = Brand.danger) }, onClick = { close(); deleting = f })
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            ToolChip("上传", "upload") { pick.launch("*/*") }
            ToolChip("新建文件夹", "folder") { newFolder = true }
            Spacer(Modifier.weight(1f))
            // Each tap moves on to the next sort order.
            ToolChip(sort.label, "sort") { sort = FileSort.entries[(sort.ordinal + 1) % FileSort.entries.size] }
        }
        Spacer(Modifier.height(12.dp))
        if (files.isEmpty()) {
            Column(Modifier.fillMaxWidth().padding(top = 60.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                AppIcon("folder", tint = t.text3, size = 38)
                Text("这里还没有文件", color = t.text2, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp))
            }
        } else if (grid) {
            LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(files, key = { it.id }) { f -> FileEntry(f, true, { open(f) }, menu) }
            }
        } else {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(files, key = { it.id }) { f -> FileEntry(f, false, { open(f) }, menu) }
            }
        }
    }

    if (newFolder) NameDialog("新建文件夹", "", { newFolder = false }) { viewModel.createDriveFolder(it, parentId); newFolder = false }
    renaming?.let { f -> NameDialog("重命名", f.name, { renaming = null }) { viewModel.renameDriveFile(f.id, it); renaming = null } }
    moving?.let { f -> MoveDialog(f, state.data.files, { moving = null }) { viewModel.moveDriveFile(f.id, it); moving = null } }
    sharing?.let { f -> ShareDialog(viewModel, f) { sharing = null } }
    deleting?.let { f ->
        ConfirmDialog("删除「${f.name}」", if (f.kind == FileKind.FOLDER) "文件夹及其中的所有文件都会删除，且不可恢复。" else "删除后不可恢复。",
            { deleting = null }) { viewModel.deleteDriveFile(f.id); deleting = null }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FileEntry(f: FileItem, tile: Boolean, onClick: () -> Unit, menu: @Composable (FileItem, Boolean, () -> Unit) -> Unit) {
    val t = LocalTokens.current
    var menuOpen by remember(f.id) { mutableStateOf(false) }
    val shape = RoundedCornerShape(if (tile) 16.dp else 14.dp)
    val base = Modifier.fillMaxWidth().clip(shape).background(t.surface).border(1.dp, t.border, shape)
        .combinedClickable(onClick = onClick, onLongClick = { menuOpen = true })
    val icon = @Composable { s: Int ->
        Box(Modifier.size(s.dp).clip(RoundedCornerShape((s / 4).dp)).background(f.color), contentAlignment = Alignment.Center) {
            AppIcon(fileIcon(f.kind), tint = Color.White, size = s / 2)
        }
    }
    Box {
        if (tile) {
            Column(base.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                icon(48)
                Text(f.name, color = t.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 8.dp))
                Text(f.meta, color = t.text3, fontSize = 11.sp, maxLines = 1)
            }
        } else {
            Row(base.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                icon(40)
                Column(Modifier.weight(1f)) {
                    Text(f.name, color = t.text, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(f.meta, color = t.text3, fontSize = 12.sp, maxLines = 1)
                }
                AppIcon("more", modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { menuOpen = true }.padding(4.dp), tint = t.text3, size = 18)
            }
        }
        menu(f, menuOpen) { menuOpen = false }
    }
}

@Composable
private fun ToolChip(label: String, icon: String, onClick: () -> Unit) {
    val t = LocalTokens.current
    Row(Modifier.clip(RoundedCornerShape(50)).background(t.surface3).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        AppIcon(icon, tint = t.accent, size = 15)
        Text(label, color = t.text, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 输入一个名称（新建文件夹 / 重命名）；空白名称不提交。 */
@Composable
private fun NameDialog(title: String, initial: String, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    var name by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(name, { name = it }, singleLine = true, placeholder = { Text("名称") }) },
        confirmButton = { TextButton(onClick = { onDone(name) }, enabled = name.isNotBlank()) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 选目标文件夹：根目录与其他文件夹（移入自身子目录由 moveDriveFile 拦下）。 */
@Composable
private fun MoveDialog(f: FileItem, all: List<FileItem>, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    val t = LocalTokens.current
    val targets = listOf("" to "根目录") + all.filter { it.kind == FileKind.FOLDER && it.id != f.id }.map { it.id to it.name }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("移动「${f.name}」到") },
        text = {
            LazyColumn {
                items(targets.filter { it.first != f.parentId }) { (id, name) ->
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable { onPick(id) }.padding(vertical = 11.dp, horizontal = 6.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        AppIcon("folder", tint = t.accent, size = 18)
                        Text(name, color = t.text, fontSize = 14.sp)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 生成分享链接（可选提取码与有效期），成功后显示链接并可发给其他应用。 */
@Composable
private fun ShareDialog(viewModel: AppViewModel, f: FileItem, onDismiss: () -> Unit) {
    val t = LocalTokens.current
    var code by remember { mutableStateOf("") }
    var days by remember { mutableStateOf(0) }
    var share by remember { mutableStateOf<ShareDto?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("分享「${f.name}」") },
        text = {
            val s = share
            if (s == null) Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(code, { code = it.take(12) }, singleLine = true, label = { Text("提取码（可不填）") })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(0 to "永久", 7 to "7 天", 30 to "30 天").forEach { (d, label) ->
                        Text(label, color = if (days == d) Color.White else t.text2, fontSize = 12.5.sp,
                            modifier = Modifier.clip(RoundedCornerShape(50)).background(if (days == d) t.accent else t.surface3)
                                .clickable { days = d }.padding(horizontal = 12.dp, vertical = 6.dp))
                    }
                }
            } else Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(s.link, color = t.text, fontSize = 13.sp)
                if (s.code.isNotBlank()) Text("提取码 ${s.code}", color = t.text2, fontSize = 13.sp)
            }
        },
        confirmButton = {
            val s = share
            if (s == null) TextButton(onClick = { viewModel.shareFile(f.id, code, days) { share = it } }) { Text("生成链接") }
            else TextButton(onClick = { viewModel.shareLinkExternally(s.link, s.code); onDismiss() }) { Text("发送给…") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(if (share == null) "取消" else "完成") } },
    )
}
