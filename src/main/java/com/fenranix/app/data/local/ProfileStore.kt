/*
 * Saves and loads one UserProfile per user id as a JSON string in the shared "profile" Preferences
 * DataStore. save() turns the model into ProfileDto, stores the enums by name and writes under a
 * key built from the id. profile() reads the current snapshot, decodes it and converts it back.
 * Bad or missing data becomes null or a default.
 */
package com.fenranix.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.fenranix.app.data.model.MembershipTier
import com.fenranix.app.data.model.UserProfile
import com.fenranix.app.data.model.UserRole
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 个人偏好的本地 DataStore Preferences 存储。
 */
internal val Context.profileDataStore: DataStore<Preferences> by preferencesDataStore(name = "profile")

/** 个人信息的本地持久化（按用户分区存 Preferences DataStore，JSON）。 */
class ProfileStore(private val context: Context) {
    // Every field has a default, so JSON lacking a field still decodes. tier and role are stored
    // as enum name strings.
    @Serializable
    private data class ProfileDto(
        val id: String = "",
        val name: String = "",
        val gender: String = "",
        val birthDate: String = "",
        val idCardNo: String = "",
        val nativePlace: String = "",
        val schoolId: String = "yunlu",
        val campus: String = "",
        val studentNo: String = "",
        val college: String = "",
        val major: String = "",
        val enrollmentYears: Int = 0,
        val phone: String = "",
        val email: String = "",
        val wechat: String = "",
        val qq: String = "",
        val alipay: String = "",
        val accountRole: String = "",
        val status: String = "active",
        val tier: String = "FREE",
        val role: String = "STUDENT",
        val courses: List<String> = emptyList(),
        val avatarUri: String = "",
    ) {
        /**
         * An unrecognised tier or role name falls back to FREE or STUDENT instead of failing the
         * whole decode.
         */
        fun toModel(): UserProfile = UserProfile(
            id = id, name = name, gender = gender, birthDate = birthDate, idCardNo = idCardNo,
            nativePlace = nativePlace, schoolId = schoolId, campus = campus,
            studentNo = studentNo, college = college, major = major,
            enrollmentYears = enrollmentYears, phone = phone, email = email,
            wechat = wechat, qq = qq, alipay = alipay, accountRole = accountRole,
            status = status,
            tier = runCatching { MembershipTier.valueOf(tier) }.getOrDefault(MembershipTier.FREE),
            role = runCatching { UserRole.valueOf(role) }.getOrDefault(UserRole.STUDENT),
            courses = courses, avatarUri = avatarUri,
        )

        companion object {
            // Arguments are positional and must follow the constructor order. Since most are
            // Strings, a misordered one still compiles and silently swaps fields.
            fun from(m: UserProfile) = ProfileDto(
                m.id, m.name, m.gender, m.birthDate, m.idCardNo, m.nativePlace,
                m.schoolId, m.campus, m.studentNo, m.college, m.major,
                m.enrollmentYears, m.phone, m.email, m.wechat, m.qq, m.alipay,
                m.accountRole, m.status, m.tier.name, m.role.name, m.courses, m.avatarUri,
            )
        }
    }

    // ignoreUnknownKeys lets stored JSON with fields ProfileDto no longer has still decode.
    // encodeDefaults writes every field.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    // One key per user, e.g. id "u1" maps to "profile_json_u1".
    private fun keyOf(userId: String) = stringPreferencesKey("profile_json_$userId")

    suspend fun profile(userId: String): UserProfile? {
        if (userId.isBlank()) return null
        // first() takes a single snapshot instead of observing. A missing key or undecodable JSON
        // both return null.
        return context.profileDataStore.data
            .first()[keyOf(userId)]
            ?.let { runCatching { json.decodeFromString<ProfileDto>(it).toModel() }.getOrNull() }
    }

    suspend fun save(profile: UserProfile) {
        // A blank id is skipped, matching profile(), which returns null for one.
        if (profile.id.isBlank()) return
        context.profileDataStore.edit {
            it[keyOf(profile.id)] = json.encodeToString(ProfileDto.from(profile))
        }
    }
}
