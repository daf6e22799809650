/*
 * Fetches online courses for base, converting each api entry via toModel, without catching errors.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.OnlineCourse
import com.fenranix.app.data.remote.toModel

suspend fun AppViewModel.loadOnlineCourses(base: String): List<OnlineCourse> =
    api.onlineCourses(base).map { it.toModel() }
