/*
 * Login tests against the local PHP server. They cover rejected and accepted passwords, two-step
 * codes with a remembered device, a remembered password, reopening with a saved session, an
 * expiring token and logging out. Each test creates its own user and drives the real login form
 * through the Banco helpers.
 */
package it.dortalin.appunti

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

// Jobs 1-4, 11, 12: accesso, due passaggi, password ricordata, riapertura, sessione scaduta, uscita.
class ProvaAccesso : Banco() {

    @Test fun accessoEPasswordSbagliata() {
        val utente = ServerProva.creafnz("parolachiave1")
        val attivita = avviafnz(AttivitaPrincipale::class.java)
        // An empty password is refused before any request, so the message is checked without
        // waiting.
        compilafnz(attivita, utente, "")
        assertTrue(testifnz(radicefnz(attivita)).contains("Inserisci utente e password."))
        compilafnz(attivita, utente, "sbagliata")
        aspettafnz("l'errore del server") { testifnz(radicefnz(attivita)).contains("Utente o password errati.") }
        // A refused login leaves no session behind.
        assertFalse(Sessione.connessofnz())
        compilafnz(attivita, utente, "parolachiave1")
        aspettafnz("l'elenco") { attivita.gloelenco }
        assertTrue(Sessione.connessofnz())
        // The data key decrypted at login is 32 bytes, and the token persisted in the preferences
        // equals the one Rete uses.
        assertEquals(32, Sessione.glochiavedati!!.size)
        assertEquals(Rete.glotoken, attivita.getSharedPreferences("sessione", 0).getString("token", ""))
    }

    @Test fun dueFattoriEDispositivoRicordato() {
        val utente = ServerProva.creafnz("parolachiave1")
        accedifnz(utente, "parolachiave1")
        // Two-step is turned on through the API with the logged-in session, confirmed by a code
        // computed from the returned secret.
        val segreto = Rete.chiamafnz("duefattoriprepara").getString("segreto")
        assertTrue(Rete.okfnz(Rete.chiamafnz("duefattoriattiva", JSONObject().put("codice", totpfnz(segreto)))))
        // glocontesto is the activity accedifnz started.
        bottonefnz(radicefnz(glocontesto), "Esci").performClick()

        val attivita = avviafnz(AttivitaPrincipale::class.java)
        compilafnz(attivita, utente, "parolachiave1")
        // Without a code the server refuses and asks for one, which reveals the code field
        // (EditText 3).
        aspettafnz("la richiesta del codice") { testifnz(radicefnz(attivita)).contains("Inserisci il codice di verifica.") }
        val codice = vistefnz(radicefnz(attivita), EditText::class.java)[3]
        assertEquals(View.VISIBLE, codice.visibility)
        assertEquals("Ricorda questo dispositivo", vistefnz(radicefnz(attivita), CheckBox::class.java)[1].text)
        compilafnz(attivita, utente, "parolachiave1", codice = totpfnz(segreto), dispositivo = true)
        aspettafnz("l'elenco") { attivita.gloelenco }
        // Logging in with the code and the device box checked stores a trusted value for this
        // server and user.
        assertTrue(Sessione.leggifidatofnz(attivita, ServerProva.gloindirizzo, utente).isNotEmpty())

        bottonefnz(radicefnz(attivita), "Esci").performClick()
        // The third login sends that value and reaches the list without a code.
        compilafnz(attivita, utente, "parolachiave1")
        aspettafnz("l'elenco senza codice") { attivita.gloelenco }
    }

    @Test fun passwordRicordata() {
        val utente = ServerProva.creafnz("parolachiave1")
        val attivita = avviafnz(AttivitaPrincipale::class.java)
        compilafnz(attivita, utente, "parolachiave1", ricorda = true)
        aspettafnz("l'elenco") { attivita.gloelenco }
        bottonefnz(radicefnz(attivita), "Esci").performClick()
        // After logout the form is prefilled: the user from the session, the password and its
        // checkbox from the stored password.
        val campi = vistefnz(radicefnz(attivita), EditText::class.java)
        assertEquals(utente, campi[1].text.toString())
        assertEquals("parolachiave1", campi[2].text.toString())
        assertTrue(vistefnz(radicefnz(attivita), CheckBox::class.java)[0].isChecked)

        compilafnz(attivita, utente, "parolachiave1", ricorda = false)
        aspettafnz("l'elenco") { attivita.gloelenco }
        // Logging in with the box unchecked erases the stored password.
        assertEquals("", Sessione.leggipasswordfnz(attivita, ServerProva.gloindirizzo, utente))
    }

    @Test fun riaperturaConSessioneSalvata() {
        val utente = ServerProva.creafnz("parolachiave1")
        accedifnz(utente, "parolachiave1")
        assertEquals("", Archivio.aggiungifnz("testo", "ciao", ""))
        // un nuovo processo: la prima attivita' e' finita, nulla in memoria, la sessione viene dalle preferenze
        glocontrollori.last().pause().stop().destroy()
        // Clearing the in-memory token, key and local notes leaves only the stored preferences to
        // restore from.
        Rete.glotoken = ""; Sessione.glochiavedati = null; Archivio.svuotafnz()
        val attivita = avviafnz(AttivitaPrincipale::class.java)
        // With a saved session onCreate goes straight to the list, and the note arrives through
        // the sync loop.
        assertTrue(attivita.gloelenco)
        aspettafnz("la voce") { attivita.gloadattatore!!.elementi.any { it.dati == "ciao" } }
    }

    @Test fun sessioneScaduta() {
        val attivita = accedifnz(ServerProva.creafnz("parolachiave1"), "parolachiave1")
        // Overwriting the token while the list syncs makes the next pass return the
        // expired-session result.
        Rete.glotoken = "0".repeat(64)
        aspettafnz("la schermata di accesso") { !attivita.gloelenco }
        assertTrue(testifnz(radicefnz(attivita)).contains("Sessione scaduta"))
        assertFalse(Sessione.connessofnz())
        // scadutafnz also clears the persisted token.
        assertEquals("", attivita.getSharedPreferences("sessione", 0).getString("token", ""))
    }

    @Test fun esci() {
        val attivita = accedifnz(ServerProva.creafnz("parolachiave1"), "parolachiave1")
        bottonefnz(radicefnz(attivita), "Esci").performClick()
        // Logging out is synchronous, so no waiting is needed.
        assertFalse(attivita.gloelenco)
        assertFalse(Sessione.connessofnz())
        assertTrue(vistefnz(radicefnz(attivita), EditText::class.java).isNotEmpty())
    }
}
