package com.fenranix.app.ui.screens.campus

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.screens.subpage.NavRow
import com.fenranix.app.ui.screens.subpage.Panel
import com.fenranix.app.ui.state.AppState
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.MainPage
import com.fenranix.app.ui.theme.ThemeTokens

/** 常用功能砖块（按学校开通的功能）与校园服务列表；紧凑视图只留砖块。 */
@Composable
internal fun LazyItemScope.CampusToolsSection(tokens: ThemeTokens, state: AppState, model: AppViewModel) {
    val current = rememberUpdatedState(state)
    val services = state.data.campusServices
    Column {
        CommonFunctionsSection(tokens, current, state.school.features, model)
        if (state.views[MainPage.CAMPUS] != "compact" && services.isNotEmpty()) {
            Spacer(Modifier.height(18.dp))
            Text("校园服务", color = tokens.text, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(10.dp))
            Panel {
                services.forEachIndexed { i, s ->
                    NavRow(icon = s.iconName, title = s.title, subtitle = s.sub.ifBlank { null }, value = s.meta.ifBlank { null }, isLast = i == services.lastIndex)
                }
            }
        }
    }
}
