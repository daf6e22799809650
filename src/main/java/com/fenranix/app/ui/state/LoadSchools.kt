package com.fenranix.app.ui.state

import com.fenranix.app.data.model.School
import com.fenranix.app.data.remote.toModel

/** 加载学校列表。 */
internal suspend fun AppViewModel.loadSchools(base: String): List<School> =
    api.schools(base).map { it.toModel() }
