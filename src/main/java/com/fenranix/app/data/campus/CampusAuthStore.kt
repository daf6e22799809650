/*
 * Keeps one CAS username, password and session cookie per user in the campus_auth preferences
 * DataStore, with each value passed through CryptoBox.encrypt before writing and CryptoBox.decrypt
 * after reading. Keys get the userId as a suffix, so users' entries stay separate. Each read takes
 * the first snapshot of the data flow, and a missing key passes an empty string to decrypt.
 */
package com.fenranix.app.data.campus

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

/**
 * 通用 CAS 统一身份认证凭据仓库，存于专属 `campus_auth` DataStore：
 *  - **`cas_username_enc_<userId>` / `cas_password_enc_<userId>`**：用户名 / 密码，均经
 *    [CryptoBox][com.fenranix.app.data.campus.CryptoBox] 加密。
 *  - **`cas_cookie_enc_<userId>`**：本系统会话 Cookie，同样加密持久化。
 *
 * key 均按 userId 隔离；读取时按需解密。
 */
class CampusAuthStore(private val context: Context) {
    /**
     * CryptoBox is initialised in the constructor, so it is set up before any read or write
     * through this instance.
     */
    init { CryptoBox.init(context) }

    private fun userKey(userId: String) = stringPreferencesKey("cas_username_enc_$userId")
    
    private fun passKey(userId: String) = stringPreferencesKey("cas_password_enc_$userId")
    
    /**
     * Internal rather than private, so other code in the module can address the cookie entry
     * directly.
     */
    internal fun cookieKey(userId: String) = stringPreferencesKey("cas_cookie_enc_$userId")

    /** 解密后的用户名（未配置返空串）。 */
    suspend fun username(userId: String): String =
        CryptoBox.decrypt(context.campusAuthDataStore.data.first()[userKey(userId)] ?: "")

    /** 解密后的密码（未配置返空串）。 */
    suspend fun password(userId: String): String =
        CryptoBox.decrypt(context.campusAuthDataStore.data.first()[passKey(userId)] ?: "")

    /** 解密后的本系统会话 Cookie（无则空串）。 */
    suspend fun cookie(userId: String): String =
        CryptoBox.decrypt(context.campusAuthDataStore.data.first()[cookieKey(userId)] ?: "")

    /** 用户名、密码均已配置。 */
    suspend fun hasCredentials(userId: String): Boolean =
        username(userId).isNotBlank() && password(userId).isNotBlank()

    /** 写入 / 覆盖用户名、密码（经 [CryptoBox] 加密持久化）。 */
    suspend fun setCredentials(userId: String, user: String, pass: String) {
        // A blank userId returns without writing, so nothing is stored under the bare key prefix.
        if (userId.isBlank()) return
        // Both values are set inside one edit block, so they are committed together.
        context.campusAuthDataStore.edit {
            it[userKey(userId)] = CryptoBox.encrypt(user)
            it[passKey(userId)] = CryptoBox.encrypt(pass)
        }
    }

    /** 写入本系统会话 Cookie（传空串即清）。 */
    suspend fun setCookie(userId: String, cookie: String) {
        if (userId.isBlank()) return
        context.campusAuthDataStore.edit {
            // A blank cookie removes the entry instead of storing an encrypted blank, so cookie()
            // then reads a missing key.
            if (cookie.isBlank()) it.remove(cookieKey(userId)) else it[cookieKey(userId)] = CryptoBox.encrypt(cookie)
        }
    }

    /** 清除全部：用户名 / 密码 / 会话 Cookie。 */
    suspend fun clear(userId: String) {
        // One edit removes all three entries together, and removing an absent key is harmless.
        context.campusAuthDataStore.edit { it.remove(userKey(userId)); it.remove(passKey(userId)); it.remove(cookieKey(userId)) }
    }
}
