package it.dortalin.appunti

import org.json.JSONArray
import org.json.JSONObject

// Stato in memoria degli appunti, allineato all'indice del server.
// sincronizzafnz() confronta l'indice col contenuto attuale e scarica solo
// gli id nuovi (fino a 20 per chiamata), poi rimuove dalla lista quelli non
// più presenti nell'indice e riallinea il flag `extra`.
object Archivio {
    var glovoci = mutableListOf<Voce>()
    var glosessionescaduta = "SESSIONESCADUTA"
    var glolistapiena = "LISTAEXTRAPIENA"
    var glolimitetesto = 500000

    fun svuotafnz() {
        synchronized(glovoci){ glovoci.clear() }
    }

    fun copiafnz() : List<Voce> {
        synchronized(glovoci){ return glovoci.toList() }
    }

    // Una passata: legge l'indice, scarica e decifra fino a 20 id nuovi,
    // riallinea rimozioni e flag extra. Ritorna "" se riuscita, altrimenti
    // il messaggio di errore.
    fun sincronizzafnz() : String {
        val risposta = Rete.chiamafnz("indice")
        if (!Rete.okfnz(risposta)) {
            // A 401 becomes the expired-session marker, so callers can tell it apart from other
            // server errors.
            if (risposta.optInt("stato")==401) { return glosessionescaduta }
            return Rete.testoerrorefnz(risposta)
        }
        val indice = risposta.getJSONArray("elementi")
        val idVivi = ArrayList<String>()
        // id -> extra
        val extraVivi = HashMap<String,Boolean>()
        for (iX in 0 until indice.length()) {
            val o = indice.getJSONObject(iX)
            idVivi.add(o.getString("id"))
            extraVivi[o.getString("id")] = o.optInt("extra",0) == 1
        }
        // A missing key counts as an expired session. This is checked only after the index call
        // has succeeded.
        val chiaveDati = Sessione.glochiavedati ?: return glosessionescaduta

        // Quali id dell'indice non sono ancora in memoria, al massimo 20.
        val daScaricare = synchronized(glovoci) {
            // Ids are picked in index order, and anything past the first 20 is fetched by later
            // calls.
            idVivi.filter{ idv -> glovoci.none{ v -> v.id==idv } }.take(20)
        }

        // Fallimenti di decifratura: scartati, verranno richiesti di nuovo
        // alla prossima chiamata (non bloccano il resto della cartella).
        val nuovi = ArrayList<Voce>()
        if (daScaricare.isNotEmpty()) {
            val corpo = JSONObject().put("ids", JSONArray(daScaricare))
            val lett = Rete.chiamafnz("leggi", corpo)
            // If this request fails, the pass still continues: nothing new is added, but removals
            // and extra flags are still applied.
            if (Rete.okfnz(lett)) {
                val elementi = lett.getJSONArray("elementi")
                for (iX in 0 until elementi.length()) {
                    val o = elementi.getJSONObject(iX)
                    try {
                        val testo = Cifratura.decifrafnz(chiaveDati, o.getString("cifrato")).toString(Charsets.UTF_8)
                        val dati = JSONObject(testo)
                        val tipo = dati.getString("tipo")
                        // Unknown types are skipped. Since they never enter memory, they are
                        // requested again on every pass.
                        if (tipo!="testo" && tipo!="immagine") { continue }
                        nuovi.add(Voce(o.getString("id"), o.getLong("creato"), tipo, dati.getString("dati"), dati.optString("mime",""), o.optInt("extra",0)==1))
                    }
                    catch (e:Exception) { continue }
                }
            }
        }

        synchronized(glovoci) {
            // Every new item comes from the index, so the removal below keeps it; one that a
            // concurrent pass has already added is not added twice.
            glovoci.addAll(nuovi.filter{ n -> glovoci.none{ v -> v.id==n.id } })
            // Rispecchia l'indice: rimuove quanto non vi compare più.
            glovoci.removeAll{ v -> !idVivi.contains(v.id) }
            // The index decides extra and overrides the value read with the item.
            for (v in glovoci) { v.extra = extraVivi[v.id] ?: false }
            // Prima gli extra, poi il più recente.
            glovoci.sortWith(compareByDescending<Voce>{ it.extra }.thenByDescending{ it.creato })
        }
        return ""
    }

    fun aggiungifnz(tipo: String, dati: String, mime: String) : String {
        val chiaveDati = Sessione.glochiavedati ?: return glosessionescaduta
        val plain = JSONObject().put("tipo", tipo).put("dati", dati).put("mime", mime).toString().toByteArray(Charsets.UTF_8)
        val corpo = JSONObject().put("id", Cifratura.nuovoidfnz()).put("cifrato", Cifratura.cifrafnz(chiaveDati, plain))
        val risposta = Rete.chiamafnz("aggiungi", corpo)
        if (Rete.okfnz(risposta)) { return "" }
        if (risposta.optInt("stato")==401) { return glosessionescaduta }
        return Rete.testoerrorefnz(risposta)
    }

    // Con sostituisci non vuoto viene inviato anche l'id dell'elemento da
    // sostituire.
    fun impostaextrafnz(id: String, stato: Boolean, sostituisci: String) : String {
        val corpo = JSONObject().put("id", id).put("extra", if (stato) 1 else 0)
        if (sostituisci.length>0) { corpo.put("sostituisci", sostituisci) }
        val risposta = Rete.chiamafnz("extra", corpo)
        if (Rete.okfnz(risposta)) { return "" }
        // This runs before the 401 check: a 409 carrying pieno means the extra list is full.
        if (risposta.optInt("stato")==409 && risposta.optBoolean("pieno",false)) { return glolistapiena }
        if (risposta.optInt("stato")==401) { return glosessionescaduta }
        return Rete.testoerrorefnz(risposta)
    }

    fun eliminafnz(id: String) : String {
        val corpo = JSONObject().put("id", id)
        val risposta = Rete.chiamafnz("elimina", corpo)
        if (Rete.okfnz(risposta)) { return "" }
        if (risposta.optInt("stato")==401) { return glosessionescaduta }
        return Rete.testoerrorefnz(risposta)
    }
}
