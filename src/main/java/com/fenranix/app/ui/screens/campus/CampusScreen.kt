/*
 * Renders a scrolling column with a bold title and three sections, each getting the theme tokens
 * and the view model, and some also getting the current state snapshot and its school's feature
 * flags.
 */
package com.fenranix.app.ui.screens.campus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens

@Composable
fun CampusScreen(viewModel: AppViewModel, view: String) {
    val tk = LocalTokens.current
    // Collecting the state flow makes this screen recompose on every state change, so the sections
    // given st see current values.
    val st by viewModel.state.collectAsState()
    // Only the grades and exam section receives these feature flags.
    val f = st.school.features

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { Text("\u6821\u56ed", color = tk.text, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold) }
        item { TeachCalendarSection(tk, viewModel) }
        item { GradesExamSection(tk, st, f, viewModel) }
        item { CampusToolsSection(tk, st, viewModel) }
    }
}
