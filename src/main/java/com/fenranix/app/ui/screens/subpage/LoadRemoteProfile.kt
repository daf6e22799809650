/*
 * Loads the profile for userId through the view model and stores the result, which may be null, in
 * the caller's Compose state.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.runtime.MutableState
import com.fenranix.app.data.model.UserProfile
import com.fenranix.app.ui.state.AppViewModel

internal suspend fun loadRemoteProfile(
    viewModel: AppViewModel,
    userId: String,
    remoteProfile: MutableState<UserProfile?>
) {
    val profile = viewModel.loadUserProfile(userId)
    remoteProfile.value = profile
}
