/*
 * Tests for the list screen. They cover extras sorted first, image rows, copying text and images
 * to the clipboard, toggling extra, replacing an extra when the list is full, deleting, opening
 * settings from the gear, and ProviderImmagini refusing names it shouldn't serve. Notes are added
 * straight through Archivio, and the tests wait for the running sync loop to bring them into the
 * adapter. Long presses are simulated by calling the listener and clicking dialog items by
 * position.
 */
package it.dortalin.appunti

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.util.Base64
import android.widget.ImageView
import android.widget.ListView
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// Jobs 5, 8, 9, 10, l'ingranaggio del 13, e 18: l'elenco e le sue azioni.
class ProvaElenco : Banco() {
    // PNG 1x1
    val glopng = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgaGAAAAEEAIEPJ5kAAAAASUVORK5CYII=", Base64.NO_WRAP)

    fun listafnz(attivita: AttivitaPrincipale) = vistefnz(radicefnz(attivita), ListView::class.java).single()

    /**
     * Returns -1 when no note has that text.
     */
    fun posizionefnz(attivita: AttivitaPrincipale, dati: String) = attivita.gloadattatore!!.elementi.indexOfFirst { it.dati == dati }

    /**
     * Calls the long-press listener directly, with no row view, and clicks item scelta in the
     * dialog it opens: 0 toggles extra, 1 deletes.
     */
    fun premifnz(attivita: AttivitaPrincipale, dati: String, scelta: Int) {
        val lista = listafnz(attivita)
        lista.onItemLongClickListener.onItemLongClick(lista, null, posizionefnz(attivita, dati), 0)
        shadowOf(dialogofnz()).clickOnItem(scelta)
    }

    fun extrafnz(attivita: AttivitaPrincipale, dati: String) = attivita.gloadattatore!!.elementi.first { it.dati == dati }.extra

    // Accede, aggiunge le voci dal server e aspetta che l'elenco le mostri tutte.
    fun elencofnz(vararg testi: String): AttivitaPrincipale {
        val attivita = accedifnz(ServerProva.creafnz("parolachiave1"), "parolachiave1")
        for (t in testi) assertEquals("", Archivio.aggiungifnz("testo", t, ""))
        aspettafnz("le voci nell'elenco") { attivita.gloadattatore!!.count == testi.size }
        return attivita
    }

    @Test fun elencoCompletoConExtraPrima() {
        val attivita = accedifnz(ServerProva.creafnz("parolachiave1"), "parolachiave1")
        for (i in 1..3) assertEquals("", Archivio.aggiungifnz("testo", "extra $i", ""))
        // One sync pass fills the local copy, so the ids of the three notes are known.
        assertEquals("", Archivio.sincronizzafnz())
        for (v in Archivio.copiafnz()) assertEquals("", Archivio.impostaextrafnz(v.id, true, ""))
        for (i in 1..19) assertEquals("", Archivio.aggiungifnz("testo", "voce $i", ""))
        assertEquals("", Archivio.aggiungifnz("immagine", Base64.encodeToString(glopng, Base64.NO_WRAP), "image/png"))
        // 3 extras, 19 plain notes and 1 image make 23 rows.
        aspettafnz("tutte le 23 voci") { attivita.gloadattatore!!.count == 23 }
        val voci = attivita.gloadattatore!!.elementi
        // Extras come first in the adapter.
        assertTrue(voci.take(3).all { it.extra } && voci.drop(3).none { it.extra })
        val immagine = voci.indexOfFirst { it.tipo == "immagine" }
        // The image row is drawn as an ImageView.
        assertTrue(attivita.gloadattatore!!.getView(immagine, null, listafnz(attivita)) is ImageView)
    }

    @Test fun toccoCopiaTestoEImmagine() {
        val attivita = elencofnz("da copiare")
        assertEquals("", Archivio.aggiungifnz("immagine", Base64.encodeToString(glopng, Base64.NO_WRAP), "image/png"))
        aspettafnz("l'immagine") { attivita.gloadattatore!!.count == 2 }
        val appunti = attivita.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        listafnz(attivita).performItemClick(null, posizionefnz(attivita, "da copiare"), 0)
        // Tapping a text row puts its text in the clipboard.
        assertEquals("da copiare", appunti.primaryClip!!.getItemAt(0).text)

        val immagine = attivita.gloadattatore!!.elementi.first { it.tipo == "immagine" }
        listafnz(attivita).performItemClick(null, attivita.gloadattatore!!.elementi.indexOf(immagine), 0)
        val indirizzo = appunti.primaryClip!!.getItemAt(0).uri
        // The image clip is a content URI named after the note id with the png extension; the
        // provider serves the same bytes, reports image/png and answers a query with name and
        // size.
        assertEquals("content://it.dortalin.appunti.immagini/${immagine.id}.png", indirizzo.toString())
        assertEquals("image/png", attivita.contentResolver.getType(indirizzo))
        assertArrayEquals(glopng, attivita.contentResolver.openInputStream(indirizzo)!!.use { it.readBytes() })
        attivita.contentResolver.query(indirizzo, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst()); assertEquals("${immagine.id}.png", it.getString(0)); assertEquals(glopng.size.toLong(), it.getLong(1))
        }
    }

    @Test fun extraSiENo() {
        val attivita = elencofnz("una voce")
        premifnz(attivita, "una voce", 0)
        // Toggling twice turns extra on and then off again.
        aspettafnz("la voce extra") { extrafnz(attivita, "una voce") }
        premifnz(attivita, "una voce", 0)
        aspettafnz("la voce non piu' extra") { !extrafnz(attivita, "una voce") }
    }

    @Test fun listaExtraPienaSostituisce() {
        val attivita = elencofnz(*Array(11) { "voce $it" })
        // Ten of the eleven notes are marked extra directly through Archivio.
        for (i in 0 until 10) assertEquals("", Archivio.impostaextrafnz(Archivio.copiafnz().first { it.dati == "voce $i" }.id, true, ""))
        aspettafnz("dieci extra") { attivita.gloadattatore!!.elementi.count { it.extra } == 10 }
        // Marking the eleventh gets the full-list result and opens the replacement dialog.
        premifnz(attivita, "voce 10", 0)
        aspettafnz("la scelta dell'extra da sostituire") { shadowOf(dialogofnz()).title == "Lista extra piena: quale sostituire?" }
        // The dialog lists Archivio's extras in this same order, so item 0 is this note.
        val sostituito = Archivio.copiafnz().filter { it.extra }[0].dati
        shadowOf(dialogofnz()).clickOnItem(0)
        // The new note becomes extra and the replaced one loses the flag.
        aspettafnz("la sostituzione") { extrafnz(attivita, "voce 10") && !extrafnz(attivita, sostituito) }
    }

    @Test fun elimina() {
        val attivita = elencofnz("resta", "da eliminare")
        premifnz(attivita, "da eliminare", 1)
        // Only the kept note remains after the sync.
        aspettafnz("la voce eliminata") { attivita.gloadattatore!!.elementi.map { it.dati } == listOf("resta") }
    }

    @Test fun ingranaggioApreImpostazioni() {
        val attivita = accedifnz(ServerProva.creafnz("parolachiave1"), "parolachiave1")
        vistefnz(radicefnz(attivita), IconaIngranaggio::class.java).single().performClick()
        // The gear starts AttivitaImpostazioni, seen as the next started activity.
        assertEquals(AttivitaImpostazioni::class.java.name, shadowOf(attivita).nextStartedActivity.component!!.className)
    }

    @Test fun providerRifiutaAltriNomi() {
        // The provider is tested on its own, with files written straight into cache/immagini.
        val provider = Robolectric.setupContentProvider(ProviderImmagini::class.java)
        val cartella = File(provider.context!!.cacheDir, "immagini").apply { mkdirs() }
        File(cartella, "segreto.png").writeBytes(glopng)
        File(cartella, "0123456789abcdef0123456789abcdef.bmp").writeBytes(glopng)
        // Names refused: wrong form, wrong extension, upper-case hex, an encoded path escape, and
        // a well-formed name with no file written; each gives a null query and
        // FileNotFoundException on open.
        for (nome in listOf("segreto.png", "0123456789abcdef0123456789abcdef.bmp", "0123456789ABCDEF0123456789ABCDEF.png",
                "..%2F..%2Fshared_prefs%2Fsessione.xml", "0123456789abcdef0123456789abcdef.png")) {
            val indirizzo = Uri.parse("content://it.dortalin.appunti.immagini/$nome")
            assertNull(nome, provider.query(indirizzo, null, null, null, null))
            try { provider.openFile(indirizzo, "r"); fail(nome) } catch (e: FileNotFoundException) {}
        }
        // An unknown extension gets no MIME type.
        assertNull(provider.getType(Uri.parse("content://it.dortalin.appunti.immagini/x.txt")))
    }
}
