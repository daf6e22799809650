/*
 * Pairs an AI task's title and prompt with its kind, which defaults to display-only.
 */
package com.fenranix.app.data.model

data class AiTaskSpec(
    val title: String,
    val prompt: String,
    val kind: AiTaskKind = AiTaskKind.Display,
    val applyLabel: String = "应用到内容",
)
