/*
 * Turns a list of Voce items into list rows: each getView call builds a new TextView or ImageView
 * and ignores the vista argument. Image items carry Base64 data. That data is decoded into a
 * downscaled Bitmap the first time its id is shown and then kept in glominiature, keyed by id. The
 * data only changes through aggiornafnz, which replaces the list, drops cached bitmaps for ids no
 * longer present and triggers a redraw.
 */
package it.dortalin.appunti

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

// Costruisce le righe dell'elenco (BaseAdapter):
// testo = TextView, immagine = ImageView con miniatura caricata una volta
// sola e tenuta in cache, riusata tra gli aggiornamenti se l'elemento esiste ancora.
class AdattatoreVoci(var contesto: Context) : BaseAdapter() {
    var elementi: List<Voce> = emptyList()
    /**
     * Also holds null for images that failed to decode, so a broken item is not decoded again on
     * every redraw.
     */
    var glominiature = HashMap<String, Bitmap?>()

    // Tiene in cache solo le miniature degli elementi ancora presenti.
    fun aggiornafnz(nuovi:List<Voce>) {
        elementi = nuovi
        val vivi = nuovi.map{ it.id }.toSet()
        glominiature.keys.retainAll(vivi)
        notifyDataSetChanged()
    }

    // Calcola il parametro inSampleSize (potenza di due) per la seconda
    // decodifica di BitmapFactory.decodeByteArray(), in modo che l'altezza
    // ridotta non scenda mai sotto l'altezza massima richiesta.
    fun calcolacampionamentofnz(altezzaoriginale:Int, altezzamassima:Int):Int {
        var campionamento = 1
        if (altezzamassima<=0) { return campionamento }
        var altezza = altezzaoriginale
        while (true) {
            altezza = altezza/2
            // Example: original 1000 px, maximum 320 px: 500 is not below 320, so the factor
            // becomes 2; 250 is below, so 2 is returned and the decoded height is 500. Any
            // original under twice the maximum returns 1.
            if (altezza<altezzamassima) { break }
            campionamento = campionamento*2
        }
        return campionamento
    }

    override fun getCount() : Int { return elementi.size }
    override fun getItem(posizione: Int) : Any { return elementi[posizione] }
    /**
     * Ids are positions, so they do not stay with an item across updates.
     */
    override fun getItemId(posizione: Int) : Long { return posizione.toLong() }

    override fun getView(posizione: Int, vista: View?, genitore: ViewGroup?) : View {
        val voce = elementi[posizione]
        // 10 dp converted to pixels, used as padding on both kinds of row.
        val spaziatura = (10*contesto.resources.displayMetrics.density).toInt()
        if (voce.tipo=="immagine") {
            val imgvista = ImageView(contesto)
            imgvista.setPadding(spaziatura, spaziatura, spaziatura, spaziatura)
            imgvista.adjustViewBounds = true
            val altezzamassima = (160*contesto.resources.displayMetrics.density).toInt()
            imgvista.maxHeight = altezzamassima
            if (!glominiature.containsKey(voce.id)) {
                try {
                    val bytes = Base64.decode(voce.dati, Base64.NO_WRAP)
                    val opzioni = BitmapFactory.Options()
                    // The first pass reads only the dimensions into opzioni.outHeight without
                    // allocating pixels; the second pass decodes with the derived sample size.
                    opzioni.inJustDecodeBounds = true
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opzioni)
                    val opzioni2 = BitmapFactory.Options()
                    opzioni2.inSampleSize = calcolacampionamentofnz(opzioni.outHeight, altezzamassima)
                    glominiature[voce.id] = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opzioni2)
                }
                catch (e:Exception) { glominiature[voce.id] = null }
            }
            imgvista.setImageBitmap(glominiature[voce.id])
            if (voce.extra) { imgvista.setBackgroundColor(0x33FFC107) }
            return imgvista
        }
        else {
            val txtvista = TextView(contesto)
            txtvista.setPadding(spaziatura, spaziatura, spaziatura, spaziatura)
            txtvista.maxLines = 4
            txtvista.ellipsize = TextUtils.TruncateAt.END
            txtvista.text = if (voce.extra) "[extra] ${voce.dati}" else voce.dati
            if (voce.extra) { txtvista.setBackgroundColor(0x33FFC107) }
            return txtvista
        }
    }
}
