package com.fenranix.app.ui.state

/** 确保本地模型已加载,按需包含视觉能力。 */
internal fun AppViewModel.ensureLlmLoaded(path: String, needVision: Boolean) = localLlm.ensureLoaded(path, needVision)
