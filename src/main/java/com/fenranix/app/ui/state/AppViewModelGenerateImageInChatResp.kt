/*
 * Calls the API's image generation with the server base URL and the model name.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.AiModel

internal suspend fun AppViewModel.generateImageInChatResp(cfg: ServerConfig, model: AiModel, prompt: String) =
    api.generateImage(cfg.baseUrl, model.modelName, prompt)
