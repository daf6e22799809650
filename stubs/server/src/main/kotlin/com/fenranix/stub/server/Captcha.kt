package com.fenranix.stub.server

import com.fenranix.app.data.remote.CaptchaChallenge
import kotlin.math.abs
import kotlin.random.Random
import kotlinx.serialization.Serializable

/**
 * A captcha answer as the app sends it: CaptchaAnswer{kind,id,value}; the app's captcha dialog
 * also names the slider position sliderX and the hCaptcha token hcaptchaToken, so both are read too.
 */
@Serializable
class CaptchaReply(
    val kind: String = "",
    val id: String = "",
    val value: String = "",
    val sliderX: Float? = null,
    val hcaptchaToken: String? = null,
)

/** Issued challenges (char and slide) and the check of answers, including the hCaptcha stand-in's tokens. */
class Captchas {
    private class Open(val type: String, val target: Int, val text: String, val at: Long)

    private val open = LinkedHashMap<String, Open>()
    private val usedTokens = HashSet<String>()

    @Synchronized
    fun issue(type: String, siteKey: String): CaptchaChallenge {
        val now = System.currentTimeMillis()
        open.values.removeAll { now - it.at > TTL }
        val id = newId("cap")
        val t = if (type == "char") "char" else "slide"
        val text = if (t == "char") randomFrom(CHARS, 4) else ""
        val target = if (t == "slide") Random.nextInt(10, 91) else 0
        open[id] = Open(t, target, text, now)
        return CaptchaChallenge(id = id, type = t, target = target, text = text, hcaptchaSiteKey = siteKey)
    }

    /** Each challenge answers once, right or wrong; a slide answer without id takes the newest open slide. */
    @Synchronized
    fun check(a: CaptchaReply?, siteKey: String): Boolean {
        if (a == null) return false
        if (a.kind == "hcaptcha") return checkHCaptcha(a.hcaptchaToken ?: a.value, siteKey)
        val id = a.id.ifBlank { open.entries.lastOrNull { it.value.type == "slide" }?.key ?: return false }
        val ch = open.remove(id) ?: return false
        if (System.currentTimeMillis() - ch.at > TTL) return false
        return when (ch.type) {
            "char" -> a.kind == "char" && a.value.trim().equals(ch.text, ignoreCase = true)
            else -> a.kind in setOf("slide", "slider") &&
                (a.sliderX ?: a.value.toFloatOrNull())?.let { abs(it - ch.target) <= 5f } == true
        }
    }

    /** Token of the hCaptcha SDK stand-in: "stub-hcaptcha|siteKey|nonce|first 16 hex of sha256(siteKey|nonce)", once. */
    private fun checkHCaptcha(token: String, siteKey: String): Boolean {
        val p = token.split('|')
        if (siteKey.isBlank() || p.size != 4 || p[0] != "stub-hcaptcha" || p[1] != siteKey) return false
        if (sha256("${p[1]}|${p[2]}").take(16) != p[3]) return false
        return usedTokens.add(token)
    }

    private companion object {
        const val TTL = 5 * 60_000L
        const val CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
