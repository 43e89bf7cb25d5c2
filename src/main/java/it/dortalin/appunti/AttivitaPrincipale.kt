/*
 * Runs the app's main screen. On start it restores the saved session and shows either the login
 * form or the list of notes. Login runs on a worker thread: it derives keys from the password,
 * gets a token and the encrypted data key from the server, and stores them in Sessione before
 * switching to the list. While the list is visible, a background loop keeps pulling changes
 * through Archivio; the counter glogiro is bumped on pause, on logout and on every restart, so
 * only the newest loop keeps running and updating the views. A tap copies a note to the clipboard,
 * a long press toggles extra or deletes, and server results go through esitofnz.
 */
package it.dortalin.appunti

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.io.File
import org.json.JSONObject

// Avvio dell'app: schermata di accesso oppure, con una sessione, l'elenco
// degli appunti tenuto allineato al server finche' resta in vista.
class AttivitaPrincipale : Activity() {

    /**
     * Status line of whichever screen was built last; both accessofnz and elencofnz replace it, so
     * later results write to the current screen.
     */
    var glomessaggio: TextView? = null
    var gloadattatore: AdattatoreVoci? = null
    /**
     * True only while the list screen is shown; onResume restarts syncing only in that case.
     */
    var gloelenco = false
    /**
     * True between onResume and onPause; elencofnz starts syncing at once only when this holds,
     * otherwise onResume does it.
     */
    var gloinvista = false
    /**
     * Set by entrafnz on the worker thread from the server reply, then read on the UI thread to
     * reveal the code fields.
     */
    var glochiedicodice = false
    // ogni nuovo giro di sincronizzazione (o la pausa) ferma quello prima
    @Volatile var glogiro = 0

    fun dpfnz(valore: Int) = Cornice.dpfnz(this, valore)

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        // The session must be loaded before connessofnz can tell which screen to build.
        Sessione.caricafnz(this)
        if (Sessione.connessofnz()) elencofnz() else accessofnz("")
    }

    /**
     * Coming back to the foreground with the list shown starts a fresh sync loop.
     */
    override fun onResume() { super.onResume(); gloinvista = true; if (gloelenco) sincronizzafnz() }

    /**
     * Bumping glogiro makes the running sync loop leave its while at the next check and drop any
     * UI update still pending.
     */
    override fun onPause() { super.onPause(); gloinvista = false; glogiro++ }

    // -------- accesso --------
    fun accessofnz(avviso: String) {
        // Bumping glogiro stops any sync loop left over from the list screen before the form
        // replaces it.
        gloelenco = false; glogiro++
        title = "Accedi a " + getString(R.string.nomeapp)
        val radice = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dpfnz(16), dpfnz(16), dpfnz(16), dpfnz(16)) }
        val server = EditText(this).apply { hint = "Indirizzo del server (api.php)"; setText(Rete.gloserver); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI }
        val utente = EditText(this).apply { hint = "Utente"; setText(Sessione.gloutente); inputType = InputType.TYPE_CLASS_TEXT }
        val password = EditText(this).apply { hint = "Password"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val ricorda = CheckBox(this).apply { text = "Ricorda password" }
        val codice = EditText(this).apply { hint = "Codice di verifica (app o di recupero)"; inputType = InputType.TYPE_CLASS_TEXT; visibility = View.GONE }
        val dispositivo = CheckBox(this).apply { text = "Ricorda questo dispositivo"; visibility = View.GONE }
        val accedi = Button(this).apply { text = "Accedi" }
        glomessaggio = TextView(this).apply { text = avviso }
        // la password ricordata per il server e l'utente mostrati
        fun riempifnz() {
            // Looks up the stored password for the server and user currently typed; an empty
            // result leaves the field and checkbox untouched, so a typed password is not cleared.
            val ricordata = Sessione.leggipasswordfnz(this, server.text.toString().trim(), utente.text.toString().trim())
            if (ricordata.isNotEmpty()) { password.setText(ricordata); ricorda.isChecked = true }
        }
        riempifnz()
        // Leaving the user field refills the password for the new name.
        utente.setOnFocusChangeListener { _, fuoco -> if (!fuoco) riempifnz() }
        // The addView order is the order a tree walk finds the views in: EditTexts server, user,
        // password, code, then CheckBoxes ricorda and dispositivo; Banco.compilafnz indexes them
        // by these positions.
        listOf(server, utente, password, ricorda, codice, dispositivo, accedi, glomessaggio!!).forEach { radice.addView(it) }
        setContentView(Cornice.avvolgifnz(this, radice))

        accedi.setOnClickListener {
            // Field values are read here on the UI thread, before the worker thread starts.
            val s = server.text.toString().trim(); val u = utente.text.toString().trim(); val p = password.text.toString()
            // Checked locally, so no request is sent and the message appears at once.
            if (u.isEmpty() || p.isEmpty()) { glomessaggio?.text = "Inserisci utente e password."; return@setOnClickListener }
            val c = codice.text.toString().trim(); val r = ricorda.isChecked; val d = dispositivo.isChecked
            glomessaggio?.text = "Accesso in corso..."
            Thread {
                val esito = entrafnz(s, u, p, r, c, d)
                runOnUiThread {
                    // Once shown, the code field and the device checkbox stay visible for later
                    // attempts on this form.
                    if (esito == "") elencofnz() else {
                        // il server chiede il codice della verifica in due passaggi
                        if (glochiedicodice) { codice.visibility = View.VISIBLE; dispositivo.visibility = View.VISIBLE }
                        glomessaggio?.text = esito
                    }
                }
            }.start()
        }
    }

    // Accesso vero e proprio (fuori dal thread UI). Ritorna "" se riuscito,
    // altrimenti il messaggio da mostrare.
    fun entrafnz(server: String, utente: String, password: String, ricordapassword: Boolean, codice: String, ricordadispositivo: Boolean): String {
        // Points Rete at the typed server and empties the old token before the first call, so
        // accessoprepara is sent with no token.
        Rete.gloserver = server; Rete.glotoken = ""
        val p = Rete.chiamafnz("accessoprepara", JSONObject().put("utente", utente))
        if (!Rete.okfnz(p)) return Rete.testoerrorefnz(p)
        // Cifratura.derivafnz turns password, salt and count into 64 bytes: authfnz sends the
        // second 32 as proof, and kekfnz keeps the first 32 on the device to unwrap the data key.
        val sale = Base64.decode(p.getString("sale"), Base64.NO_WRAP)
        val iterazioni = p.getInt("iterazioni")
        val derivata = Cifratura.derivafnz(password, sale, iterazioni)
        val corpo = JSONObject().put("utente", utente).put("auth", Cifratura.authfnz(derivata))
            .put("codice", codice).put("ricorda", ricordadispositivo).put("etichetta", Build.MODEL)
            .put("fidato", Sessione.leggifidatofnz(this, server, utente))
        val r = Rete.chiamafnz("accesso", corpo)
        // Read before the ok check, because the server asks for the code in a refused reply.
        glochiedicodice = r.optBoolean("codice", false)
        if (!Rete.okfnz(r)) return Rete.testoerrorefnz(r)
        // If the first 32 bytes cannot open chiavecifrata, AES-GCM fails and login stops here
        // before any session field is set.
        val chiave = try { Cifratura.decifrafnz(Cifratura.kekfnz(derivata), r.getString("chiavecifrata")) }
            catch (e: Exception) { return "Chiave dei dati non decifrabile." }
        Sessione.glochiavedati = chiave
        Rete.glotoken = r.getString("token")
        Sessione.gloutente = utente
        Sessione.glosale = sale
        Sessione.gloiterazioni = iterazioni
        Sessione.gloruolo = r.optString("ruolo", "")
        // Defaults for fields missing from the reply: 20 values, sensitive saving off unless the
        // field is 1, two-step off, 10 extras.
        Sessione.glomaxvalori = r.optInt("maxvalori", 20)
        Sessione.glosalvasensibili = r.optInt("salvasensibili", 0) == 1
        Sessione.glototpattivo = r.optBoolean("totpattivo", false)
        Sessione.glolimiteextra = r.optInt("limiteextra", 10)
        val fidato = r.optString("fidato", "")
        // A new trusted-device value is kept per server and user for the next login.
        if (fidato.isNotEmpty()) Sessione.salvafidatofnz(this, server, utente, fidato)
        // With the box unchecked an empty string is stored, replacing any password remembered
        // earlier.
        Sessione.salvapasswordfnz(this, server, utente, if (ricordapassword) password else "")
        // The session is persisted last, after every field above is set.
        Sessione.salvafnz(this)
        return ""
    }

    fun scadutafnz() {
        // Clears the stored session first, so a restart opens the login form rather than the list.
        Sessione.cancellafnz(this)
        accessofnz("Sessione scaduta: accedi di nuovo.")
    }

    // -------- elenco --------
    fun elencofnz() {
        gloelenco = true
        title = getString(R.string.nomeapp)
        // The adapter starts from the local copy of Archivio, so notes already held appear before
        // the first sync finishes.
        val adattatore = AdattatoreVoci(this); gloadattatore = adattatore
        adattatore.aggiornafnz(Archivio.copiafnz())
        glomessaggio = TextView(this)
        val ingranaggio = IconaIngranaggio(this).apply { setOnClickListener { startActivity(Intent(this@AttivitaPrincipale, AttivitaImpostazioni::class.java)) } }
        // Logging out clears the session and rebuilds the login form, whose accessofnz call also
        // stops the sync loop.
        val esci = Button(this).apply { text = "Esci"; setOnClickListener { Sessione.cancellafnz(this@AttivitaPrincipale); accessofnz("") } }
        val barra = LinearLayout(this).apply {
            setPadding(dpfnz(8), 0, dpfnz(8), 0)
            // The status text takes the free width (weight 1); the gear is a fixed 44 dp square.
            addView(glomessaggio, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(ingranaggio, LinearLayout.LayoutParams(dpfnz(44), dpfnz(44)))
            addView(esci, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val lista = ListView(this).apply { adapter = adattatore }
        // Positions index the adapter's current elementi, which each sync pass replaces.
        lista.setOnItemClickListener { _, _, posizione, _ -> copiafnz(adattatore.elementi[posizione]) }
        // Returning true consumes the long press so it isn't also handled as a tap.
        lista.setOnItemLongClickListener { _, _, posizione, _ -> azionifnz(adattatore.elementi[posizione]); true }
        val radice = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(barra); addView(lista, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)) }
        setContentView(Cornice.avvolgifnz(this, radice))
        // On the first onCreate the activity isn't resumed yet, so onResume starts syncing
        // instead.
        if (gloinvista) sincronizzafnz()
    }

    // Passate di Archivio.sincronizzafnz finche' l'elenco resta in vista: di
    // seguito mentre arrivano voci nuove (20 per passata), poi ogni 3 secondi.
    fun sincronizzafnz() {
        // Each loop owns the glogiro value it started with; any later increment (pause, login
        // form, another sync) ends it.
        val giro = ++glogiro
        Thread {
            while (glogiro == giro) {
                // Sizes before and after a pass show whether new notes arrived: 0 then 20 loops
                // again at once, 20 then 20 waits.
                val prima = Archivio.copiafnz().size
                val esito = Archivio.sincronizzafnz()
                val voci = Archivio.copiafnz()
                runOnUiThread {
                    // A result that arrives after this loop was superseded is dropped, so it
                    // cannot overwrite the newer screen.
                    if (glogiro != giro) return@runOnUiThread
                    if (esito == Archivio.glosessionescaduta) scadutafnz()
                    else { gloadattatore?.aggiornafnz(voci); glomessaggio?.text = esito }
                }
                // The loop ends on an expired session instead of retrying.
                if (esito == Archivio.glosessionescaduta) break
                // Errors and passes that bring nothing new wait 3 s; only a pass that grew the
                // list repeats immediately.
                if (esito != "" || voci.size == prima) Thread.sleep(3000)
            }
        }.start()
    }

    // Tocco: il testo va negli appunti; l'immagine va in cache/immagini e
    // negli appunti va il suo indirizzo content:// di ProviderImmagini.
    fun copiafnz(voce: Voce) {
        val appunti = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        if (voce.tipo == "testo") {
            appunti.setPrimaryClip(ClipData.newPlainText(getString(R.string.nomeapp), voce.dati))
            glomessaggio?.text = "Testo copiato."
            return
        }
        // Unknown MIME types fall back to the jpg extension, while the clip still carries
        // voce.mime.
        val estensione = when (voce.mime) { "image/png" -> "png"; "image/gif" -> "gif"; "image/webp" -> "webp"; else -> "jpg" }
        // The same name is used for the file in the cache folder and at the end of the content
        // URI.
        val nome = voce.id + "." + estensione
        val cartella = File(cacheDir, ProviderImmagini.glonomecartella).apply { mkdirs() }
        File(cartella, nome).writeBytes(Base64.decode(voce.dati, Base64.NO_WRAP))
        val indirizzo = Uri.parse("content://" + ProviderImmagini.glonomeautorita + "/" + nome)
        // The clip carries the URI with the note's own MIME type, so a pasting app can ask the
        // provider for the image.
        appunti.setPrimaryClip(ClipData(getString(R.string.nomeapp), arrayOf(voce.mime), ClipData.Item(indirizzo)))
        glomessaggio?.text = "Immagine copiata."
    }

    // Pressione lunga: extra si' o no, oppure elimina.
    fun azionifnz(voce: Voce) {
        // Item 0 flips the extra flag and item 1 deletes; the long-press tests click by these
        // positions.
        AlertDialog.Builder(this).setItems(arrayOf(if (voce.extra) "Togli dagli extra" else "Segna come extra", "Elimina")) { _, scelta ->
            if (scelta == 0) extrafnz(voce.id, !voce.extra, "") else eseguifnz { Archivio.eliminafnz(voce.id) }
        }.setNegativeButton("Annulla", null).show()
    }

    /**
     * sostituisci is empty for a plain toggle, or holds the id of the extra that gives up its
     * place.
     */
    fun extrafnz(id: String, stato: Boolean, sostituisci: String) {
        Thread {
            val esito = Archivio.impostaextrafnz(id, stato, sostituisci)
            // A full extras list opens the replacement choice instead of showing a message.
            runOnUiThread { if (esito == Archivio.glolistapiena) sostituiscifnz(id) else esitofnz(esito) }
        }.start()
    }

    // Lista extra piena: si sceglie quale extra lasciare posto alla voce.
    fun sostituiscifnz(id: String) {
        // Labels come from this same filtered list, so the chosen index maps back to the right id.
        val extra = Archivio.copiafnz().filter { it.extra }
        // Text notes show their first 40 characters; images show a fixed label.
        val nomi = extra.map { if (it.tipo == "testo") it.dati.take(40) else "Immagine" }.toTypedArray()
        AlertDialog.Builder(this).setTitle("Lista extra piena: quale sostituire?")
            .setItems(nomi) { _, scelta -> extrafnz(id, true, extra[scelta].id) }
            .setNegativeButton("Annulla", null).show()
    }

    /**
     * Runs the server action off the UI thread and hands its result to esitofnz.
     */
    fun eseguifnz(azione: () -> String) {
        Thread { val esito = azione(); runOnUiThread { esitofnz(esito) } }.start()
    }

    fun esitofnz(esito: String) {
        // Success restarts the sync loop, so the change shows without waiting out the 3 s pause;
        // an expired session goes back to login; anything else is shown as the message.
        when (esito) {
            "" -> { glomessaggio?.text = ""; sincronizzafnz() }
            Archivio.glosessionescaduta -> scadutafnz()
            else -> glomessaggio?.text = esito
        }
    }
}
