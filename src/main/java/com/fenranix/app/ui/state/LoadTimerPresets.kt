package com.fenranix.app.ui.state

/** 切账号时把该账号的专注预设读到 UI。 */
suspend fun loadTimerPresets(model: AppViewModel): List<Int> = model.focusPrefsStore.presets()
