package it.dortalin.appunti

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// ============================================================
// Rete - comunicazione con l'API (api.php) in HTTPS
// ============================================================
object Rete {
    var gloserver: String = "https://www.server.example/appunti/api.php"
    var glotoken: String = ""
    // glotimeoutms: limiti di attesa per chiamata (connessione e lettura)
    var glotimeoutms: Int = 20000
    // tentativi in più dopo il primo, ritentati solo se la connessione non si apre
    // (una richiesta già partita non si ripete)
    var gloripetizioni: Int = 2

    // -------- errorefnz --------
    fun errorefnz(messaggio: String): JSONObject {
        // A "stato" of 0 marks a local failure with no HTTP status, which is distinct from any
        // real response code.
        return JSONObject().put("ok", false).put("errore", messaggio).put("stato", 0)
    }

    // -------- okfnz --------
    fun okfnz(risposta: JSONObject): Boolean = risposta.optBoolean("ok", false)

    // -------- testoerrorefnz --------
    fun testoerrorefnz(risposta: JSONObject): String = risposta.optString("errore", "Errore sconosciuto.")

    // -------- stessaorigine --------
    // stesso protocollo, host e porta
    private fun stessaorigine(a: URL, b: URL): Boolean {
        val portaA = if (a.port == -1) a.defaultPort else a.port
        val portaB = if (b.port == -1) b.defaultPort else b.port
        return a.protocol.equals(b.protocol, ignoreCase = true) &&
            a.host.equals(b.host, ignoreCase = true) &&
            portaA == portaB
    }

    // -------- chiamafnz --------
    // POST della richiesta: il corpo JSON, l'intestazione del gettone (se c'e') e la durata di attesa
    fun chiamafnz(azione: String, dati: JSONObject = JSONObject()): JSONObject {
        // The action is written into the caller's own object, so "dati" still holds "azione" after
        // the call.
        dati.put("azione", azione)
        val corpo = dati.toString().toByteArray(Charsets.UTF_8)
        // reindirizzamenti seguiti in tutto, fra tutti i tentativi
        var saltiRedir = 0
        // chiamata ripetuta fino a gloripetizioni volte in più
        repeat(gloripetizioni + 1) {
            var conn: HttpURLConnection? = null
            var inviata = false
            try {
                conn = URL(gloserver).openConnection() as HttpURLConnection
                // Redirects are handled below, so each target's origin is checked before it is
                // followed.
                conn.instanceFollowRedirects = false
                conn.requestMethod = "POST"
                conn.connectTimeout = glotimeoutms
                conn.readTimeout = glotimeoutms
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                if (glotoken.isNotEmpty()) conn.setRequestProperty("X-Appunti-Token", glotoken)
                conn.outputStream.use { it.write(corpo) }
                inviata = true
                // seguo fino a cinque reindirizzamenti verso lo stesso protocollo, host e porta;
                // ognuno aggiorna il server e consuma un tentativo
                val codice = conn.responseCode
                val luogo = conn.getHeaderField("Location")
                // The count spans all attempts. After five hops, a 3xx response is read as the
                // body like any other response.
                if (codice in 300..399 && luogo != null && saltiRedir < 5) {
                    val attuale = URL(gloserver)
                    val destinazione = URL(attuale, luogo)
                    if (!stessaorigine(attuale, destinazione)) {
                        return errorefnz("Reindirizzamento non consentito.")
                    }
                    saltiRedir++
                    gloserver = destinazione.toString()
                    return@repeat
                }
                // la risposta (in caso di errore HTTP e' scritta sul flusso di errore)
                val flusso = if (codice < 400) conn.inputStream else conn.errorStream
                val testo = flusso?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                    ?: throw Exception("Nessuna risposta")
                val risposta = JSONObject(testo)
                risposta.put("stato", codice)
                return risposta
            } catch (e: Exception) {
                if (inviata) return errorefnz("Nessuna risposta valida dal server.")
                // breve pausa prima del tentativo successivo
                Thread.sleep(500)
            } finally {
                conn?.disconnect()
            }
        }
        // This is reached when every attempt failed or was spent on a redirect.
        return errorefnz("Server non raggiungibile.")
    }
}
