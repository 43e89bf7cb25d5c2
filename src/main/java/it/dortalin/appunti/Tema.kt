/*
 * Restyles a view tree in one recursive pass. applicafnz visits every descendant, sending buttons
 * to bottonefnz and text fields to campofnz, and both build a rounded, bordered background through
 * sagomafnz. A button's fill colour comes from ruolofnz matching its text at call time, so text
 * changed later keeps the old colour until the pass runs again.
 */
package it.dortalin.appunti

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

/** Applicatore del tema: forza il look di bottoni e caselle di testo
 *  sull'intera gerarchia di viste, classificando ogni bottone per ruolo
 *  a partire dal suo testo. */
object Tema {

    /** Traduce un colore di risorsa nel valore a runtime. */
    fun colorefnz(contesto: Context, risorsa: Int): Int =
        contesto.getColor(risorsa)

    /**
     * Builds a new drawable on each call with a 1 dp border and 6 dp corners; both colour
     * arguments are resource ids, not resolved colours.
     */
    fun sagomafnz(contesto: Context, riempimento: Int, bordo: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(colorefnz(contesto, riempimento))
            setStroke(Cornice.dpfnz(contesto, 1), colorefnz(contesto, bordo))
            cornerRadius = Cornice.dpfnz(contesto, 6).toFloat()
        }
    }

    fun ruolofnz(testo: String): Int {
        val t = testo.trim()
        val distruttivi = arrayOf("Elimina", "Disattiva", "Cancella", "Rimuovi")
        // Destructive prefixes are checked first and match any start, so "Cancellazione" also gets
        // the destructive colour.
        for (d in distruttivi) if (t.startsWith(d, ignoreCase = true)) return R.color.bottonedistruttivo
        val primari = arrayOf("Accedi", "Salva", "OK", "Conferma", "Attiva", "Togli", "Cambia")
        // A primary word matches only alone or followed by a space: "Salva" and "Salva nota"
        // match, while "Salvataggio" falls through to neutral.
        for (p in primari) if (t.equals(p, ignoreCase = true) || t.startsWith("$p ", ignoreCase = true)) return R.color.bottoneprimario
        return R.color.bottoneneutro
    }

    fun bottonefnz(contesto: Context, pulsante: Button) {
        pulsante.background = sagomafnz(contesto, ruolofnz(pulsante.text.toString()), R.color.bordoinput)
        pulsante.setTextColor(colorefnz(contesto, R.color.testobottone))
        pulsante.isAllCaps = false
    }

    fun campofnz(contesto: Context, campo: EditText) {
        campo.background = sagomafnz(contesto, R.color.sfondoinput, R.color.bordoinput)
        campo.setTextColor(colorefnz(contesto, R.color.testoinput))
        campo.setHintTextColor(colorefnz(contesto, R.color.bordoinput))
        val p = Cornice.dpfnz(contesto, 10)
        campo.setPadding(p, p, p, p)
    }

    fun applicafnz(contesto: Context, vista: View) {
        when (vista) {
            is Button -> {
                bottonefnz(contesto, vista)
                val lp = vista.layoutParams
                // Only a zero top margin is replaced, so a margin set elsewhere is kept;
                // reassigning layoutParams makes the view request a new layout.
                if (lp is ViewGroup.MarginLayoutParams && lp.topMargin == 0) {
                    lp.topMargin = Cornice.dpfnz(contesto, 6)
                    vista.layoutParams = lp
                }
            }
            is EditText -> campofnz(contesto, vista)
        }
        if (vista is ViewGroup) {
            for (i in 0 until vista.childCount) applicafnz(contesto, vista.getChildAt(i))
        }
    }
}
