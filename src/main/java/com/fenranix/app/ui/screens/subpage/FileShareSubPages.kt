/*
 * Renders the screen listing the user's own shares, the screen that opens a share link and saves
 * it to the user's cloud drive, and a few small widgets. The list screen asks the view model to
 * refresh shares on entry and then draws whatever `myShares` holds in the state flow. The transfer
 * screen keeps its own remembered UI state and calls `resolveShare` when the token arrives. That
 * callback decides whether the screen shows a spinner, the share card with a folder picker, or an
 * error with a code field. Saving sends the same token, the typed code and the chosen folder id to
 * `transferShare`, then closes the sub-page on success.
 */
package com.fenranix.app.ui.screens.subpage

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.FileKind
import com.fenranix.app.data.remote.ShareResolveDto
import com.fenranix.app.data.remote.parseHex
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.components.humanSize
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.ThemeTokens
import com.fenranix.app.ui.theme.LocalTokens
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 分享页：
// - FileSharesSub：我发起的分享列表（复制/撤销）。
// - FileShareTransferSub：打开分享链接 → 解析 → 选择保存目录 → 转存到我的云盘（含提取码验证）。

@Composable
internal fun ShareAction(label: String, icon: String, color: Color, onClick: () -> Unit) {
    // Clipping before `clickable` keeps the press ripple inside the rounded corners, and padding
    // after it makes the padded area part of the touch target.
    Row(
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        AppIcon(icon, tint = color, size = 16)
        Text(label, color = color, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 我发起的分享列表（复制链接 / 撤销）。 */
@Composable
fun FileSharesSub(viewModel: AppViewModel) {
    val tokens = LocalTokens.current
    val state by viewModel.state.collectAsState()
    // Keyed on `Unit`, the refresh runs once each time the page enters composition, not on
    // recomposition. Until it returns, the list shows whatever `myShares` already held, which may
    // be the empty placeholder.
    LaunchedEffect(Unit) { viewModel.refreshShares() }
    val shares = state.myShares
    // An empty list shows the placeholder and returns early, so the `LazyColumn` is never built
    // with zero items.
    if (shares.isEmpty()) {
        Column(
            Modifier.fillMaxSize().padding(40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            AppIcon("share", tint = tokens.text3, size = 38)
            Spacer(Modifier.height(12.dp))
            Text("还没有分享", color = tokens.text2, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("在「资料」里对文件/文件夹点「分享」生成 fenranix:// 链接", color = tokens.text3, fontSize = 12.5.sp, textAlign = TextAlign.Center)
        }
        return
    }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each card is FileSharesSubItemContent: copy the link, or revoke the share by its id. Its
        // invoke is called directly: the compiler gives a class no bridge for a composable function type.
        val card = FileSharesSubItemContent(shares, tokens, viewModel)
        // Keying by share id lets the remaining cards keep their identity when a revoked share
        // drops out. Ids must be unique, because `LazyColumn` rejects duplicate keys.
        items(shares.size, key = { shares[it].id }) { card.invoke(this, it) }
    }
}

/**
 * Any kind other than "folder" or "image" falls back to the generic "file" icon.
 */
private fun iconForShare(k: String): String = when (k) { "folder" -> "folder"; "image" -> "image"; else -> "file" }

/** 打开分享链接页：含提取码验证 + 转存选位置。 */
@Composable
fun FileShareTransferSub(viewModel: AppViewModel, token: String) {
    val tokens = LocalTokens.current
    val state by viewModel.state.collectAsState()
    var resolved by remember { mutableStateOf<ShareResolveDto?>(null) }
    var error by remember { mutableStateOf("") }
    var needCode by remember { mutableStateOf(false) }
    var codeInput by remember { mutableStateOf("") }
    // It starts as true so the first frame shows the spinner before the launched effect has made
    // its first resolve call.
    var loading by remember { mutableStateOf(true) }
    var selectedFolder by remember { mutableStateOf("") } // 转存目标：""=根目录
    var destMenuOpen by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }

    // Each attempt shows the spinner and clears the old error. The callback then writes back into
    // the remembered state, which triggers recomposition into the matching branch.
    fun tryResolve(code: String) {
        loading = true; error = ""
        viewModel.resolveShare(token, code) { dto, err ->
            loading = false
            // A share opens only when no reason comes with it; a denied one (canceled, expired…)
            // shows its reason like a share that can't be found. Whether to show the code field
            // depends only on the error text containing "提取码". A later error without that word
            // leaves needCode as it was, so the field stays up after a wrong-code retry.
            if (dto != null && err.isEmpty()) { resolved = dto; needCode = false } else { error = err; if (err.contains("提取码")) needCode = true }
        }
    }
    // Keyed on `token`, so a new token resolves again with an empty code. The other remembered
    // values have no key and carry over as they were.
    LaunchedEffect(token) { tryResolve("") }

    // Only folders present in `state.data.files` are offered as destinations. The list is
    // recomputed on each recomposition, so it follows changes to the state.
    val folders = state.data.files.filter { it.kind == FileKind.FOLDER }
    // A blank id and an id not found among `folders` both show as the root label. For example,
    // `selectedFolder` "" gives "根目录".
    val destName = if (selectedFolder.isBlank()) "根目录" else folders.find { it.id == selectedFolder }?.name ?: "根目录"

    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // `loading` is checked first, so while a call is running the spinner hides both any
        // earlier result and any earlier error.
        when {
            loading -> Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = tokens.accent)
            }
            resolved != null -> {
                // Copied into a local because `resolved` is a delegated property, which Kotlin
                // cannot smart-cast after the null check.
                val dto = resolved!!; val root = dto.root
                // 根项卡片
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(tokens.surface).border(1.dp, tokens.border, RoundedCornerShape(16.dp)).padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(13.dp)) {
                    Box(Modifier.size(46.dp).clip(RoundedCornerShape(12.dp)).background(parseHex(root.colorHex)), contentAlignment = Alignment.Center) {
                        AppIcon(iconForShare(root.kind), tint = Color.White, size = 23)
                    }
                    Column(Modifier.weight(1f)) {
                        Text(root.name, color = tokens.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                        // For a folder root, only non-folder items are counted. For example, items
                        // of kinds folder, file and image give "2 个文件". Any other root shows its
                        // byte size instead.
                        Text(if (root.kind == "folder") "文件夹 · ${dto.items.count { it.kind != "folder" }} 个文件" else humanSize(root.sizeBytes), color = tokens.text2, fontSize = 12.sp)
                    }
                }
                // 转存目标选择
                Text("保存到", color = tokens.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Box {
                    // The `Box` holds both the row and the `DropdownMenu`, so the menu is anchored
                    // to this row.
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(tokens.surface3).clickable { destMenuOpen = true }.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        AppIcon("folder", tint = tokens.accent, size = 18)
                        Spacer(Modifier.width(10.dp))
                        Text(destName, color = tokens.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        AppIcon("chevron-down", tint = tokens.text3, size = 18)
                    }
                    DropdownMenu(expanded = destMenuOpen, onDismissRequest = { destMenuOpen = false }) {
                        // Choosing the root sets the id back to "", which is the value for the
                        // root directory.
                        DropdownMenuItem(text = { Text("根目录") }, onClick = { selectedFolder = ""; destMenuOpen = false })
                        folders.forEach { f -> DropdownMenuItem(text = { Text(f.name) }, onClick = { selectedFolder = f.id; destMenuOpen = false }) }
                    }
                }
                // This weighted spacer takes up the leftover height, which pushes the save button
                // to the bottom of the column.
                Spacer(Modifier.weight(1f))
                // Disabling the click while `saving` is true ignores repeat taps until the
                // transfer callback runs.
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(tokens.accent).clickable(enabled = !saving) {
                    saving = true
                    // `codeInput` is the code that last opened the share, or "" if none was asked
                    // for. The callback ignores the error text, so on failure only the button
                    // label changes back and the page stays open.
                    viewModel.transferShare(token, codeInput, selectedFolder) { ok, _ ->
                        saving = false
                        if (ok) viewModel.popSub()
                    }
                }.padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
                    Text(if (saving) "转存中…" else "保存到我的云盘", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
            else -> {
                // If the error text is blank, a generic "cannot open share" message is shown
                // instead.
                Text(error.ifBlank { "无法打开分享" }, color = tokens.text2, fontSize = 14.sp)
                if (needCode) {
                    Text("提取码", color = tokens.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(tokens.surface3).border(1.dp, tokens.border, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 11.dp), verticalAlignment = Alignment.Top) {
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            // The hint sits in the same top-start `Box` as the field, so it
                            // overlaps the field only while the input is empty.
                            if (codeInput.isEmpty()) Text("请输入提取码", color = tokens.text3, fontSize = 14.sp)
                            // Input is capped at 12 characters, so pasting a longer string keeps
                            // only its first 12.
                            BasicTextField(value = codeInput, onValueChange = { codeInput = it.take(12) }, textStyle = TextStyle(color = tokens.text, fontSize = 14.sp), singleLine = true, cursorBrush = SolidColor(tokens.accent), modifier = Modifier.fillMaxWidth())
                        }
                    }
                    // This retries the resolve with the typed code. The button is shown even when
                    // the input is empty.
                    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(tokens.accent).clickable { tryResolve(codeInput) }.padding(vertical = 13.dp), contentAlignment = Alignment.Center) {
                        Text("确定", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

// ── 小组件 ───────────────────────────────────────────────────────

@Composable
internal fun Chip(text: String, tokens: ThemeTokens) {
    // `RoundedCornerShape(50)` takes a percentage, so the corners form a pill shape at any chip
    // size.
    Box(Modifier.clip(RoundedCornerShape(50)).background(tokens.surface3).padding(horizontal = 9.dp, vertical = 4.dp)) {
        Text(text, color = tokens.text2, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Formats the epoch milliseconds as month and day only, in the default time zone. The year is
 * dropped, so dates from different years look the same. For example, 0 ms in a UTC zone gives
 * "01-01". A new formatter is created on every call, so no formatter state is shared between
 * calls.
 */
internal fun dateShort(ms: Long): String {
    val fmt = SimpleDateFormat("MM-dd", Locale.getDefault())
    return fmt.format(Date(ms))
}
