/*
 * Handles content shared from other apps. After checking for a stored session, it reads the shared
 * text, stream Uri and MIME type from the intent. It hands them to elaborafnz on a background
 * thread, because that step reads the stream, may recompress and calls the server. The result
 * string comes back to the UI thread as a toast and the activity finishes; an expired-session
 * result also clears the saved session.
 */
package it.dortalin.appunti

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.widget.Toast
import java.io.ByteArrayOutputStream

// Riceve i contenuti condivisi da altre app: legge il testo o l'immagine
// condivisi, li cifra e li invia direttamente al server.
class AttivitaCondividi : Activity() {
    var glolimitetesto = Archivio.glolimitetesto
    /**
     * Byte limit on the raw image before Base64 encoding, which makes the data sent about a third
     * larger.
     */
    var glolimiteimmagine = 3_000_000
    var glomimeammessi = listOf("image/png","image/jpeg","image/gif","image/webp")

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        Sessione.caricafnz(this)
        if (!Sessione.connessofnz()) {
            Toast.makeText(this, "Accedi prima a Taccuino.", Toast.LENGTH_LONG).show()
            startActivity(Intent(this, AttivitaPrincipale::class.java))
            finish()
            return
        }
        val testoCond = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
        val uriCond = uridaintentfnz(intent)
        val tipoMime = intent.type ?: ""
        Thread {
            val errore = elaborafnz(tipoMime, testoCond, uriCond)
            runOnUiThread {
                val msg = when {
                    errore == "" -> "Inviato a Taccuino."
                    errore == Archivio.glosessionescaduta ->
                        "Sessione scaduta: apri Taccuino e accedi di nuovo."
                    else -> errore
                }
                if (errore == Archivio.glosessionescaduta) { Sessione.cancellafnz(this) }
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                finish()
            }
        }.start()
    }

    fun uridaintentfnz(richiesta:Intent): Uri? {
        // From API 33 the typed overload is used; older versions fall back to the deprecated
        // untyped one.
        return if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) { richiesta.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) }
        else { @Suppress("DEPRECATION") richiesta.getParcelableExtra(Intent.EXTRA_STREAM) }
    }

    // Se l'immagine sta già sotto il limite ed è di un tipo ammesso viene
    // inviata com'è, altrimenti viene ricompressa in JPEG.
    fun elaborafnz(tipo:String, testo:String?, uri:Uri?): String {
        // An image stream takes precedence: if both an image and text are shared, only the image
        // is sent.
        if (uri!=null && tipo.startsWith("image/")) {
            var datiImg = try { contentResolver.openInputStream(uri)?.use{ it.readBytes() } } catch (e: Exception) { null }
                          ?: return "Immagine non leggibile."
            // The type reported by the content resolver is preferred over the type declared in the
            // intent.
            var mime = contentResolver.getType(uri) ?: tipo
            if (datiImg.size>glolimiteimmagine || mime !in glomimeammessi) {
                val bitmap = BitmapFactory.decodeByteArray(datiImg, 0, datiImg.size) ?: return "Immagine non valida."
                var qualita = 85
                // Tries qualities 85, 70, 55, 40 and 25: after the 25 pass qualita drops to 10 and
                // the loop stops, so at most five encodings are made.
                do {
                    val uscita = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, qualita, uscita)
                    datiImg = uscita.toByteArray()
                    qualita = qualita - 15
                } while (datiImg.size>glolimiteimmagine && qualita>10)
                if (datiImg.size>glolimiteimmagine) { return "Immagine troppo grande (massimo 3 MB)." }
                mime = "image/jpeg"
            }
            return Archivio.aggiungifnz("immagine", Base64.encodeToString(datiImg, Base64.NO_WRAP), mime)
        }
        // Missing or blank text falls through to the nothing-to-send message.
        if (!testo.isNullOrBlank()) {
            if (testo.length>glolimitetesto) { return "Testo troppo lungo." }
            return Archivio.aggiungifnz("testo", testo, "")
        }
        return "Niente da inviare."
    }
}
