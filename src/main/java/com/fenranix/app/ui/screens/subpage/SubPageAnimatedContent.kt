/*
 * Shows one subpage entry full-size: type "ai-chat" opens AIScreen directly, and any other type
 * gets a titled SubPage around SubPageBody; both back actions call popSub on the model.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.fenranix.app.ui.screens.ai.AIScreen
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.SubpageEntry

@Composable
internal fun AnimatedVisibilityScope.SubPageAnimatedContent(entry: SubpageEntry, model: AppViewModel) {
    Box(
        Modifier
            .fillMaxSize(),
    ) {
        if (entry.type == "ai-chat") {
            // Remembered per model, so recompositions pass the same lambda until the model
            // instance changes.
            val onBack = remember(model) { { model.popSub() } }
            AIScreen(model, onBack)
        } else {
            val onBack = remember(model) { { model.popSub() } }
            SubPage(entry.title, onBack) {
                SubPageBody(entry, model)
            }
        }
    }
}
