package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenranix.app.ui.screens.files.FileBrowser
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.MainPage

/** 云盘里的一个文件夹：与「文件」页同样的列表，按「文件」页当前的列表 / 网格视图显示。 */
@Composable
fun FolderSub(viewModel: AppViewModel, folderId: String, onOpen: (String, String, String) -> Unit) {
    val state by viewModel.state.collectAsState()
    Box(Modifier.fillMaxSize().padding(start = 16.dp, end = 16.dp, top = 12.dp)) {
        FileBrowser(viewModel, folderId, state.views[MainPage.FILES] == "grid", onOpen)
    }
}
