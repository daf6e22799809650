/*
 * Renders one tappable row on the school edit page that opens the campus map editor, but only for
 * the school currently selected in app state. On tap it compares the edited school's id with the
 * selected one and either calls push with the route key, title and school id, or shows a toast
 * asking the user to switch schools on the home page first.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.data.model.School
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.state.AppState
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.ThemeTokens

/** 校园地图地点（编辑页当前学校，标题+右箭头） */
@Composable
fun ColumnScope.AdminSchoolEditSubContent(
    state: State<AppState>,
    school: School,
    push: (type: String, title: String, id: String) -> Unit,
    model: AppViewModel,
    tokens: ThemeTokens
) {
    Row(
        Modifier.fillMaxWidth().clickable {
            // State is read inside the click lambda, so the check uses the selection at tap time;
            // e.g. editing school B while A is selected goes to the toast branch.
            if (state.value.school.id == school.id) {
                push("admin-campus-map", "校园地图地点", school.id)
            } else {
                model.showToast("校园地图按当前所选学校编辑：请先在首页切换到「${school.name}」", "map")
            }
        }.padding(horizontal = 14.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(11.dp)).background(tokens.accentSoft),
            contentAlignment = Alignment.Center
        ) { AppIcon("map-pin", tint = tokens.accentInk, size = 18) }
        // weight(1f) gives the text column all space left after the 36dp badge and the chevron, so
        // the chevron sits at the row's end.
        Column(Modifier.weight(1f)) {
            Text("校园地图地点", color = tokens.text, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
            Text("编辑该校地图打点（教学楼/食堂/图书馆…）", color = tokens.text2, fontSize = 12.sp)
        }
        AppIcon("chevron-right", tint = tokens.text3, size = 17)
    }
}
