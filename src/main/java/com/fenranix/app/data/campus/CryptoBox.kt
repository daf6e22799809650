/*
 * Encrypts and decrypts campus credentials with a single AES-256-GCM key stored in the no-backup
 * files directory. init must run before either call; it reads the key file, or generates a new key
 * and writes it there. encrypt puts a fresh 12-byte IV in front of the ciphertext and tag, and
 * decrypt splits the two apart again at IV_LEN.
 */
package com.fenranix.app.data.campus

import android.content.Context
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 校园凭据的本地加解密（AES-256-GCM）。密钥首次使用时随机生成，存于应用私有的免备份目录；
 * 密文为 Base64（12 字节 IV + 密文与校验）。
 */
object CryptoBox {
    private const val KEY_FILE = "crypto_box.key"
    private const val IV_LEN = 12

    /**
     * Volatile, so a key set by init on one thread is visible to callers on other threads.
     */
    @Volatile private var key: SecretKey? = null

    /** 载入本机密钥，没有则生成并保存；加解密前须先调用。 */
    @Synchronized
    fun init(context: Context) {
        if (key != null) return
        val f = File(context.applicationContext.noBackupFilesDir, KEY_FILE)
        key = if (f.exists()) SecretKeySpec(f.readBytes(), "AES")
        else KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also { f.writeBytes(it.encoded) }
    }

    fun encrypt(plain: String): String {
        // A new random IV is made on every call, because GCM must not reuse an IV under the same
        // key.
        val iv = ByteArray(IV_LEN).also { SecureRandom().nextBytes(it) }
        val c = cipher(Cipher.ENCRYPT_MODE, iv)
        return Base64.getEncoder().encodeToString(iv + c.doFinal(plain.toByteArray(Charsets.UTF_8)))
    }

    /** 空串（未配置）返空串；解不开的密文（如密钥已丢）同样按未配置处理。 */
    fun decrypt(enc: String): String {
        if (enc.isEmpty()) return ""
        return runCatching {
            val raw = Base64.getDecoder().decode(enc)
            // The first 12 bytes are the IV, and the rest is the ciphertext followed by the
            // 128-bit tag. Bad Base64, short input, a tag mismatch or a missing key all end up as
            // "".
            String(cipher(Cipher.DECRYPT_MODE, raw.copyOf(IV_LEN)).doFinal(raw, IV_LEN, raw.size - IV_LEN), Charsets.UTF_8)
        }.getOrDefault("")
    }

    private fun cipher(mode: Int, iv: ByteArray): Cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, checkNotNull(key) { "CryptoBox.init 未调用" }, GCMParameterSpec(128, iv))
    }
}
