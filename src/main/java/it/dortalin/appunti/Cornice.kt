package it.dortalin.appunti

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

// Cornice di ogni schermata: barra del titolo in alto, contenuto sotto sullo
// sfondo del tema, e il tema applicato a tutto l'albero.
object Cornice {

    /** dp in pixel, troncando, come AttivitaImpostazioni.dpfnz. */
    fun dpfnz(contesto: Context, dp: Int) = (dp * contesto.resources.displayMetrics.density).toInt()

    fun avvolgifnz(attivita: Activity, contenuto: View): View {
        val radice = LinearLayout(attivita).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Tema.colorefnz(attivita, R.color.sfondo))
        }
        val barra = TextView(attivita).apply {
            text = attivita.title; textSize = 20f
            setTextColor(Tema.colorefnz(attivita, R.color.testobottone))
            setBackgroundColor(Tema.colorefnz(attivita, R.color.titlebar))
            setPadding(dpfnz(attivita, 16), dpfnz(attivita, 12), dpfnz(attivita, 16), dpfnz(attivita, 12))
        }
        radice.addView(barra, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        radice.addView(contenuto, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        Tema.applicafnz(attivita, radice)
        return radice
    }
}
