/*
 * Loads admin users from the API at the given base as models.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.AdminUser
import com.fenranix.app.data.remote.toModel

suspend fun AppViewModel.adminUsers(base: String): List<AdminUser> {
    // Any exception yields an empty list rather than a default set.
    return runCatching { api.adminUsers(base).map { it.toModel() } }.getOrDefault(emptyList())
}
