package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.remote.CreateActivationCodeRequest
import com.fenranix.app.data.remote.FenranixApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 全局 ViewModel。
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    val state: StateFlow<AppState> = _state.asStateFlow()

    val api = FenranixApi()

    /** 生成激活码。 */
    fun createActivationCodes(tier: String, months: Int, count: Int, note: String): Job = viewModelScope.launch {
        // The config is read once here, so a server change made while the request is in flight is
        // not seen by this call.
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) { showToast("请先连接服务器", "alert-circle"); return@launch }
        runCatching {
            api.createActivationCodes(cfg.baseUrl, CreateActivationCodeRequest(tier, months, count, note))
        }.onSuccess { codes ->
            _state.update { s ->
                s.copy(data = s.data.copy(activationCodes = s.data.activationCodes + codes))
            }
            showToast("已生成 ${codes.size} 张激活码", "check")
        }.onFailure { e ->
            showToast("生成失败：${e.message}", "alert-circle")
        }
    }

    /** 删除服务器上的激活码。 */
    fun deleteActivationCode(id: String): Job = viewModelScope.launch {
        val cfg = _state.value.serverConfig
        // Unlike create and import, this returns with no toast when the server is not connected.
        if (!cfg.enabled) return@launch
        runCatching { api.deleteActivationCode(cfg.baseUrl, id) }
            .onSuccess {
                // The local list changes only after the server call succeeds; on failure it is
                // left as it was.
                _state.update { s ->
                    s.copy(data = s.data.copy(
                        activationCodes = s.data.activationCodes.filter { it.id != id }
                    ))
                }
            }
            .onFailure { e -> showToast("删除失败：${e.message}", "alert-circle") }
    }

    /** CSV 批量导入激活码。 */
    fun importActivationCodesCsv(csv: String): Job = viewModelScope.launch {
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) { showToast("请先连接服务器", "alert-circle"); return@launch }
        runCatching { api.importActivationCodes(cfg.baseUrl, csv) }
            .onSuccess { codes ->
                _state.update { s -> s.copy(data = s.data.copy(activationCodes = s.data.activationCodes + codes)) }
                showToast("已导入 ${codes.size} 张", "check")
            }
            .onFailure { e -> showToast("导入失败：${e.message}", "alert-circle") }
    }

    /** 进入注册流程。 */
    fun startRegister() {
        _state.update { it.copy(authStage = AuthStage.REGISTER) }
    }

    /** 注册完成，进入入驻引导。 */
    fun finishRegister() {
        // Re-entering onboarding always restarts at step 0.
        _state.update { it.copy(authStage = AuthStage.ONBOARDING, onboardingStep = 0) }
        loadVerifyCaps()
    }

    // ————— 入驻引导 —————

    /** 完成入驻引导：将表单填写的资料写入 Profile，然后进入主界面 */
    fun completeOnboarding() {
        val s = _state.value
        // Without a user, nothing is saved and the stage stays as it is.
        val user = s.user ?: return
        // A blank field keeps the old value, e.g. an ID number of "  " leaves idCardNo unchanged.
        // Only the ID number is trimmed. The two verification flags and schoolMethod are always
        // overwritten.
        updateProfile { p ->
            p.copy(
                name = s.onboardingRealName.ifBlank { p.name },
                idCardNo = s.onboardingIdNo.trim().ifBlank { p.idCardNo },
                studentNo = s.onboardingStudentNo.ifBlank { p.studentNo },
                college = s.onboardingCollege.ifBlank { p.college },
                major = s.onboardingMajor.ifBlank { p.major },
                campus = s.onboardingCampus.ifBlank { p.campus },
                gender = s.onboardingGender.ifBlank { p.gender },
                birthDate = s.onboardingBirthDate.ifBlank { p.birthDate },
                nativePlace = s.onboardingNativePlace.ifBlank { p.nativePlace },
                schoolId = s.school.id,
                realnameVerified = s.onboardingRealnameVerified,
                xuexinVerified = s.onboardingXuexinDone,
                schoolMethod = s.onboardingSchoolMethod
            )
        }
        _state.update { st ->
            st.copy(authStage = AuthStage.APP, page = launchPage(user.role))
        }
        // Runs only after authStage is APP and the page is set.
        consumePendingDeepLink()
    }

}
