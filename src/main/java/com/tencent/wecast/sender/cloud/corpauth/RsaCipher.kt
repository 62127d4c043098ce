package com.tencent.wecast.sender.cloud.corpauth

import android.util.Base64
import com.tencent.wecast.utils.LogUtil
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * RSA/ECB/PKCS1Padding encryption with a PEM public key. PKCS#1 padding takes 11 bytes of each
 * block, so a 1024-bit key holds 117 bytes of text per block. The choose-corp ticket (timestamp,
 * version, user id, corp token, url token) is longer than that, so the text is encrypted block by
 * block and the blocks are concatenated.
 */
object RsaCipher {
    private const val TAG = "RsaCipher"
    private const val PADDING_BYTES = 11

    /** Returns the encrypted UTF-8 bytes of text, or null when the key or encryption fails. */
    fun encrypt(publicKeyPem: String, text: String): ByteArray? {
        return try {
            val der = Base64.decode(
                publicKeyPem.replace(Regex("-----[A-Z ]+-----"), "").replace(Regex("\\s"), ""),
                Base64.DEFAULT
            )
            val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der)) as RSAPublicKey
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val blockSize = (key.modulus.bitLength() + 7) / 8 - PADDING_BYTES
            val data = text.toByteArray(Charsets.UTF_8)
            val out = ByteArrayOutputStream()
            var offset = 0
            do {
                val length = minOf(blockSize, data.size - offset)
                out.write(cipher.doFinal(data, offset, length))
                offset += length
            } while (offset < data.size)
            out.toByteArray()
        } catch (e: Exception) {
            LogUtil.withTag(TAG).error(e, "encrypt failed")
            null
        }
    }
}
