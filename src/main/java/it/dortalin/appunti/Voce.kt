package it.dortalin.appunti

/** Una Voce e' un pacchetto di dati: identificativo, istante di creazione,
 *  tipo, dati e tipo MIME, piu' un indicatore extra (false di default). */
class Voce(
    var id: String,
    var creato: Long,
    var tipo: String,
    var dati: String,
    var mime: String,
    var extra: Boolean = false
)
