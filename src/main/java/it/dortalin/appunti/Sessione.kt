package it.dortalin.appunti

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

// ============================================================
// Sessione - chiave di cifratura protetta dall'Android Keystore
// ============================================================
object Sessione {
    // stato della sessione corrente
    var glochiavedati: ByteArray? = null
    /**
     * This stays empty until a session is loaded or set; cancellafnz resets it.
     */
    var glosale: ByteArray = ByteArray(0)
    var gloiterazioni: Int = 0
    var glomaxvalori: Int = 20
    var glosalvasensibili: Boolean = false
    var glototpattivo: Boolean = false
    var glolimiteextra: Int = 10
    var gloutente: String = ""
    var gloruolo: String = ""

    // preferenze e chiave nel portachiavi del dispositivo
    var glonomeprefs: String = "sessione"
    var glonomechiavetta: String = "nasosanappunti_chiave"
    /**
     * This prefix marks values in the "_fidati" preferences. It is stripped before Base64
     * decoding.
     */
    var glomarcatore: String = "KS1:"

    // ============================================================
    // connessofnz - se c'e una sessione attiva
    // ============================================================
    fun connessofnz(): Boolean {
        // Both the token and the decrypted key are needed; either one alone is not a session.
        return Rete.glotoken.isNotEmpty() && glochiavedati != null
    }

    // ============================================================
    // chiavettafnz - chiave AES del portachiavi, creata una volta per tutte
    // ============================================================
    fun chiavettafnz(): SecretKey {
        val portachiavi = KeyStore.getInstance("AndroidKeyStore")
        // The AndroidKeyStore must be loaded with null before any lookup.
        portachiavi.load(null)
        val esistente = portachiavi.getKey(glonomechiavetta, null)
        // The same alias is reused on every call. If that entry is lost, every stored packet
        // becomes unreadable.
        if (esistente != null) return esistente as SecretKey

        val creatore = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val specifiche = KeyGenParameterSpec.Builder(
            glonomechiavetta,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        creatore.init(specifiche)
        return creatore.generateKey()
    }

    // ============================================================
    // salvafnz - cifra la chiave (AES/GCM) e salva tutto
    // ============================================================
    fun salvafnz(contesto: Context) {
        // Without a session key nothing is written, and earlier preferences stay as they were.
        val chiave = glochiavedati ?: return
        // cifro la chiave con la chiave del dispositivo (la cifratura la fa il Keystore)
        val cifrario = Cipher.getInstance("AES/GCM/NoPadding")
        cifrario.init(Cipher.ENCRYPT_MODE, chiavettafnz())
        val iv = cifrario.iv // 12 byte
        val cifrato = cifrario.doFinal(chiave)
        // The packet is a 12-byte IV, then the ciphertext with its 16-byte tag. For example, a
        // 32-byte key gives 12 + 32 + 16 = 60 bytes.
        val pacchetto = iv + cifrato

        contesto.getSharedPreferences(glonomeprefs, Context.MODE_PRIVATE).edit()
            .putString("server", Rete.gloserver)
            .putString("token", Rete.glotoken)
            .putString("utente", gloutente)
            .putString("ruolo", gloruolo)
            .putString("sale", Base64.encodeToString(glosale, Base64.NO_WRAP))
            .putInt("iterazioni", gloiterazioni)
            .putInt("maxvalori", glomaxvalori)
            .putBoolean("salvasensibili", glosalvasensibili)
            .putBoolean("totpattivo", glototpattivo)
            .putInt("limiteextra", glolimiteextra)
            .putString("chiave", Base64.encodeToString(pacchetto, Base64.NO_WRAP))
            .apply()
    }

    // ============================================================
    // caricafnz - decifra e ripristina la sessione salvata
    // ============================================================
    fun caricafnz(contesto: Context) {
        val prefs = contesto.getSharedPreferences(glonomeprefs, Context.MODE_PRIVATE)
        // Server and user are restored even when no session can be loaded.
        Rete.gloserver = prefs.getString("server", Rete.gloserver) ?: Rete.gloserver
        gloutente = prefs.getString("utente", "") ?: ""
        // A session already in memory is not replaced by the stored one.
        if (glochiavedati != null && Rete.glotoken.isNotEmpty()) return

        val token = prefs.getString("token", "") ?: ""
        val salvato64 = prefs.getString("chiave", "") ?: ""
        if (token.isEmpty()) return
        if (salvato64.isEmpty()) return

        try {
            val pacchetto = Base64.decode(salvato64, Base64.NO_WRAP)
            val cifrario = Cipher.getInstance("AES/GCM/NoPadding")
            cifrario.init(
                Cipher.DECRYPT_MODE, chiavettafnz(),
                GCMParameterSpec(128, pacchetto.copyOfRange(0, 12))
            )
            // This throws if the packet was altered or the device key changed, and the catch then
            // clears the session. Fields are set only after decryption succeeds, so a failure
            // never leaves a half-loaded session.
            glochiavedati = cifrario.doFinal(pacchetto, 12, pacchetto.size - 12)
            Rete.glotoken = token
            gloruolo = prefs.getString("ruolo", "") ?: ""
            glosale = Base64.decode(prefs.getString("sale", "") ?: "", Base64.NO_WRAP)
            gloiterazioni = prefs.getInt("iterazioni", 0)
            // The defaults match the initial values of the fields.
            glomaxvalori = prefs.getInt("maxvalori", 20)
            glosalvasensibili = prefs.getBoolean("salvasensibili", false)
            glototpattivo = prefs.getBoolean("totpattivo", false)
            glolimiteextra = prefs.getInt("limiteextra", 10)
        } catch (e: Exception) {
            // se qualcosa non torna (es. cambio di chiave del dispositivo) riparto pulito
            cancellafnz(contesto)
        }
    }

    // ============================================================
    // chiavefidatofnz - chiave dedicata a server (normalizzato) e utente
    // normalizzo server e utente (spazi ai lati e maiuscole), cosi' varianti
    // dello stesso nome diventano una sola voce
    // ============================================================
    fun chiavefidatofnz(server: String, utente: String): String {
        val serverNorm = server.trim().lowercase()
        val utenteNorm = utente.trim().lowercase()
        return "$serverNorm|$utenteNorm"
    }

    // ============================================================
    // leggifidatofnz - gettone della sessione fidata, decifrato (o stringa vuota)
    // ============================================================
    fun leggifidatofnz(contesto: Context, server: String, utente: String): String =
        leggivalorefnz(contesto, chiavefidatofnz(server, utente))

    // ============================================================
    // salvafidatofnz - cifra e salva il gettone della sessione fidata per quel server e utente
    // ============================================================
    fun salvafidatofnz(contesto: Context, server: String, utente: String, token: String) =
        salvavalorefnz(contesto, chiavefidatofnz(server, utente), token)

    // ============================================================
    // leggipasswordfnz - password ricordata, decifrata (o stringa vuota)
    // La password ricordata si trova nelle preferenze separate (sessione_fidati):
    // stessa chiave AES del Keystore della sessione fidata.
    // La chiave e' il server e l'utente con un prefisso fisso, cosi' non si sovrappone al gettone
    // ============================================================
    fun leggipasswordfnz(contesto: Context, server: String, utente: String): String =
        leggivalorefnz(contesto, "psw|" + chiavefidatofnz(server, utente))

    /**
     * The "psw|" prefix keeps the password from overwriting the trusted token stored for the same
     * server and user.
     */
    fun salvapasswordfnz(contesto: Context, server: String, utente: String, password: String) =
        salvavalorefnz(contesto, "psw|" + chiavefidatofnz(server, utente), password)

    // lettura in chiaro di un campo preferenze cifrato col Keystore (chiave = argomento),
    // usata sia per i gettoni fidati sia per la password ricordata
    fun leggivalorefnz(contesto: Context, chiavevalore: String): String {
        try {
            val prefs = contesto.getSharedPreferences("${glonomeprefs}_fidati", Context.MODE_PRIVATE)
            val salvato = prefs.getString(chiavevalore, "") ?: ""
            // A value without the marker is decoded as-is; a missing key gives an empty string and
            // returns "".
            val dati = salvato.removePrefix(glomarcatore)
            if (dati.isEmpty()) return ""
            val pacchetto = Base64.decode(dati, Base64.NO_WRAP)
            val cifrario = Cipher.getInstance("AES/GCM/NoPadding")
            cifrario.init(
                Cipher.DECRYPT_MODE, chiavettafnz(),
                GCMParameterSpec(128, pacchetto.copyOfRange(0, 12))
            )
            val chiara = cifrario.doFinal(pacchetto, 12, pacchetto.size - 12)
            return String(chiara, Charsets.UTF_8)
        } catch (e: Exception) {
            // Any failure here looks the same as an absent value.
            return ""
        }
    }

    // scrittura cifrata di un campo preferenze; valore vuoto = campo cancellato
    fun salvavalorefnz(contesto: Context, chiavevalore: String, valore: String) {
        try {
            val prefs = contesto.getSharedPreferences("${glonomeprefs}_fidati", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            // An empty value removes the entry, so saving "" and then reading gives "".
            if (valore.isEmpty()) {
                // valore vuoto = cancella
                editor.remove(chiavevalore)
            } else {
                val cifrario = Cipher.getInstance("AES/GCM/NoPadding")
                cifrario.init(Cipher.ENCRYPT_MODE, chiavettafnz())
                val iv = cifrario.iv
                val cifrato = cifrario.doFinal(valore.toByteArray(Charsets.UTF_8))
                val pacchetto = iv + cifrato
                editor.putString(chiavevalore, glomarcatore + Base64.encodeToString(pacchetto, Base64.NO_WRAP))
            }
            editor.apply()
        } catch (e: Exception) {
            // valore non salvato
        }
    }

    // ============================================================
    // cancellafnz - disconnessione
    // ============================================================
    fun cancellafnz(contesto: Context) {
        // Only the main preferences are cleared. Trusted tokens and remembered passwords in
        // "_fidati" remain, and in memory the server, user and limits keep their values.
        contesto.getSharedPreferences(glonomeprefs, Context.MODE_PRIVATE).edit().clear().apply()
        Rete.glotoken = ""
        // With the key gone, connessofnz returns false even if a token is set again.
        glochiavedati = null
        gloruolo = ""
        glosale = ByteArray(0)
        gloiterazioni = 0
        Archivio.svuotafnz()
    }
}
