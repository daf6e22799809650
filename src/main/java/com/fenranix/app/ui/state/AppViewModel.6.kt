package com.fenranix.app.ui.state

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.local.ProfileStore
import com.fenranix.app.data.model.MembershipTier
import com.fenranix.app.data.model.UserProfile
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.toDto
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val state: StateFlow<AppState> = _state.asStateFlow()
    private val api = FenranixApi()
    private val profileStore: ProfileStore

    /**
     * 更新本地资料并同步到当前用户，随后落库；已连接服务器时尽力上传。
     */
    fun updateProfile(transform: (UserProfile) -> UserProfile) {
        // The transform runs once on the current snapshot. The user copy is skipped when there is
        // no user, but the profile is still replaced.
        val next = transform(_state.value.profile)
        _state.update { current ->
            current.copy(
                user = current.user?.copy(
                    name = next.name,
                    phone = next.phone,
                    schoolId = next.schoolId,
                    tier = next.tier,
                    college = next.college,
                ),
                profile = next,
            )
        }
        viewModelScope.launch {
            profileStore.save(next)
            val config = _state.value.serverConfig
            if (config.enabled) {
                // 上传失败时忽略，本地数据已保存
                runCatching { api.putProfile(config.baseUrl, next.toDto()) }
            }
        }
    }

    fun setAvatar(uri: String) {
        updateProfile { it.copy(avatar = uri) }
    }

    /**
     * 选择头像：复制到应用私有目录以获得稳定路径，再落库并同步。
     * 复制是 IO 操作，放在 IO dispatcher 中。
     */
    fun importAvatar(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            val stored = runCatching {
                val app = getApplication<Application>()
                val dir = File(app.filesDir, "avatar").apply { mkdirs() }
                // The timestamp gives each import its own file name, so the stored avatar path
                // changes every time.
                val target = File(dir, "me_${System.currentTimeMillis()}.jpg")
                app.contentResolver.openInputStream(uri)?.use { input ->
                    target.outputStream().use { output -> input.copyTo(output) }
                }
                target.absolutePath
            }.getOrNull() ?: return@launch
            withContext(Dispatchers.Main) {
                setAvatar("file://$stored")
            }
        }
    }

    /**
     * 兑换礼品卡激活码
     */
    suspend fun redeemCode(code: String): GiftCardResult {
        val config = _state.value.serverConfig
        if (!config.enabled) return GiftCardResult(false, "请先连接服务器")

        return try {
            val record = api.redeemCode(config.baseUrl, code.trim())
            // A non-blank server error ends the redeem before the profile is touched.
            if (record.error.isNotBlank()) {
                return GiftCardResult(false, record.error)
            }
            // 更新本地会员权益
            val tier = MembershipTier.entries.find { it.name.lowercase() == record.tier } ?: MembershipTier.FREE
            updateProfile {
                val mergedExpiries = it.tierExpiries.toMutableMap().also { map -> map[record.tier] = record.expiryMs }
                val now = System.currentTimeMillis()
                // An expiry of 0 counts as never expiring, and a tier with no entry is inactive.
                // Example: with now=1000, {"plus": 500} is inactive, while {"pro": 0} stays
                // active.
                fun active(key: String) = mergedExpiries[key]?.let { v -> v == 0L || v > now } == true
                it.copy(
                    tier = when {
                        active("pro") -> MembershipTier.PRO
                        active("plus") -> MembershipTier.PLUS
                        else -> tier
                    },
                    tierExpiries = mergedExpiries,
                    // 兼容旧字段：记录本次兑换的到期时间
                    tierExpiresAt = record.expiryMs,
                )
            }
            // An expiry of 0 shows no date in the message.
            val expiryText = if (record.expiryMs > 0) {
                "，有效期至 ${SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(record.expiryMs))}"
            } else ""
            showToast("已开通 ${tier.displayName}$expiryText", "crown")
            GiftCardResult(true, "已开通 ${tier.displayName}$expiryText")
        } catch (e: Exception) {
            GiftCardResult(false, e.message ?: "兑换失败")
        }
    }

    /**
     * 拉取全部激活码（管理员视角），并写入状态数据。
     */
    fun loadActivationCodes(): Job = viewModelScope.launch {
        val config = _state.value.serverConfig
        // With the server disabled, the codes already in state are left unchanged.
        if (!config.enabled) return@launch
        runCatching { api.adminActivationCodes(config.baseUrl) }
            .onSuccess { codes ->
                _state.update {
                    it.copy(data = it.data.copy(activationCodes = codes))
                }
            }
            .onFailure { throwable ->
                showToast("无法加载激活码：${throwable.message}", "alert-circle")
            }
    }
}
