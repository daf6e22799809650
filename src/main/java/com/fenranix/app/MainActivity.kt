/*
 * Hosts the whole Compose UI in one activity and passes launch intents, foreground changes and
 * AI-chat requests on to AppViewModel. Each intent goes through handleIntent, which forwards any
 * deep link and sets openAiChat when the AI notification's extra is present. That flag is used up
 * in one of two places: the LaunchedEffect, once the auth stage reaches APP, or onNewIntent, if
 * the user is already signed in. The UI strings are rebuilt only when the locale setting changes,
 * and AppRoot is wrapped in the theme and string provider.
 */
package com.fenranix.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.fenranix.app.ai.AiNotifier
import com.fenranix.app.data.i18n.I18n
import com.fenranix.app.data.i18n.LocalStrings
import com.fenranix.app.ui.navigation.AppRoot
import com.fenranix.app.ui.shell.ToastBar
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.AuthStage
import com.fenranix.app.ui.theme.FusioneeirTheme

/** 唯一的 Activity：主题包住 AppRoot，并把深链、AI 通知与前后台状态交给 ViewModel。 */
class MainActivity : ComponentActivity() {
    /**
     * Public, so code outside the activity can read its state, for example to poll the booted
     * flag.
     */
    val viewModel: AppViewModel by viewModels()

    /** 由 AI 回复通知启动：登录完成后再打开对话。 */
    private var openAiChat = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the flag is already set when the first LaunchedEffect checks
        // it.
        handleIntent(intent)
        setContent {
            val s by viewModel.state.collectAsState()
            // Keyed on authStage, so it runs again on each stage change. The flag is cleared
            // before opening, so a later change cannot open the chat a second time.
            LaunchedEffect(s.authStage) {
                if (s.authStage == AuthStage.APP && openAiChat) {
                    openAiChat = false
                    viewModel.openAiChatExternally()
                }
            }
            // assets/i18n's packs, the chosen language first and zh behind it
            val packs = remember { I18n.loadPacks(this) }
            // The packs are loaded once; the strings are recomputed only when settings.locale
            // changes.
            val strings = remember(s.settings.locale) { I18n.strings(packs, s.settings.locale) }
            CompositionLocalProvider(LocalStrings provides strings) {
                FusioneeirTheme(dark = s.darkMode, palette = s.palette) {
                    AppRoot(viewModel)
                    // AppShell shows the toasts once signed in; before that they show here
                    if (s.authStage != AuthStage.APP) s.toast?.let { ToastBar(it.text, it.iconName) }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
        // If the user is already at APP, authStage does not change and the LaunchedEffect does not
        // run again, so the chat has to be opened here.
        if (openAiChat && viewModel.state.value.authStage == AuthStage.APP) {
            openAiChat = false
            viewModel.openAiChatExternally()
        }
    }

    override fun onStart() {
        super.onStart()
        viewModel.setAppForeground(true)
    }

    override fun onStop() {
        // The foreground flag is cleared before super.onStop.
        viewModel.setAppForeground(false)
        super.onStop()
    }

    private fun handleIntent(intent: Intent?) {
        viewModel.handleDeepLink(intent?.data)
        if (intent?.getBooleanExtra(AiNotifier.EXTRA_OPEN_AI_CHAT, false) == true) openAiChat = true
    }
}
