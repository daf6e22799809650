package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.ThemeTokens

// Clickable label that re-syncs the library account (borrowed books).
internal fun campusLibSubRefreshBorrow(tokens: ThemeTokens, viewModel: AppViewModel): @Composable () -> Unit = {
    Text("刷新借阅", fontSize = 12.5.sp, color = tokens.accent, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(onClick = {
        viewModel.syncLibraryAccount()
    }))
}
