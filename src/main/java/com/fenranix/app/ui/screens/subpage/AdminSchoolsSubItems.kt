/*
 * Renders every school as a tappable row inside a panel column, for use wherever a composable
 * taking a ColumnScope is expected. Tapping a row calls push with the route key
 * "admin-school-edit", the school's name and its id. Each row has a 40dp tile, the school's name
 * with an enabled-feature count, and a trailing chevron. A thin divider follows every row except
 * the last one.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.data.model.School
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.components.RemoteImage
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.ThemeTokens

/** 学校管理子页面板内容：全部学校列表，点击某行进入该校编辑页；行间以分隔线隔开。 */
internal class AdminSchoolsSubItems(
    private val schools: List<School>,
    private val push: (String, String, String) -> Unit,
    private val t: ThemeTokens,
    private val viewModel: AppViewModel,
) : @Composable (ColumnScope) -> Unit {
    /**
     * The panel scope is not used; rows are emitted straight into whichever column calls this.
     */
    @Composable
    override fun invoke(panel: ColumnScope) {
        // The index is needed only to decide whether a divider follows the row; an empty list
        // renders nothing.
        schools.forEachIndexed { idx, s ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { push("admin-school-edit", s.name, s.id) }
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The school colour fills the tile behind the badge image or the short text, and
                // both share the 11dp corner clip.
                Box(
                    Modifier.size(40.dp).clip(RoundedCornerShape(11.dp)).background(s.color),
                    contentAlignment = Alignment.Center,
                ) {
                    // A badge that is empty or only whitespace falls back to the short text.
                    if (s.badge.isNotBlank()) {
                        RemoteImage(
                            s.badge, viewModel,
                            modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(11.dp)),
                        )
                    } else {
                        Text(s.short, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
                // Weight 1 takes the width left over in the row, which keeps the chevron against
                // the right edge.
                Column(Modifier.weight(1f)) {
                    Text(s.name, color = t.text, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
                    // The denominator is fixed, so a count of 5 reads "5/8".
                    Text("${s.features.count}/8 项功能已启用", color = t.text2, fontSize = 12.sp)
                }
                AppIcon("chevron-right", tint = t.text3, size = 17)
            }
            // With three schools, dividers follow rows 0 and 1 only.
            if (idx != schools.lastIndex) {
                // The 60dp start inset puts the divider past the tile's right edge, which sits at
                // 54dp (14dp padding plus 40dp tile).
                Box(Modifier.fillMaxWidth().padding(start = 60.dp).height(1.dp).background(t.border))
            }
        }
    }
}
