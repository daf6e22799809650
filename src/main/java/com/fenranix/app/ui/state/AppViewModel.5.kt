package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.fenranix.app.ai.AiConfigStore
import com.fenranix.app.data.local.ProfileStore
import com.fenranix.app.data.local.Session
import com.fenranix.app.data.local.SessionStore
import com.fenranix.app.data.model.MembershipTier
import com.fenranix.app.data.model.User
import com.fenranix.app.data.model.UserProfile
import com.fenranix.app.data.model.UserRole
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.LoginResponse
import com.fenranix.app.data.remote.toModel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(app: Application) : AndroidViewModel(app) {

    val state: StateFlow<AppState> = _state.asStateFlow()
    internal val api = FenranixApi()

    private val profileStore = ProfileStore(app)
    private val sessionStore = SessionStore(app)
    private val aiConfigStore = AiConfigStore(app)
    private suspend fun applyLogin(resp: LoginResponse, phone: String, fromOnboarding: Boolean = false) {
        val role = roleOf(resp.role)
        // An unrecognised tier string falls back to FREE instead of throwing.
        val tier = runCatching { MembershipTier.valueOf(resp.tier.uppercase()) }.getOrDefault(MembershipTier.FREE)
        val user = User(id = resp.userId, name = resp.name, phone = phone, role = role, schoolId = resp.schoolId, tier = tier)
        // A profile already stored for this user takes precedence over the fields in the login
        // response.
        val prof = profileStore.profile(resp.userId)
            ?: UserProfile(id = resp.userId, name = resp.name, schoolId = resp.schoolId, phone = phone, tier = tier, role = role)
        // Keeps the current school when the response's schoolId is not among the loaded schools.
        val school = _state.value.data.schools.firstOrNull { it.id == resp.schoolId } ?: _state.value.school
        sessionStore.save(Session(loggedIn = true, token = resp.token, userId = resp.userId, role = resp.role, schoolId = resp.schoolId))
        // The session is saved and the token set before any loads below, so those requests run
        // authenticated.
        api.setAuthToken(resp.token)
        profileStore.save(prof)
        _state.update {
            it.copy(
                stage = if (fromOnboarding) AuthStage.ONBOARDING else AuthStage.APP,
                user = user, school = school,
                page = launchPage(role),
                onboardingStep = if (fromOnboarding) 0 else it.onboardingStep,
                profile = prof
            )
        }
        if (fromOnboarding) {
            loadVerifyCaps()
            _state.update { it.copy(onboardingDone = true, userName = resp.name, verifyChannel = "email") }
        }
        // Stores are repointed to this user before tokensUsed is read, so the count belongs to the
        // new user.
        repointUserStores(resp.userId)
        _state.update { it.copy(ai = it.ai.copy(tokensUsed = aiConfigStore.tokensUsed(resp.userId))) }
        refreshAiUsage()
        loadData()
        loadConversationsInternal()
        // restore the profile from the backend, keeping the local avatar when the remote one is blank
        if (_state.value.serverConfig.enabled) {
            // A failed or unreachable profile request is swallowed here, so login still completes
            // with the locally stored profile.
            runCatching {
                val remote = api.getProfile(_state.value.serverConfig.baseUrl, resp.userId).toModel()
                if (remote.name.isNotBlank()) {
                    val merged = if (remote.avatarUri.isBlank()) remote.copy(avatarUri = prof.avatarUri) else remote
                    profileStore.save(merged)
                    _state.update { it.copy(profile = merged) }
                }
            }
        }
        // Runs last, once state and data are in place.
        consumePendingDeepLink()
    }

    private fun profileFromUser(u: User) = UserProfile(
        id = u.id, name = u.name, schoolId = u.schoolId, faculty = u.faculty,
        phone = u.phone, tier = u.tier, role = u.role, courses = u.courses
    )

    /**
     * Every non-student role lands on ADMIN; students use the defaultTab setting, or STREAM when
     * no page matches it.
     */
    private fun launchPage(role: UserRole): MainPage =
        if (role != UserRole.STUDENT) MainPage.ADMIN
        else MainPage.entries.find { it.id == _state.value.settings.defaultTab } ?: MainPage.STREAM
}
