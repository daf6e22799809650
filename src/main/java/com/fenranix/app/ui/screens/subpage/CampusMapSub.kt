/*
 * A campus map screen loads the map entry for the current school, passes its points and key to
 * MapWebView, and lists the same points below the map. The selected point id is one remembered
 * string shared by the map's onSelect and each row's click, so picking a point on either side
 * highlights it in both. Each row holds its own dropdown flag and offers the apps in navApps. The
 * chosen app key and the point go to launchNavigation.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.MapPoint
import com.fenranix.app.ui.components.MapWebView
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens

/** 导航用的地图 App：launchNavigation 的 app 参数 → 菜单名 */
private val navApps = listOf("amap" to "高德地图", "tencent" to "腾讯地图", "baidu" to "百度地图")

/** 校园导航：地图标出本校各地点，列表点选定位，「导航」交给地图 App。 */
@Composable
fun CampusMapSub(viewModel: AppViewModel) {
    val tk = LocalTokens.current
    val st by viewModel.state.collectAsState()
    val schoolId = st.school.id
    // Reruns only when the school id changes.
    LaunchedEffect(schoolId) { viewModel.refreshCampusMap(schoolId) }
    val map = st.data.campusMap.firstOrNull { it.schoolId == schoolId }
    val points = map?.points.orEmpty()
    // An empty string means no selection. remember has no key here, so a selection survives a
    // change of school.
    var selected by remember { mutableStateOf("") }
    BodyPad {
        Box(Modifier.fillMaxWidth().height(260.dp).clip(RoundedCornerShape(18.dp)).background(tk.surface2)) {
            // With no map entry, MapWebView gets an empty key and an empty point list.
            // nativeFallback hands it a full-size box holding MapFallbackText.
            MapWebView(
                provider = "amap", amapKey = map?.amapKey.orEmpty(), points = points, selectedId = selected,
                onSelect = { selected = it },
                nativeFallback = { Box(Modifier.fillMaxSize()) { MapFallbackText(tk) } },
            )
        }
        SubSection("地点 · ${points.size}")
        Panel {
            if (points.isEmpty()) CampusEmptyNote("本校还没有地图地点", tk)
            // Each row is told whether it is selected and whether it is last, and its click writes
            // its own id into selected.
            points.forEachIndexed { i, p ->
                MapPointRow(p, p.id == selected, i == points.lastIndex, viewModel) { selected = p.id }
            }
        }
    }
}

@Composable
private fun MapPointRow(point: MapPoint, isSelected: Boolean, isLast: Boolean, viewModel: AppViewModel, onSelect: () -> Unit) {
    val tk = LocalTokens.current
    val context = LocalContext.current
    var menu by remember { mutableStateOf(false) }
    // Clicking the row body selects the point. The nav chip below has its own clickable, so a tap
    // on the chip opens the menu and does not select.
    Row(Modifier.fillMaxWidth().clickable(onClick = onSelect).padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(point.name, color = if (isSelected) tk.accent else tk.text, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
            // Blank parts are dropped before joining, so there is no stray separator. Category
            // alone gives just the category, and both give "category · address".
            val meta = listOf(point.category, point.address).filter { it.isNotBlank() }.joinToString(" · ")
            if (meta.isNotBlank()) Text(meta, color = tk.text3, fontSize = 12.sp)
            // The description appears only on the selected row.
            if (isSelected && point.description.isNotBlank()) Text(point.description, color = tk.text2, fontSize = 12.5.sp)
        }
        Box {
            Text(
                "导航", Modifier.clip(RoundedCornerShape(50)).background(tk.accentSoft).clickable { menu = true }.padding(horizontal = 13.dp, vertical = 6.dp),
                color = tk.accent, fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
            )
            // Menu state is per row. Picking an app closes the menu first and then launches
            // navigation with that app's key.
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                navApps.forEach { (app, label) ->
                    DropdownMenuItem(text = { Text(label) }, onClick = {
                        menu = false
                        viewModel.launchNavigation(context, point, app)
                    })
                }
            }
        }
    }
    // The divider is skipped after the last point.
    if (!isLast) Box(Modifier.fillMaxWidth().padding(start = 14.dp).height(1.dp).background(tk.border))
}
