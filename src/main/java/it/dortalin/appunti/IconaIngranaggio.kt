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
        // With a 90 px short side scala is 62, so tooth tips sit about 28 px from the centre.
        val scala = min(width, height) * 0.62f / 0.9f   // scala dell'ingranaggio
        val centrox = width / 2f
        val centroy = height / 2f

        glopennello.color = Tema.colorefnz(context, R.color.accento)

        // corpo ad anello
        glopennello.style = Paint.Style.STROKE
        glopennello.strokeWidth = 0.22f * scala
        val esternoanello = 0.31f * scala
        // Radius 0.20·scala with a 0.22·scala stroke: the ring spans 0.09·scala to 0.31·scala,
        // so teeth starting at 0.15·scala overlap it.
        tela.drawCircle(centrox, centroy, esternoanello - (0.11f * scala), glopennello)

        // denti: rettangolini arrotondati ruotati attorno al centro
        glopennello.style = Paint.Style.FILL
        repeat(glodenti) { dente ->
            tela.save()
            tela.rotate(360f * dente / glodenti, centrox, centroy)
            val raggiopunta = scala * 0.45f
            val raggiobase = scala * 0.15f
            val mezzalarghezza = scala * 0.10f
            val rettangolo = RectF(centrox - mezzalarghezza, centroy - raggiopunta, centrox + mezzalarghezza, centroy - raggiobase)
            tela.drawRoundRect(rettangolo, 2f, 2f, glopennello)
            tela.restore()
        }
    }
}
