/*
 * Renders the school-config group title for a lazy list item, adding the current school's short
 * name only when the viewer is a super admin.
 */
package com.fenranix.app.ui.screens.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.fenranix.app.data.model.School

/**
 * 学校配置分组标题列表子项（超管附带当前学校简称）
 */
class AdminScreenGroupTitleItem(
    private val isSuper: Boolean,
    private val school: School
) {

    @Composable
    fun LazyItemScope.Content() {
        AdminGroupTitle(
            if (isSuper) "学校配置 · ${school.short}"
            else "学校配置"
        )
    }
}
