/*
 * Builds the advanced settings page: the server address with save, an on/off switch, a connection
 * test and a reset; tab order, visibility and the default tab; lab and developer options; tutorial
 * replay; and the run log. All values come from the view model state, and every change goes
 * through a view-model setter. tabIcon and tabLabel look a tab id up in MainPage and fall back
 * when it is unknown. TabRows keeps a local copy of the tab order for dragging and rebuilds it
 * whenever the saved order changes.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.UserSettings
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.MainPage
import com.fenranix.app.ui.state.ServerProbe
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.LocalTokens

/** 底栏标签的图标名；未知 id 用 grid。 */
fun tabIcon(id: String): String = MainPage.entries.firstOrNull { it.id == id }?.iconName ?: "grid"

/** 底栏标签的显示名；未知 id 原样显示。 */
fun tabLabel(id: String): String = MainPage.entries.firstOrNull { it.id == id }?.label ?: id

/** 高级设置：服务器连接与联通测试、底栏标签、实验室、开发者选项、新手引导与运行日志。 */
@Composable
fun AdvancedSub(viewModel: AppViewModel) {
    val s by viewModel.state.collectAsState()
    val t = LocalTokens.current
    val sc = s.serverConfig
    // The field follows the saved address until the user edits it.
    var url by remember(sc.baseUrl) { mutableStateOf(sc.baseUrl) }
    BodyPad {
        SubSection("服务器")
        Panel {
            Row(Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                BasicTextField(
                    value = url, onValueChange = { url = it }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    textStyle = TextStyle(color = t.text, fontSize = 14.sp),
                    cursorBrush = SolidColor(t.accent),
                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(t.surface3).padding(horizontal = 11.dp, vertical = 9.dp),
                )
                // Save is only active when the trimmed text differs from the saved address. Typing
                // a trailing space after the saved URL leaves it disabled.
                Text("保存", color = if (url.trim() != sc.baseUrl) t.accent else t.text3, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable(enabled = url.trim() != sc.baseUrl) { viewModel.setServerUrl(url.trim()) }
                        .padding(horizontal = 8.dp, vertical = 9.dp))
            }
            ToggleRowBound(sc.enabled, { viewModel.setServerEnabled(it) }, "cloud", Brand.info, "连接服务器", "关闭后只用本地缓存数据")
            // A blank message gives no subtitle. Latency is only shown after a successful probe.
            NavRow("sync", Brand.success, "测试连接", subtitle = sc.message.ifBlank { null },
                value = if (sc.probe == ServerProbe.OK) "${sc.latencyMs}ms" else null) { viewModel.testServerConnection() }
            NavRow("history", Color(0xFF6E7480), "恢复默认地址", isLast = true) { viewModel.resetServerUrl() }
        }
        // The counts line is only drawn once health data exists.
        sc.health?.let { h ->
            Text("学校 ${h.schools} · 笔记 ${h.notes} · 课程 ${h.courses} · 集市 ${h.market} · 通知 ${h.notices} · 文件 ${h.files}",
                color = t.text3, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp))
        }
        SubSection("底栏标签")
        Panel { TabRows(s.settings, viewModel) }
        Spacer(Modifier.height(12.dp))
        Panel {
            val pages = s.settings.visibleTabIds()
            // Cycles through the visible tabs; a hidden default starts the cycle over.
            NavRow(tabIcon(s.settings.defaultTab), t.accent, "默认打开", value = tabLabel(s.settings.defaultTab), isLast = true) {
                // Each tap moves to the next visible tab and wraps around. With [a, b, c] and
                // default b it picks c; with default c it picks (2+1)%3 = 0, which is a. A hidden
                // default gives indexOf -1, so it picks a.
                viewModel.setDefaultTab(pages[(pages.indexOf(s.settings.defaultTab) + 1) % pages.size])
            }
        }
        SubSection("实验室")
        Panel { LabsRowsContent(s.settings, viewModel)(this) }
        SubSection("开发者")
        Panel { DevRowsContent(s.settings, viewModel)(this) }
        Spacer(Modifier.height(12.dp))
        Panel {
            NavRow("sparkle", t.accent, "重新播放新手引导", isLast = true) { viewModel.startTutorial() }
        }
        SubSection("运行日志", right = {
            Text("清空", color = t.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable { viewModel.clearLogs() })
        })
        Panel {
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // With no logs a placeholder is shown; otherwise the list below is drawn.
                if (s.appLogs.isEmpty()) Text("暂无日志", color = t.text3, fontSize = 12.sp)
                // Newest first, the last 60 lines.
                s.appLogs.takeLast(60).asReversed().forEach { Text(it, color = t.text2, fontSize = 11.sp) }
            }
        }
    }
}

/** 底栏标签排序（长按拖动）与显示开关。 */
@Composable
private fun TabRows(settings: UserSettings, viewModel: AppViewModel) {
    val t = LocalTokens.current
    // Rebuilt from the settings after each saved order; during a drag the rows move in this list.
    val items = remember(settings.tabOrder) {
        // An empty saved order falls back to the default order of a fresh UserSettings.
        mutableStateListOf(*settings.tabOrder.ifEmpty { UserSettings().tabOrder }.toTypedArray())
    }
    // -1 means no row is being dragged.
    val dragIndex = remember { mutableIntStateOf(-1) }
    val dragOffset = remember { mutableFloatStateOf(0f) }
    val rowH = 56.dp
    // The row height in pixels lets a drag offset be turned into whole row positions.
    val rowHpx = with(LocalDensity.current) { rowH.toPx() }
    PageLayoutRows(items, settings, rowH, t, dragIndex, dragOffset, viewModel, rowHpx)
}
