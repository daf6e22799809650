/*
 * Suspends until the view model's local LLM has finished ensureLoaded for the given model file
 * path.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.ai.LocalLlm

// ② 加载本地模型
internal class LoadLocalModelTask(
    private val model: AppViewModel,
    private val path: String,
) {
    suspend operator fun invoke() {
        model.localLlm.ensureLoaded(path)
    }
}
