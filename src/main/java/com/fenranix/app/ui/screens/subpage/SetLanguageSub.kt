/*
 * Lists the available locales and switches among them. All visible text on the page comes from
 * strings, which are looked up for the current locale on every recomposition, so choosing a
 * language retranslates the page at once. The locale list and the language packs are remembered
 * without keys and are loaded once each time the page enters composition.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.i18n.I18n
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens

/** 语言：列出 assets/i18n 下的语言包，选中即切换；本页文字随所选语言即时变化。 */
@Composable
fun SetLanguageSub(viewModel: AppViewModel) {
    val s by viewModel.state.collectAsState()
    val t = LocalTokens.current
    val ctx = LocalContext.current
    val langs = remember { viewModel.availableLocales() }
    val packs = remember { I18n.loadPacks(ctx) }
    // This lookup is not remembered and is redone for the current locale on each recomposition.
    val strings = I18n.strings(packs, s.settings.locale)
    BodyPad {
        SubSection(strings.tr("language.title"))
        Panel { LanguageListContent(langs, viewModel, t, strings, s.settings.locale) }
        Text(strings.tr("language.hint"), color = t.text3, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 6.dp, vertical = 9.dp))
    }
}
