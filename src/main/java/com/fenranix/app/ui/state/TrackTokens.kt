/*
 * Wraps a string flow so that when collection ends, whether normally, by error or by cancellation,
 * token usage for the prompt plus the collected text is recorded and AI usage is refreshed.
 */
package com.fenranix.app.ui.state

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 流结束（包括异常时）回写 token 用量并刷新 AI 用量。 */
internal class TrackTokens(
    private val upstream: Flow<String>,
    private val model: AppViewModel,
    private val prompt: String,
) {
    suspend operator fun invoke(collector: FlowCollector<String>) {
        val built = StringBuilder()
        // The collector gets the builder along with the downstream, so the builder holds whatever
        // text was gathered before the flow stopped.
        try {
            upstream.collect(
                TrackTokensCollector(
                    sb = built,
                    downstream = collector,
                ),
            )
        } finally {
            // Runs in finally, so a stream cut short is still counted for the text gathered so
            // far.
            model.addTokensAsync(model.countTokens(prompt) + model.countTokens(built.toString()))
            model.refreshAiUsage()
        }
    }
}
