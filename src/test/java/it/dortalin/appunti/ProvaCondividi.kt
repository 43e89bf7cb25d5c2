/*
 * Sharing tests: each one logs in, starts AttivitaCondividi with an ACTION_SEND intent carrying
 * text or an image URI, waits until the activity finishes and reads the outcome from the last
 * toast. One sync pass then fetches the stored notes to check what reached the server. Cases
 * include the text size limit, JPEG recompression of large images, unreadable files and a reply
 * that isn't JSON.
 */
package it.dortalin.appunti

import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Random
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

// Jobs 6 e 7: testo e immagine condivisi da un'altra app, e i loro limiti.
class ProvaCondividi : Banco() {

    fun condividifnz(intento: Intent): String {
        val attivita = avviafnz(AttivitaCondividi::class.java, intento.setAction(Intent.ACTION_SEND))
        aspettafnz("la fine dell'invio") { attivita.isFinishing }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * A flat colour makes a small PNG; noise from the fixed seed 7 makes a large one that is the
     * same on every run.
     */
    fun immaginefnz(lato: Int, rumore: Boolean): File {
        val img = BufferedImage(lato, lato, BufferedImage.TYPE_INT_RGB)
        val caso = Random(7)
        for (x in 0 until lato) for (y in 0 until lato) img.setRGB(x, y, if (rumore) caso.nextInt() else 0x3366cc)
        return File.createTempFile("condivisa", ".png").also { it.deleteOnExit(); ImageIO.write(img, "png", it) }
    }

    /**
     * One sync pass must succeed before the local copy is read.
     */
    fun vocifnz(): List<Voce> { assertEquals("", Archivio.sincronizzafnz()); return Archivio.copiafnz() }

    @Test fun testoCondiviso() {
        accedifnz(ServerProva.creafnz("parolachiave1"), "parolachiave1")
        assertEquals("Inviato a Taccuino.", condividifnz(Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Nota condivisa")))
        val voce = vocifnz().single()
        assertEquals("testo", voce.tipo); assertEquals("Nota condivisa", voce.dati)
    }

    @Test fun testoTroppoLungo() {
        accedifnz(ServerProva.creafnz("parolachiave1"), "parolachiave1")
        // One character over Archivio.glolimitetesto is refused and nothing is stored.
        assertEquals("Testo troppo lungo.", condividifnz(Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "x".repeat(Archivio.glolimitetesto + 1))))
        assertTrue(vocifnz().isEmpty())
    }

    @Test fun immagineCondivisa() {
        accedifnz(ServerProva.creafnz("parolachiave1"), "parolachiave1")
        val file = immaginefnz(40, false)
        assertEquals("Inviato a Taccuino.", condividifnz(Intent().setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))))
        val voce = vocifnz().single()
        assertEquals("immagine", voce.tipo); assertEquals("image/png", voce.mime)
        // A small PNG is stored byte for byte with its own MIME type.
        assertArrayEquals(file.readBytes(), Base64.decode(voce.dati, Base64.NO_WRAP))
    }

    @Test fun immagineOltreTreMegaRicompressa() {
        accedifnz(ServerProva.creafnz("parolachiave1"), "parolachiave1")
        val file = immaginefnz(1000, true)
        // 1000×1000 random pixels barely compress, so the file exceeds 3,000,000 bytes.
        assertTrue(file.length() > 3_000_000)
        assertEquals("Inviato a Taccuino.", condividifnz(Intent().setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))))
        val voce = vocifnz().single()
        // The stored image is JPEG and at most 3,000,000 bytes.
        assertEquals("image/jpeg", voce.mime)
        assertTrue(Base64.decode(voce.dati, Base64.NO_WRAP).size <= 3_000_000)
    }

    @Test fun immagineNonLeggibile() {
        accedifnz(ServerProva.creafnz("parolachiave1"), "parolachiave1")
        assertEquals("Immagine non leggibile.", condividifnz(Intent().setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File("/nessuna/cartella/foto.png")))))
    }

    // Il server riceve l'invio ma risponde con un testo che non e' JSON: l'invio non si ripete.
    @Test fun rispostaNonValidaNonRipetuta() {
        accedifnz(ServerProva.creafnz("parolachiave1"), "parolachiave1")
        var richieste = 0
        val finto = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every request is counted and answered with status 200 and the 5 bytes <html, which is
        // not JSON.
        finto.createContext("/") { scambio -> richieste++; scambio.sendResponseHeaders(200, 5); scambio.responseBody.use { it.write("<html".toByteArray()) } }
        finto.start()
        try {
            // The session is saved with the fake server's address, so the sharing screen sends to
            // it.
            Rete.gloserver = "http://127.0.0.1:${finto.address.port}/api.php"; Sessione.salvafnz(glocontesto)
            assertEquals("Nessuna risposta valida dal server.", condividifnz(Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Nota")))
            // Exactly one request arrives: the send is not repeated after the unreadable reply.
            assertEquals(1, richieste)
        } finally { finto.stop(0) }
    }
}
