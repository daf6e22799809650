package com.fenranix.app.ui.state

import com.fenranix.app.data.reminder.ReminderPrefs

/** 切账号时把提醒设置读进 UI。 */
suspend fun loadReminderPrefs(model: AppViewModel): ReminderPrefs = model.reminderPrefsStore.get()
