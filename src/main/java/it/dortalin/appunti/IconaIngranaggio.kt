package it.dortalin.appunti

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.min

// Icona dell'ingranaggio disegnata a mano nel colore d'accento del tema:
// un anello centrale e i denti ruotati attorno al centro della vista.
class IconaIngranaggio(contesto: Context) : View(contesto) {

    val glopennello = Paint(Paint.ANTI_ALIAS_FLAG)
    var glodenti = 8

    override fun onDraw(tela: Canvas) {
        // With a 90 px short side rh is 62, so tooth tips sit about 28 px from the centre.
        val rh = min(width, height) * 0.62f / 0.9f   // scala dell'ingranaggio
        val gloxc = width / 2f
        val gloyc = height / 2f

        glopennello.color = Tema.colorefnz(context, R.color.accento)

        // corpo ad anello
        glopennello.style = Paint.Style.STROKE
        glopennello.strokeWidth = 0.22f * rh
        val gloaroin = 0.31f * rh
        // Radius 0.20·rh with a 0.22·rh stroke: the ring spans 0.09·rh to 0.31·rh, so teeth
        // starting at 0.15·rh overlap it.
        tela.drawCircle(gloxc, gloyc, gloaroin - (0.11f * rh), glopennello)

        // denti: rettangolini arrotondati ruotati attorno al centro
        glopennello.style = Paint.Style.FILL
        repeat(glodenti) { glodente ->
            tela.save()
            tela.rotate(360f * glodente / glodenti, gloxc, gloyc)
            val raggiodop = rh * 0.45f
            val ragginei = rh * 0.15f
            val meza = rh * 0.10f
            val rettan = RectF(gloxc - meza, gloyc - raggiodop, gloxc + meza, gloyc - ragginei)
            tela.drawRoundRect(rettan, 2f, 2f, glopennello)
            tela.restore()
        }
    }
}
