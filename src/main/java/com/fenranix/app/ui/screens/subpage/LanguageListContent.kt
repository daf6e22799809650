/*
 * Lists selectable languages from (code, label) pairs; tapping a row passes its code to
 * viewModel.setLocale, and the row whose code equals current gets a check icon. Dividers go
 * between rows but not after the last one.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.data.i18n.Strings
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.ThemeTokens

@Composable
internal fun ColumnScope.LanguageListContent(langs: List<Pair<String, String>>,
    viewModel: AppViewModel,
    tokens: ThemeTokens,
    strings: Strings,
    current: String) {
  // Each pair is destructured into (code, label); the index i is used only to decide whether a
  // divider follows the row.
  langs.forEachIndexed { i, (code, label) ->
    Row(modifier = Modifier.fillMaxWidth().clickable { viewModel.setLocale(code) }.padding(horizontal = 15.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
      Text(text = label, color = tokens.text, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1.0f))
      // marks the default language
      if (code == "zh") {
        // The literal "zh" is the only code given this marker, and its text comes from strings.tr
        // rather than being hard-coded.
        Text(text = strings.tr("language.default"), color = tokens.text3, fontSize = 12.sp, modifier = Modifier.padding(end = 8.dp))
      }
      if (current == code) {
        AppIcon(name = "check", color = tokens.accent, sizeDp = 20)
      }
    }
    // With three languages, rows 0 and 1 get a divider and row 2, whose index equals lastIndex,
    // does not; an empty list draws nothing.
    if (i != langs.lastIndex) {
      Box(modifier = Modifier.fillMaxWidth().padding(start = 15.dp).height(1.dp).background(tokens.border))
    }
  }
}
