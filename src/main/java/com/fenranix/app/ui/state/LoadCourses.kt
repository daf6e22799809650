/*
 * Loads courses either from the api by base and uid, mapping each entry with toModel, or from
 * localStore via the parameterless overload.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.Course
import com.fenranix.app.data.remote.toModel

suspend fun AppViewModel.loadCourses(base: String, uid: String): List<Course> {
    return api.courses(base, uid).map { it.toModel() }
}

internal suspend fun AppViewModel.loadCourses(): List<Course> =
    localStore.courses()
