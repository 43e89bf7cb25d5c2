// STAND-IN for the device's Android Keystore, which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" with the KeyStore and the AES KeyGenerator that Sessione.chiavettafnz uses.
// Keys live in memory under their alias for as long as the process. ApplicazioneDispositivo,
// named in src/test/resources/robolectric.properties, registers it before the app runs.
package it.dortalin.appunti

import android.app.Application
import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class ApplicazioneDispositivo : Application() {
    override fun onCreate() {
        super.onCreate()
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(PortachiaviAndroid())
    }
}

class PortachiaviAndroid : Provider("AndroidKeyStore", "1.0", "Portachiavi del dispositivo (sostituto)") {
    init {
        put("KeyStore.AndroidKeyStore", Magazzino::class.java.name)
        put("KeyGenerator.AES", Generatore::class.java.name)
    }

    companion object { val glochiavi: MutableMap<String, SecretKey> = Collections.synchronizedMap(HashMap()) }

    class Magazzino : KeyStoreSpi() {
        override fun engineLoad(flusso: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = glochiavi[alias]
        override fun engineContainsAlias(alias: String) = glochiavi.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = glochiavi.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { glochiavi.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(glochiavi.keys.toList())
        override fun engineSize() = glochiavi.size
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * This stub gives no creation date, unlike the Android Keystore, which reports when the
         * entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, chiave: Key, password: CharArray?, catena: Array<out Certificate>?) { glochiavi[alias] = chiave as SecretKey }
        override fun engineSetKeyEntry(alias: String, chiave: ByteArray, catena: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, certificato: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(certificato: Certificate): String? = null
        override fun engineStore(flusso: OutputStream?, password: CharArray?) {}
    }

    class Generatore : KeyGeneratorSpi() {
        var gloalias = ""
        override fun engineInit(casuale: SecureRandom?) = throw UnsupportedOperationException("serve un KeyGenParameterSpec")
        override fun engineInit(dimensione: Int, casuale: SecureRandom?) = throw UnsupportedOperationException("serve un KeyGenParameterSpec")
        override fun engineInit(specifiche: AlgorithmParameterSpec?, casuale: SecureRandom?) {
            // Only the alias is read from the spec. The Android Keystore also enforces the
            // purposes and block modes it declares whenever the key is used.
            gloalias = (specifiche as KeyGenParameterSpec).keystoreAlias
        }
        override fun engineGenerateKey(): SecretKey {
            val creatore = KeyGenerator.getInstance("AES", "SunJCE")
            // The size is fixed at 256 bits whatever the spec asks for. The key is a plain SunJCE
            // key whose bytes can be read, whereas Android Keystore keys do not expose their
            // material.
            creatore.init(256)
            return creatore.generateKey().also { glochiavi[gloalias] = it }
        }
    }
}
