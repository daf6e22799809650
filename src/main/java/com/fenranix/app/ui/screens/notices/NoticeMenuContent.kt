/*
 * Fills a wall post's dropdown menu with two entries. Edit closes the menu and asks the view model
 * to push a wall-edit sub-screen for this post's id. Delete only closes the menu and raises
 * confirmDelete, leaving the actual deletion to whatever observes that flag.
 */
package com.fenranix.app.ui.screens.notices

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenranix.app.data.model.WallPost
import com.fenranix.app.ui.state.AppViewModel

/**
 * WallPostCard 下拉菜单 ColumnScope 内容：编辑（pushSub）+ 删除（设 confirmDelete）。
 */
class NoticeMenuContent(
    private val menuOpen: MutableState<Boolean>,
    private val viewModel: AppViewModel,
    private val post: WallPost,
    private val confirmDelete: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        DropdownMenuItem(
            text = { Text("编辑") },
            onClick = remember(menuOpen, viewModel, post) {
                {
                    menuOpen.value = false
                    viewModel.pushSub(type = "wall-edit", title = "编辑帖子", refId = post.id)
                }
            },
        )
        DropdownMenuItem(
            text = { Text("删除") },
            onClick = remember(menuOpen, confirmDelete) {
                { menuOpen.value = false; confirmDelete.value = true }
            },
        )
    }
}
