/*
 * Builds the settings screen in code and runs account operations against a remote service through
 * Rete.chiamafnz. Each request runs on a new background Thread. Results come back to the UI
 * through runOnUiThread or messaggiofnz, which write to the shared status TextView glomessaggio.
 * Successful results are copied into Sessione fields and saved with Sessione.salvafnz. Password
 * change and account deletion derive keys from the typed password with Cifratura, using the stored
 * salt and iteration count, and send only the derived values, never the password strings.
 */
package it.dortalin.appunti

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import java.text.DateFormat
import java.util.Date

import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject

class AttivitaImpostazioni : Activity() {

    /**
     * Status line shared by every operation. It stays null until onCreate assigns it, and all
     * writers use safe calls, so a message sent before then is dropped.
     */
    var glomessaggio: TextView? = null

    /**
     * Converts dp to pixels by multiplying by screen density and truncating. For example, 16 dp at
     * density 2.75 gives 44 px.
     */
    fun dpfnz(valore: Int) = (valore * resources.displayMetrics.density).toInt()

    /**
     * Posts the update to the UI thread, so worker threads can call it directly.
     */
    fun messaggiofnz(testo: String) { runOnUiThread { glomessaggio?.text = testo } }

    /**
     * Returns a masked text field. Any credential type other than "nuovapassword" gets the
     * ordinary password autofill hint.
     */
    fun campopasswordfnz(suggerimento: String, tipocredenzialeautofill: String = "password"): EditText =
        EditText(this).apply {
            this.hint = suggerimento; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
            // The newPassword hint tells autofill this field takes a new password, not the saved
            // one.
            setAutofillHints(if (tipocredenzialeautofill == "nuovapassword") "newPassword" else View.AUTOFILL_HINT_PASSWORD)
        }

    // Mostra i dispositivi fidati; toccando uno si puo' eliminarlo.
    fun mostrafidatifnz() {
        // The fetch and parsing happen off the main thread. Only the finished list is handed to
        // the UI thread.
        Thread {
            val r = Rete.chiamafnz("fidatielenco")
            // On failure the worker exits after putting the error text in the status line, and no
            // dialog opens.
            if (!Rete.okfnz(r)) { messaggiofnz(Rete.testoerrorefnz(r)); return@Thread }
            val arr = r.optJSONArray("dispositivi")
            data class Dispositivo(val id: String, val nome: String, val uso: String)
            val lista = ArrayList<Dispositivo>()
            // A missing array is treated like an empty one and leads to the "no devices" dialog.
            if (arr != null) for (k in 0 until arr.length()) {
                val o = arr.getJSONObject(k)
                // ultimouso is read as seconds and multiplied by 1000 for Date, which takes
                // milliseconds. A value of 0 or a missing field shows "mai".
                val ts = o.optLong("ultimouso", 0)
                // get("id").toString() turns both numeric and string ids into text. A missing id
                // makes get throw.
                lista.add(Dispositivo(o.get("id").toString(), o.optString("etichetta", "Dispositivo"),
                    "Ultimo uso: " + if (ts > 0) DateFormat.getDateTimeInstance().format(Date(ts * 1000)) else "mai"))
            }
            runOnUiThread {
                if (lista.isEmpty()) {
                    AlertDialog.Builder(this).setTitle("Dispositivi fidati")
                        .setMessage("Nessun dispositivo fidato.").setPositiveButton("Chiudi", null).show(); return@runOnUiThread
                }
                // Builds a new two-line row (bold name, faded last-use text) on every call and
                // ignores the recycled view v.
                val adattatore = object : BaseAdapter() {
                    override fun getCount() = lista.size
                    override fun getItem(p: Int): Any = lista[p].nome
                    override fun getItemId(p: Int) = p.toLong()
                    override fun getView(p: Int, v: View?, parent: ViewGroup?): View {
                        val pad = dpfnz(12)
                        return LinearLayout(this@AttivitaImpostazioni).apply {
                            orientation = LinearLayout.VERTICAL; setPadding(pad, pad / 2, pad, pad / 2)
                            addView(TextView(this@AttivitaImpostazioni).apply {
                                text = lista[p].nome; textSize = 16f; setTypeface(null, android.graphics.Typeface.BOLD)
                            })
                            addView(TextView(this@AttivitaImpostazioni).apply {
                                text = lista[p].uso; textSize = 13f; alpha = 0.7f
                            })
                        }
                    }
                }
                // Tapping a row deletes that device by its id. The neutral button sends the
                // literal id "tutti".
                AlertDialog.Builder(this).setTitle("Dispositivi fidati: tocca per eliminare")
                    .setAdapter(adattatore) { _, p -> eliminafidatofnz(lista[p].id) }
                    .setNeutralButton("Elimina tutti") { _, _ -> eliminafidatofnz("tutti") }
                    .setNegativeButton("Chiudi", null).show()
            }
        }.start()
    }

    /**
     * Sends the deletion, reports the result and, on success, calls mostrafidatifnz again. The
     * list shown afterwards is fetched fresh from the server.
     */
    fun eliminafidatofnz(id: String) {
        Thread {
            val r = Rete.chiamafnz("fidatielimina", JSONObject().put("id", id))
            messaggiofnz(if (Rete.okfnz(r)) "Dispositivo eliminato." else Rete.testoerrorefnz(r))
            if (Rete.okfnz(r)) runOnUiThread { mostrafidatifnz() }
        }.start()
    }

    /**
     * Builds the view tree by hand. The order of the listOf call below sets the top-to-bottom
     * order of the controls.
     */
    override fun onCreate(stato: Bundle?) { super.onCreate(stato)
        title = "Impostazioni"
        val radice = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dpfnz(16),dpfnz(16),dpfnz(16),dpfnz(16)) }
        val etichettavalori = TextView(this).apply { text = "Valori da memorizzare (1-20)" }
        // Spinner positions 0..19 stand for values 1..20. The stored value is clamped into that
        // range: 25 selects position 19 and 0 selects position 0.
        val scelta = Spinner(this).apply { adapter = ArrayAdapter(this@AttivitaImpostazioni, android.R.layout.simple_spinner_dropdown_item, (1..20).map { it.toString() }); setSelection(max(0, min(19, Sessione.glomaxvalori - 1))) }
        val sensibili = CheckBox(this).apply { text = "Memorizza anche i contenuti segnalati come sensibili dai gestori di password (vale per l'exe Windows)"; isChecked = Sessione.glosalvasensibili }
        val salva = Button(this).apply { text = "Salva impostazioni" }
        val cambiapsw = Button(this).apply { text = "Cambia password" }
        val stato2f = TextView(this); val bottone2f = Button(this); stato2f.setPadding(0, dpfnz(16), 0, 0)
        // Reads Sessione.glototpattivo to set both the status text and the button label, then
        // restyles the button. It is passed as the finito callback so the labels refresh after a
        // toggle succeeds.
        fun aggiorna2f() { stato2f.text = "Verifica in due passaggi: " + (if (Sessione.glototpattivo) "attiva." else "non attiva."); bottone2f.text = if (Sessione.glototpattivo) "Disattiva verifica in due passaggi" else "Attiva verifica in due passaggi"; Tema.bottonefnz(this, bottone2f) }
        aggiorna2f()
        val fidati = Button(this).apply { text = "Dispositivi fidati" }
        val eliminaaccount = Button(this).apply { text = "Elimina il mio account..." }
        // Must be assigned before the listOf below, because it dereferences glomessaggio with !!.
        glomessaggio = TextView(this)
        val nota = TextView(this).apply { text = "Per condividere anche i file usa CondividiFile (Windows e Android)."; setPadding(0,dpfnz(16),0,0) }
        listOf(etichettavalori, scelta, sensibili, salva, cambiapsw, stato2f, bottone2f, fidati, eliminaaccount, glomessaggio!!, nota).forEach{ radice.addView(it) }
        setContentView(Cornice.avvolgifnz(this, ScrollView(this).apply { addView(radice, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) }))

        // The value sent is position + 1, and the checkbox is encoded as 1 or 0.
        salva.setOnClickListener { val m = scelta.selectedItemPosition + 1; val sens = if (sensibili.isChecked) 1 else 0
            Thread { val r = Rete.chiamafnz("salvaimpostazioni", JSONObject().put("maxvalori", m).put("salvasensibili", sens))
                // Server values win. If they are absent, maxvalori falls back to the value sent,
                // but salvasensibili falls back to 0, which means off.
                if (Rete.okfnz(r)) { Sessione.glomaxvalori = r.optInt("maxvalori", m); Sessione.glosalvasensibili = r.optInt("salvasensibili", 0) == 1; Sessione.salvafnz(this); messaggiofnz("Impostazioni salvate.") } else messaggiofnz(Rete.testoerrorefnz(r)) }.start() }
        cambiapsw.setOnClickListener {
            val attuale = campopasswordfnz("Password attuale")
            val nuova = campopasswordfnz("Nuova password (almeno 10 caratteri)", "nuovapassword")
            val ripeti = campopasswordfnz("Ripeti nuova password", "nuovapassword")
            val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dpfnz(16), dpfnz(8), dpfnz(16), 0); addView(attuale); addView(nuova); addView(ripeti) }
            // NB: nessuna password in Toast/messaggi: restano solo nei campi (mascherati).
            AlertDialog.Builder(this).setTitle("Cambia password").setView(layout)
                .setPositiveButton("Cambia") { _, _ -> val a = attuale.text.toString(); val n = nuova.text.toString()
                    // Checked on the UI thread before any request. The dialog still closes, and
                    // the error goes to the status line.
                    if (n.length < 10) { messaggiofnz("La nuova password deve avere almeno 10 caratteri."); return@setPositiveButton }
                    if (n != ripeti.text.toString()) { messaggiofnz("Le due password non coincidono."); return@setPositiveButton }
                    messaggiofnz("Operazione in corso...")
                    // Key derivation and the request both run inside cambiapasswordfnz on this
                    // worker thread.
                    Thread { cambiapasswordfnz(a, n) }.start() }
                .setNegativeButton("Annulla", null).show()
        }
        // The current flag decides which flow runs. Each flow calls aggiorna2f only after the
        // server confirms.
        bottone2f.setOnClickListener { if (Sessione.glototpattivo) disattivaduefnz { aggiorna2f() } else attivaduefnz { aggiorna2f() } }
        fidati.setOnClickListener { mostrafidatifnz() }
        eliminaaccount.setOnClickListener {
            val pw = campopasswordfnz("Password attuale")
            // The password is read only when "Elimina" is pressed. Cancelling sends nothing.
            val contenitore = LinearLayout(this).apply { setPadding(dpfnz(16), dpfnz(8), dpfnz(16), 0); addView(pw, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
            AlertDialog.Builder(this).setTitle("Elimina account")
                .setMessage("Verranno eliminati definitivamente il tuo account e tutti i tuoi dati.").setView(contenitore)
                .setPositiveButton("Elimina") { _, _ -> val d = pw.text.toString(); messaggiofnz("Operazione in corso..."); Thread { eliminaaccountfnz(d) }.start() }
                .setNegativeButton("Annulla", null).show()
        }
    }

    // Attiva la verifica in due passaggi mostrando il segreto da inserire nell'app
    // di autenticazione e chiedendo il primo codice per confermare.
    fun attivaduefnz(finito: () -> Unit) {
        // Uses two round trips. "duefattoriprepara" returns the secret, then "duefattoriattiva"
        // checks the first code. Local state changes only after the second call succeeds.
        Thread {
            val r = Rete.chiamafnz("duefattoriprepara")
            runOnUiThread {
                if (!Rete.okfnz(r)) { glomessaggio?.text = Rete.testoerrorefnz(r); return@runOnUiThread }
                val corpo = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dpfnz(16), dpfnz(8), dpfnz(16), 0) }
                // With keyListener set to null the secret cannot be edited but can still be
                // selected and copied.
                val segreto = EditText(this).apply { setText(r.optString("segreto")); setTextIsSelectable(true); keyListener = null }
                val campocodice = EditText(this).apply { hint = "Codice a 6 cifre"; inputType = InputType.TYPE_CLASS_NUMBER }
                // QR scansionabile + segreto testuale.
                val url = "otpauth://totp/BloccoNote:" + Uri.encode(Sessione.gloutente) + "?secret=" + r.optString("segreto") + "&issuer=BloccoNote"
                // If QR generation returns null, only the text secret is shown.
                QrPuro.immaginefnz(url, dpfnz(220))?.let { bmp ->
                    corpo.addView(ImageView(this).apply { setImageBitmap(bmp); scaleType = ImageView.ScaleType.FIT_CENTER }, LinearLayout.LayoutParams(dpfnz(220), dpfnz(220)))
                }
                corpo.addView(segreto)
                corpo.addView(campocodice)
                AlertDialog.Builder(this).setTitle("Attiva verifica in due passaggi")
                    .setMessage("Inserisci questo segreto nella app di autenticazione (Google Authenticator, Aegis, ecc.), poi digita il codice a 6 cifre.").setView(ScrollView(this).apply { addView(corpo) })
                    .setPositiveButton("Conferma") { _, _ ->
                        val codice = campocodice.text.toString().trim()
                        Thread {
                            val r2 = Rete.chiamafnz("duefattoriattiva", JSONObject().put("codice", codice))
                            runOnUiThread {
                                // Sets the flag, saves it and refreshes the labels before showing
                                // the recovery codes. The codes are joined one per line and shown
                                // in a single dialog.
                                if (Rete.okfnz(r2)) { Sessione.glototpattivo = true; Sessione.salvafnz(this); finito()
                                    val arr = r2.getJSONArray("recupero")
                                    val elenco = (0 until arr.length()).joinToString("\n") { arr.getString(it) }
                                    AlertDialog.Builder(this).setTitle("Codici di recupero")
                                        .setMessage("Codici monouso: conservali in un posto sicuro, non verranno piu' mostrati.\n\n$elenco")
                                        .setPositiveButton("Chiudi", null).show()
                                    glomessaggio?.text = "Verifica in due passaggi attivata." } else glomessaggio?.text = Rete.testoerrorefnz(r2)
                            }
                        }.start()
                    }.setNegativeButton("Annulla", null).show()
            }
        }.start()
    }

    /**
     * Asks for one code in a plain text field, so the same dialog accepts both app codes and
     * recovery codes.
     */
    fun disattivaduefnz(finito: () -> Unit) {
        val campocodice = EditText(this).apply { hint = "Codice (app o di recupero)"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS }
        AlertDialog.Builder(this).setTitle("Disattiva verifica in due passaggi")
            .setView(LinearLayout(this).apply { setPadding(dpfnz(16), dpfnz(8), dpfnz(16), 0); addView(campocodice, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) })
            .setPositiveButton("Disattiva") { _, _ ->
                val codice = campocodice.text.toString().trim()
                Thread {
                    val r = Rete.chiamafnz("duefattoridisattiva", JSONObject().put("codice", codice))
                    runOnUiThread {
                        // On success the flag is cleared and saved before finito refreshes the
                        // labels.
                        if (Rete.okfnz(r)) { Sessione.glototpattivo = false; Sessione.salvafnz(this); finito(); glomessaggio?.text = "Verifica in due passaggi disattivata." }
                        else glomessaggio?.text = Rete.testoerrorefnz(r)
                    }
                }.start()
            }.setNegativeButton("Annulla", null).show()
    }

    // Cambio password: riautentica con la vecchia password e ricifra la stessa
    // chiave dati con la chiave derivata dalla nuova password.
    fun cambiapasswordfnz(vecchia: String, nuova: String) {
        // Returns before any request when the session holds no data key.
        val chiave = Sessione.glochiavedati ?: return
        // Re-derives the old key with the stored salt. Its authfnz value proves the old password
        // to the server.
        val vecchio = Cifratura.derivafnz(vecchia, Sessione.glosale, Sessione.gloiterazioni)
        // A fresh 16-byte salt is used for the new password, and the iteration count stays the
        // same.
        val sale2 = Cifratura.casualifnz(16)
        val nuovaderivata = Cifratura.derivafnz(nuova, sale2, Sessione.gloiterazioni)
        // The data key itself does not change. Only its wrapped copy is replaced, encrypted under
        // the KEK derived from the new password.
        val corpo = JSONObject()
            .put("auth", Cifratura.authfnz(vecchio))
            .put("nuovosale", Base64.encodeToString(sale2, Base64.NO_WRAP))
            .put("iterazioni", Sessione.gloiterazioni)
            .put("nuovaauth", Cifratura.authfnz(nuovaderivata))
            .put("chiavecifrata", Cifratura.cifrafnz(Cifratura.kekfnz(nuovaderivata), chiave))
        val r = Rete.chiamafnz("cambiapassword", corpo)
        // The local salt is replaced only after the server accepts. On failure the old salt stays,
        // so the old password still derives the same key.
        if (Rete.okfnz(r)) { Sessione.glosale = sale2; Sessione.salvafnz(this); messaggiofnz("Password cambiata.") }
        else messaggiofnz(Rete.testoerrorefnz(r))
    }

    /**
     * Uses the same old-password proof as the password change, sent as "auth".
     */
    fun eliminaaccountfnz(password: String) {
        val vecchio = Cifratura.derivafnz(password, Sessione.glosale, Sessione.gloiterazioni)
        val r = Rete.chiamafnz("eliminaaccount", JSONObject().put("auth", Cifratura.authfnz(vecchio)))
        // On success the stored session is cleared and finishAffinity closes every activity in the
        // task.
        if (Rete.okfnz(r)) runOnUiThread { Sessione.cancellafnz(this); finishAffinity() }
        else messaggiofnz(Rete.testoerrorefnz(r))
    }
}
