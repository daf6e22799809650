/*
 * Reads the list of available AI models from the view model's local store.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.AiModel

/** 从本地存储读取可用模型列表。 */
internal class LoadAiModels(private val model: AppViewModel) {
    suspend operator fun invoke(): List<AiModel> = model.localStore.aiModels()
}
