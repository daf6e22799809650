/*
 * Exposes one audio source to the UI as an availability flag, a Compose-observed recording state
 * and start/stop callbacks.
 */
package com.fenranix.app.ai

import androidx.compose.runtime.State

/**
 * 课堂收音来源的统一封装：是否可用、是否正在收音，以及开始/停止回调。
 */
class AudioCaptureController(
    /** 该来源当前是否可用。 */
    val available: Boolean,
    private val recordingState: State<Boolean>,
    private val onStart: () -> Unit,
    private val onStop: () -> Unit,
) {
    /** 是否正在收音（Compose 可观察）。 */
    val recording: Boolean get() = recordingState.value

    /**
     * toggle branches on that observed state.
     */
    fun toggle() { if (recording) onStop() else onStart() }
    fun start() = onStart()
    fun stop() = onStop()
}
