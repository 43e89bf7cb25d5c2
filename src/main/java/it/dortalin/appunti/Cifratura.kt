package it.dortalin.appunti

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

// Cifratura lato app: dalla password (PBKDF2-SHA256, 64 byte) nascono due
// meta': la prima cifra la chiave dati (kek), la seconda e' il valore di
// autenticazione mandato al server. Dati e chiave dati viaggiano in AES-GCM,
// impacchettati come Sessione: IV di 12 byte + cifrato col tag, in Base64.
object Cifratura {
    var glocasuale = SecureRandom()

    fun derivafnz(password: String, sale: ByteArray, iterazioni: Int): ByteArray {
        val specifiche = PBEKeySpec(password.toCharArray(), sale, iterazioni, 512)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(specifiche).encoded
    }

    fun kekfnz(derivata: ByteArray): ByteArray = derivata.copyOfRange(0, 32)

    fun authfnz(derivata: ByteArray): String =
        Base64.encodeToString(derivata.copyOfRange(32, 64), Base64.NO_WRAP)

    fun cifrafnz(chiave: ByteArray, dati: ByteArray): String {
        val iv = casualifnz(12)
        val cifrario = Cipher.getInstance("AES/GCM/NoPadding")
        cifrario.init(Cipher.ENCRYPT_MODE, SecretKeySpec(chiave, "AES"), GCMParameterSpec(128, iv))
        return Base64.encodeToString(iv + cifrario.doFinal(dati), Base64.NO_WRAP)
    }

    fun decifrafnz(chiave: ByteArray, testo: String): ByteArray {
        val pacchetto = Base64.decode(testo, Base64.NO_WRAP)
        val cifrario = Cipher.getInstance("AES/GCM/NoPadding")
        cifrario.init(Cipher.DECRYPT_MODE, SecretKeySpec(chiave, "AES"), GCMParameterSpec(128, pacchetto.copyOfRange(0, 12)))
        return cifrario.doFinal(pacchetto, 12, pacchetto.size - 12)
    }

    fun casualifnz(n: Int): ByteArray = ByteArray(n).also { glocasuale.nextBytes(it) }

    // 32 cifre esadecimali minuscole, come vuole ProviderImmagini
    fun nuovoidfnz(): String = casualifnz(16).joinToString("") { "%02x".format(it) }
}
