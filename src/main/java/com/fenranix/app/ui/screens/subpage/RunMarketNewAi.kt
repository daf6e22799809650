package com.fenranix.app.ui.screens.subpage

import androidx.compose.runtime.MutableState
import com.fenranix.app.ui.state.AppViewModel

/** Consume the AI stream into [desc], record any failure in [aiError], then clear [aiBusy]. */
internal suspend fun runMarketNewAi(
    model: AppViewModel,
    prompt: String,
    desc: MutableState<String>,
    aiError: MutableState<String>,
    aiBusy: MutableState<Boolean>,
) {
    // Any throwable stops collection; chunks already appended stay in desc.
    runCatching { model.runAiTask(prompt).collect(MarketNewSubDescCollector(desc)) }
        .onFailure { aiError.value = it.message ?: "AI 生成失败" }
    // Runs after success or failure, so the busy flag is always cleared.
    aiBusy.value = false
}
