/*
 * Robolectric tests that drive the settings activity against ServerProva: each test creates a
 * user, signs in, clicks buttons by their label, fills the fields of the alert dialog that opens
 * and confirms it. Each then checks the status message, the Sessione and Archivio state, or a
 * fresh login. Outcomes are checked through aspettafnz waits rather than read straight after a
 * click. Dialogs with a repeated title are told apart by passing the previous instance to
 * dialogofnz.
 */
package it.dortalin.appunti

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// Jobs 13-17: impostazioni, cambio password, due passaggi, dispositivi fidati, eliminazione dell'account.
class ProvaImpostazioni : Banco() {

    /**
     * Signs in with the password every test here gives to ServerProva.creafnz, then starts the
     * settings activity and returns it.
     */
    fun impostazionifnz(utente: String): AttivitaImpostazioni {
        accedifnz(utente, "parolachiave1")
        return avviafnz(AttivitaImpostazioni::class.java)
    }

    /**
     * Waits until the activity's status text equals the given string exactly, so a message with
     * any other wording keeps it waiting.
     */
    fun aspettamessaggiofnz(attivita: AttivitaImpostazioni, testo: String) = aspettafnz(testo) { attivita.glomessaggio!!.text == testo }

    /**
     * Passing precedente makes a reopened dialog with the same title count only once a new
     * AlertDialog instance is on top. Without it, the dialog that was just handled would match at
     * once.
     */
    fun dialogofnz(titolo: String, precedente: AlertDialog? = null): AlertDialog {
        aspettafnz(titolo) { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== precedente }?.let { shadowOf(it).title.toString() } == titolo }
        return dialogofnz()
    }

    /**
     * The tests rely on the order of these EditText fields inside the dialog's decor view, for
     * example current, new and confirm password.
     */
    fun campifnz(dialogo: AlertDialog) = vistefnz(dialogo.window!!.decorView, EditText::class.java)

    @Test fun salvaImpostazioniEPotatura() {
        val attivita = impostazionifnz(ServerProva.creafnz("parolachiave1"))
        // Choosing position 1 of the only spinner shows up as a limit of 2 in
        // Sessione.glomaxvalori.
        vistefnz(radicefnz(attivita), Spinner::class.java).single().setSelection(1)
        vistefnz(radicefnz(attivita), CheckBox::class.java).single().isChecked = true
        bottonefnz(radicefnz(attivita), "Salva impostazioni").performClick()
        aspettamessaggiofnz(attivita, "Impostazioni salvate.")
        assertEquals(2, Sessione.glomaxvalori); assertTrue(Sessione.glosalvasensibili)
        // Adds three entries under a limit of 2. After synchronising, only "voce 3" and "voce 2"
        // remain, newest first.
        for (i in 1..3) assertEquals("", Archivio.aggiungifnz("testo", "voce $i", ""))
        assertEquals("", Archivio.sincronizzafnz())
        assertEquals(listOf("voce 3", "voce 2"), Archivio.copiafnz().map { it.dati })
    }

    @Test fun cambiaPasswordERientra() {
        val utente = ServerProva.creafnz("parolachiave1")
        val attivita = impostazionifnz(utente)
        // This entry is added before the change so that, after logging in with the new password,
        // it shows it can still be read.
        assertEquals("", Archivio.aggiungifnz("testo", "vecchia voce", ""))
        bottonefnz(radicefnz(attivita), "Cambia password").performClick()
        val campi = campifnz(dialogofnz("Cambia password"))
        campi[0].setText("parolachiave1"); campi[1].setText("nuovaparola22"); campi[2].setText("nuovaparola22")
        dialogofnz().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        aspettamessaggiofnz(attivita, "Password cambiata.")

        // Clears the session so the next login goes through the login form with the credentials
        // typed in.
        Sessione.cancellafnz(attivita)
        val principale = avviafnz(AttivitaPrincipale::class.java)
        compilafnz(principale, utente, "parolachiave1")
        aspettafnz("il rifiuto della vecchia password") { testifnz(radicefnz(principale)).contains("Utente o password errati.") }
        compilafnz(principale, utente, "nuovaparola22")
        aspettafnz("la vecchia voce decifrata") { principale.gloadattatore?.elementi?.map { it.dati } == listOf("vecchia voce") }
    }

    @Test fun dueFattoriAttivaEDisattiva() {
        val attivita = impostazionifnz(ServerProva.creafnz("parolachiave1"))
        bottonefnz(radicefnz(attivita), "Attiva verifica in due passaggi").performClick()
        var dialogo = dialogofnz("Attiva verifica in due passaggi")
        // The enable dialog shows exactly one image that has a drawable.
        assertEquals(1, vistefnz(dialogo.window!!.decorView, ImageView::class.java).count { it.drawable != null })
        // Field 1 takes the code. A fixed wrong code must be rejected and leave two-step
        // verification off.
        campifnz(dialogo)[1].setText("000000")
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        aspettafnz("il codice sbagliato") { attivita.glomessaggio!!.text == "Codice non valido." }
        assertFalse(Sessione.glototpattivo)

        bottonefnz(radicefnz(attivita), "Attiva verifica in due passaggi").performClick()
        dialogo = dialogofnz("Attiva verifica in due passaggi", dialogo)
        // Field 0 holds the secret, from which totpfnz derives the right code for field 1.
        campifnz(dialogo)[1].setText(totpfnz(campifnz(dialogo)[0].text.toString()))
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The last line of the dialog message is kept as a recovery code and is used later instead
        // of a generated code to turn the feature off.
        val recupero = shadowOf(dialogofnz("Codici di recupero")).message.toString().lines().last()
        assertTrue(Sessione.glototpattivo)
        // Once the feature is on, the same button shows the disable label.
        assertEquals("Disattiva verifica in due passaggi", bottonefnz(radicefnz(attivita), "Disattiva verifica in due passaggi").text)

        bottonefnz(radicefnz(attivita), "Disattiva verifica in due passaggi").performClick()
        dialogo = dialogofnz("Disattiva verifica in due passaggi")
        campifnz(dialogo)[0].setText(recupero)
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        aspettamessaggiofnz(attivita, "Verifica in due passaggi disattivata.")
        assertFalse(Sessione.glototpattivo)
    }

    @Test fun dispositiviFidati() {
        val utente = ServerProva.creafnz("parolachiave1")
        accedifnz(utente, "parolachiave1")
        // Two-step verification is turned on through direct Rete calls instead of the dialog,
        // using the secret returned by the prepare call.
        val segreto = Rete.chiamafnz("duefattoriprepara").getString("segreto")
        assertTrue(Rete.okfnz(Rete.chiamafnz("duefattoriattiva", JSONObject().put("codice", totpfnz(segreto)))))
        val principale = glocontesto as AttivitaPrincipale
        // Each pass signs out and logs in again with a code and the device option set. The two
        // passes account for the two devices listed below.
        repeat(2) {
            bottonefnz(radicefnz(principale), "Esci").performClick()
            Sessione.salvafidatofnz(principale, ServerProva.gloindirizzo, utente, "")
            compilafnz(principale, utente, "parolachiave1", codice = totpfnz(segreto), dispositivo = true)
            aspettafnz("l'elenco") { principale.gloelenco }
        }
        val attivita = avviafnz(AttivitaImpostazioni::class.java)
        bottonefnz(radicefnz(attivita), "Dispositivi fidati").performClick()
        var dialogo = dialogofnz("Dispositivi fidati: tocca per eliminare")
        assertEquals(2, dialogo.listView.adapter.count)
        // Tapping an item removes that device and reopens the list dialog under the same title,
        // which now holds one entry.
        shadowOf(dialogo).clickOnItem(0)
        dialogo = dialogofnz("Dispositivi fidati: tocca per eliminare", dialogo)
        assertEquals(1, dialogo.listView.adapter.count)
        // The neutral button is expected to end in a message saying there are no trusted devices
        // left.
        dialogo.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        aspettafnz("nessun dispositivo") { shadowOf(dialogofnz()).message?.toString() == "Nessun dispositivo fidato." }
    }

    @Test fun eliminaAccount() {
        val utente = ServerProva.creafnz("parolachiave1")
        val attivita = impostazionifnz(utente)
        bottonefnz(radicefnz(attivita), "Elimina il mio account...").performClick()
        val dialogo = dialogofnz("Elimina account")
        // A wrong password must only produce an error and leave the account in place for the
        // second attempt.
        campifnz(dialogo)[0].setText("sbagliata")
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        aspettamessaggiofnz(attivita, "Password errata.")
        bottonefnz(radicefnz(attivita), "Elimina il mio account...").performClick()
        // The dialog reopens with the same title, so the latest dialog is taken directly.
        campifnz(dialogofnz())[0].setText("parolachiave1")
        dialogofnz().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        aspettafnz("la chiusura") { attivita.isFinishing }
        assertFalse(Sessione.connessofnz())
        val principale = avviafnz(AttivitaPrincipale::class.java)
        // Logging in again with the old credentials must fail, which shows the account was removed
        // on the server.
        compilafnz(principale, utente, "parolachiave1")
        aspettafnz("l'account sparito") { testifnz(radicefnz(principale)).contains("Utente o password errati.") }
    }
}
