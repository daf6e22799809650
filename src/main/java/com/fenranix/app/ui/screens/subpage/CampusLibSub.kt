/*
 * Two library screens read the shared view-model state and pick the Library entry whose schoolId
 * matches the school being shown. CampusLibSub shows a seat summary row, a reserve row and the
 * loan list. The summary row pushes the seats subpage and passes along the school id.
 * CampusLibSeatsSub draws one coloured bar per area. Each screen starts its refresh in a
 * LaunchedEffect keyed on the school id. The refresh therefore runs again only when that id
 * changes, and the collected state flow recomposes the screen when new data arrives.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.Library
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.LocalTokens
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 图书馆：座位概况（进各区详情）、在线预约与我的借阅。 */
@Composable
fun CampusLibSub(viewModel: AppViewModel) {
    val tk = LocalTokens.current
    val st by viewModel.state.collectAsState()
    val schoolId = st.school.id
    // Keyed on schoolId, so switching school reloads both library data and the account, while a
    // plain recomposition with the same id does not call them again.
    LaunchedEffect(schoolId) {
        viewModel.refreshLibrary(schoolId)
        viewModel.autoRefreshLibraryAccount()
    }
    // A missing library and a null area list both end up as an empty list, which picks the empty
    // subtitle and the null value below.
    val areas = st.data.library.firstOrNull { it.schoolId == schoolId }?.areas.orEmpty()
    BodyPad {
        SubSection("座位", right = campusLibSubLoginRefresh(tk, viewModel))
        Panel {
            // The value sums free and total seats over all areas: areas with 12/40 and 3/20 give
            // "15 / 60". It is null when there are no areas.
            NavRow(
                icon = "book", title = "空余座位",
                subtitle = if (areas.isEmpty()) "暂无座位数据，登录刷新后显示" else "${areas.size} 个区域",
                value = if (areas.isEmpty()) null else "${areas.sumOf { it.free }} / ${areas.sumOf { it.total }}",
            ) { viewModel.pushSub("campus-lib-seats", "座位", schoolId) }
            NavRow(icon = "clock", title = "预约座位", subtitle = "打开图书馆预约系统", isLast = true) { viewModel.openLibraryReserve() }
        }
        SubSection("我的借阅", right = campusLibSubRefreshBorrow(tk, viewModel))
        Panel {
            if (st.libraryLoans.isEmpty()) CampusEmptyNote("暂无借阅记录", tk)
            else LoanListContent(st.libraryLoans, tk, viewModel)
        }
    }
}

/** 各区座位：空余 / 总数、孤座数与占用比例。[libraryId] 为图书馆所属学校，空时取当前学校。 */
@Composable
fun CampusLibSeatsSub(viewModel: AppViewModel, libraryId: String) {
    val tk = LocalTokens.current
    val st by viewModel.state.collectAsState()
    // A blank or whitespace-only libraryId falls back to the current school, so the lookup below
    // always has an id to match.
    val schoolId = libraryId.ifBlank { st.school.id }
    LaunchedEffect(schoolId) { viewModel.refreshLibrary(schoolId) }
    val library: Library? = st.data.library.firstOrNull { it.schoolId == schoolId }
    val areas = library?.areas.orEmpty()
    BodyPad {
        // scrapedAt is read as epoch milliseconds. A missing library or a value of zero or less
        // leaves at null, and the header then uses the plain title.
        val at = library?.scrapedAt?.takeIf { it > 0 }?.let { SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(it)) }
        SubSection(if (at != null) "更新于 $at" else "各区座位", right = campusLibSubLoginRefresh(tk, viewModel))
        Panel {
            if (areas.isEmpty()) CampusEmptyNote("暂无座位数据，登录刷新后显示", tk)
            // With free 5 of total 40 the ratio is 0.125, which is over 0.1 and under 0.3, so the
            // area gets the warn tone. A total of 0 gives ratio 0 and the danger tone, with no
            // division.
            areas.forEachIndexed { i, a ->
                val ratio = if (a.total > 0) a.free.toFloat() / a.total else 0f
                // 空位过三成为绿，一成以上为橙，更少为红
                val tone = when { ratio > 0.3f -> Brand.success; ratio > 0.1f -> Brand.warn; else -> Brand.danger }
                Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(a.name, Modifier.weight(1f), color = tk.text, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
                        Text("空 ${a.free} / ${a.total}", color = tone, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                    }
                    Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(tk.surface3)) {
                        // The inner bar takes ratio of the track width, so 0.125 fills one eighth
                        // and 0 leaves only the surface3 track.
                        Box(Modifier.fillMaxWidth(ratio).fillMaxHeight().clip(RoundedCornerShape(3.dp)).background(tone))
                    }
                    // A negative lonely count hides this line. Zero still shows it.
                    if (a.lonely >= 0) Text("孤座 ${a.lonely} 个（左右都空）", color = tk.text3, fontSize = 12.sp)
                }
                // Dividers go only between areas, never after the last one.
                if (i != areas.lastIndex) Box(Modifier.fillMaxWidth().padding(start = 14.dp).height(1.dp).background(tk.border))
            }
        }
    }
}
