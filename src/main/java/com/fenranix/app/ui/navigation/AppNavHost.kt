/*
 * Chooses the top-level screen from the view model's state through two nested AnimatedContent
 * levels. The outer level keys on state.booted and shows the splash screen until it turns true.
 * The inner level keys on state.authStage and maps each stage to login, registration, onboarding
 * or the main shell. Every screen gets the same view model, so stage changes made through it come
 * back here as new state and run the matching Motion transition.
 */
package com.fenranix.app.ui.navigation

import androidx.compose.animation.AnimatedContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.fenranix.app.ui.screens.SplashScreen
import com.fenranix.app.ui.screens.auth.LoginScreen
import com.fenranix.app.ui.screens.auth.OnboardingFlow
import com.fenranix.app.ui.screens.auth.RegisterScreen
import com.fenranix.app.ui.shell.AppShell
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.AuthStage

/**
 * FenraNix 应用根：不用 androidx.navigation。
 *  - 启动页 → 认证 → 主体 各级都是 AnimatedContent 过渡；启动页为交叉淡入淡出，认证阶段淡入 + 轻微缩放。
 */
@Composable
fun AppRoot(viewModel: AppViewModel) {
    val state by viewModel.state.collectAsState()

    AnimatedContent(
        targetState = state.booted,
        transitionSpec = { Motion.bootTransform() },
        label = "boot",
    ) { booted ->
        if (!booted) {
            SplashScreen()
        } else {
            // Nested inside the booted branch, so a stage change before boot finishes plays no
            // auth transition; the first stage simply appears as part of the boot crossfade.
            AnimatedContent(
                targetState = state.authStage,
                transitionSpec = { Motion.authTransform() },
                label = "auth",
            ) { stage ->
                when (stage) {
                    AuthStage.LOGIN -> LoginScreen(viewModel)
                    AuthStage.REGISTER -> RegisterScreen(viewModel)
                    AuthStage.ONBOARDING -> OnboardingFlow(viewModel)
                    AuthStage.APP -> AppShell(viewModel)
                }
            }
        }
    }
}
