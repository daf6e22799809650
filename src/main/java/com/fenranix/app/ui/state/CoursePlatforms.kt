/*
 * Fetches course platforms at the given base as models; unlike the admin loaders, errors are not
 * caught.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.CoursePlatform
import com.fenranix.app.data.remote.toModel

suspend fun AppViewModel.coursePlatforms(base: String): List<CoursePlatform> = api.coursePlatforms(base).map { it.toModel() }
