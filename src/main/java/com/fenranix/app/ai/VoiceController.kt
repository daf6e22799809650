/*
 * Joins an observed listening flag to start and stop callbacks, so toggle starts dictation when
 * idle and stops it while listening.
 */
package com.fenranix.app.ai

import androidx.compose.runtime.State

/** 语音输入控制器：开始或停止一次听写。 */
class VoiceController(
    val available: Boolean,
    private val listeningState: State<Boolean>,
    private val onStart: () -> Unit,
    private val onStop: () -> Unit,
) {
    val listening: Boolean get() = listeningState.value
    fun toggle() = if (listening) onStop() else onStart()
    fun stop() = onStop()
}
