/*
 * Keeps one JSONObject encrypted with AES-GCM in an app file that is replaced atomically. On API
 * 23+ with KeyGenParameterSpec present, write uses the key ModernVaultKey returns for alias.
 * Otherwise it makes a fresh AES key per write, wraps it with the Keystore RSA key from legacyKey
 * and tags the file with key_mode. read checks that tag to choose the same path. With no file,
 * read returns a new object with a random installation_id, which is only saved when write is
 * called.
 */
package com.lanvanix.signage

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.util.AtomicFile
import android.util.Base64
import java.io.File
import java.math.BigInteger
import java.security.Key
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.util.GregorianCalendar
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal
import org.json.JSONObject

/**
 * Missing or unlinkable classes give false instead of throwing, so callers can combine it with the
 * SDK_INT check.
 */
fun classAvailable(name: String): Boolean = try { Class.forName(name); true } catch (_: ClassNotFoundException) { false } catch (_: LinkageError) { false }

class Vault(private val context: Context, filename: String = "binding.enc", private val alias: String = "sbsig.binding") {
    private val file = AtomicFile(File(context.filesDir, filename))
    private val random = SecureRandom()
    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    private fun encoded(value: ByteArray) = Base64.encodeToString(value, Base64.NO_WRAP)
    private fun decoded(value: String) = Base64.decode(value, Base64.NO_WRAP)

    // RSA key pair in the Android Keystore that wraps the AES key on devices without Keystore AES support.
    private fun legacyKey(encrypt: Boolean): Cipher {
        val rsaAlias = "$alias.rsa21"
        var keys = store()
        // The pair is generated once, and later calls reuse it.
        if (!keys.containsAlias(rsaAlias)) {
            val spec = KeyPairGeneratorSpec.Builder(context).setAlias(rsaAlias)
                .setSubject(X500Principal("CN=SBSIG Installation")).setSerialNumber(BigInteger.ONE)
                .setKeySize(2048).setStartDate(GregorianCalendar(2010, 0, 1).time)
                .setEndDate(GregorianCalendar(2100, 0, 1).time).build()
            KeyPairGenerator.getInstance("RSA", "AndroidKeyStore").apply { initialize(spec); generateKeyPair() }
            // The store is loaded again so the lookups below see the new entry.
            keys = store()
        }
        // On older platforms the cipher is requested from the AndroidOpenSSL provider by name;
        // otherwise the default provider is chosen.
        val legacyProvider = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !classAvailable("android.security.keystore.KeyGenParameterSpec")
        val cipher = if (legacyProvider) Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL") else Cipher.getInstance("RSA/ECB/PKCS1Padding")
        return cipher.apply {
            // Encryption needs only the certificate's public key, while decryption needs the
            // Keystore private key.
            val key: Key = if (encrypt) keys.getCertificate(rsaAlias).publicKey else keys.getKey(rsaAlias, null) as PrivateKey
            init(if (encrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, key)
        }
    }

    fun read(): JSONObject {
        if (!file.baseFile.exists()) return JSONObject().put("installation_id", UUID.randomUUID().toString())
        val wrapped = JSONObject(String(file.readFully(), Charsets.UTF_8))
        // A file without this tag is treated as encrypted with the ModernVaultKey key.
        val key: SecretKey = if (wrapped.optString("key_mode") == "rsa-aes21") {
            val raw = legacyKey(false).doFinal(decoded(wrapped.getString("wrapped_key")))
            try { SecretKeySpec(raw, "AES") } finally { raw.fill(0) }
        } else {
            // Without Keystore AES support this file cannot be opened, so read fails right away.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !classAvailable("android.security.keystore.KeyGenParameterSpec")) error("Credential format requires Android Keystore AES support")
            ModernVaultKey.get(alias)
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // The 128-bit tag length must match write, and doFinal throws if the iv or data was
            // changed.
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, decoded(wrapped.getString("iv"))))
        }
        return JSONObject(String(cipher.doFinal(decoded(wrapped.getString("data"))), Charsets.UTF_8))
    }

    fun write(value: JSONObject) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val wrapped = JSONObject()
        // This must stay the same test as in read, or files written here cannot be read back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && classAvailable("android.security.keystore.KeyGenParameterSpec")) {
            // No IV is passed here, so the cipher makes its own, which is read from cipher.iv
            // below.
            cipher.init(Cipher.ENCRYPT_MODE, ModernVaultKey.get(alias))
        } else {
            // Each write gets a new 32-byte (256-bit) key and a 12-byte GCM nonce.
            val raw = ByteArray(32).also(random::nextBytes)
            val iv = ByteArray(12).also(random::nextBytes)
            try {
                cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(raw, "AES"), GCMParameterSpec(128, iv))
                wrapped.put("key_mode", "rsa-aes21")
                // RSA-2048 with PKCS1 padding can take up to 256 − 11 = 245 bytes, so the 32-byte
                // key fits.
                wrapped.put("wrapped_key", encoded(legacyKey(true).doFinal(raw)))
            } finally {
                raw.fill(0)
            }
        }
        wrapped.put("iv", encoded(cipher.iv)).put("data", encoded(cipher.doFinal(value.toString().toByteArray(Charsets.UTF_8))))
        // The old file stays in place until finishWrite, and failWrite discards the partial write
        // before the error is rethrown.
        val out = file.startWrite()
        try {
            out.write(wrapped.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(out)
        } catch (throwable: Exception) { file.failWrite(out); throw throwable }
    }
}
