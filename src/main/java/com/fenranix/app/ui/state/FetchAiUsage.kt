/*
 * Fetches the current AI usage from the server at the configured base URL and converts the
 * response into the app's AiUsage model.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.AiUsage
import com.fenranix.app.data.remote.toModel

/** 拉取当前 AI 用量快照。 */
internal class FetchAiUsage(
    private val model: AppViewModel,
    private val config: ServerConfig,
) {
    suspend operator fun invoke(): AiUsage = model.api.aiUsage(config.baseUrl).toModel()
}
