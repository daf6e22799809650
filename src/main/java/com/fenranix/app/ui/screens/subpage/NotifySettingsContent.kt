package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.fenranix.app.data.model.UserSettings
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.Brand

@Composable
internal fun ColumnScope.NotifySettingsContent(settings: UserSettings,
    viewModel: AppViewModel) {
  val classVal = settings.notifyClass
  ToggleRowBound(checked = classVal, onCheckedChange = { viewModel.setNotify("class", it) }, "book", Color(0xFF5B5BF0), "上课提醒", "课前提醒")
  val ddl = settings.notifyDdl
  ToggleRowBound(checked = ddl, onCheckedChange = { viewModel.setNotify("ddl", it) }, "flame", Brand.danger, "DDL 临近提醒")
  val todo = settings.notifyTodo
  // Only this last toggle passes isLast, and unlike the class row it passes a single line of text.
  ToggleRowBound(checked = todo, onCheckedChange = { viewModel.setNotify("todo", it) }, "check-circle", Brand.success, "待办提醒", isLast = true)
}
