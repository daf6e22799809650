package com.fenranix.app.ui.state

import com.fenranix.app.data.model.Course

internal suspend fun AppViewModel.loadCourses(): List<Course> =
    localStore.courses()
