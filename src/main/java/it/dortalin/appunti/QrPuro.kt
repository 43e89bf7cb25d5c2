package it.dortalin.appunti

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.abs
import kotlin.math.max

// Generatore QR statico: byte mode, correzione errori L, versioni 1-6,
// maschera fissa a scacchiera.

object QrPuro {

    private fun aggiungibitfnz(lista: MutableList<Int>, valore: Int,
                         bit: Int) {
        for (i in bit - 1 downTo 0) lista.add((valore shr i) and 1)
    }

    // Campo GF(256) col polinomio 0x11D (standard QR).
    val gloesponentigf = IntArray(512)
    val glologgf = IntArray(256)

    init {
        var x = 1
        // x runs through all 255 non-zero field elements, so every log entry but index 0 is
        // filled.
        for (i in 0 until 255) {
            gloesponentigf[i] = x
            glologgf[x] = i
            x = x shl 1
            if (x and 0x100 != 0) x = x xor 0x11D
        }
        // tabella degli esponenti raddoppiata per evitare il modulo 255
        for (i in 255 until 512) gloesponentigf[i] = gloesponentigf[i - 255]
    }

    fun moltiplicafnz(a: Int, b: Int): Int {
        if (a == 0 || b == 0) return 0
        // Log sums reach at most 254 + 254 = 508, inside the doubled table; zero has no logarithm,
        // hence the early return.
        return gloesponentigf[glologgf[a] + glologgf[b]]
    }
    /**
     * Returns grado parity codewords, highest degree first: the remainder of the data, shifted by
     * grado places, divided by the generator. grado must be at least 1.
     */
    fun calcolaeccfnz(dati: List<Int>, grado: Int): IntArray {
        val coeffs = IntArray(grado)
        coeffs[grado - 1] = 1
        var root = 1
        for (i in 0 until grado) {
            // moltiplica il polinomio generatore per (x - root)
            for (j in 0 until grado) {
                coeffs[j] = moltiplicafnz(coeffs[j], root)
                if (j + 1 < grado) coeffs[j] = coeffs[j] xor coeffs[j + 1]
            }
            root = moltiplicafnz(root, 0x02)
        }
        val resto = IntArray(grado)
        for (b in dati) {
            // Leading term of the running remainder; the shift drops it, then the generator scaled
            // by it is XORed in.
            val fattore = b xor resto[0]
            System.arraycopy(resto, 1, resto, 0, grado - 1)
            resto[grado - 1] = 0
            for (j in 0 until grado)
                resto[j] = resto[j] xor moltiplicafnz(coeffs[j], fattore)
        }
        return resto
    }

    // versione → { dati totali, blocchi, parità per blocco } (errori L).
    val glotabellaversioni = arrayOf(
        intArrayOf(19, 1, 7),    // v1,  21×21
        intArrayOf(34, 1, 10),   // v2,  25×25
        intArrayOf(55, 1, 15),   // v3,  29×29
        intArrayOf(80, 1, 20),   // v4,  33×33
        intArrayOf(108, 1, 26),  // v5,  37×37
        intArrayOf(136, 2, 18)   // v6,  41×41
    )
    // allineamento: il centro del riquadro di allineamento piu'
    // esterno del simbolo (da v2); v1 non ne ha.
    val glocentrialline = intArrayOf(0, 0, 18, 22, 26, 30, 34)

    // matrice finale (true = modulo nero), maschera fissa 0.
    fun generafnz(testo: String): Array<BooleanArray>? {
        val byte = testo.toByteArray(Charsets.UTF_8)
        // serve la versione più piccola che tiene i dati.
        var versione = 0
        for (v in 1..6) {
            // byte mode: 4 bit indicatore + 8 bit conteggio + dati.
            val bitDati = 4 + 8 + byte.size * 8
            // v1 holds 19 × 8 = 152 bits, so at most 17 UTF-8 bytes; v6 takes up to 134, which
            // still fits the 8-bit count.
            if (bitDati <= glotabellaversioni[v - 1][0] * 8) { versione = v; break }
        }
        // Text longer than 134 UTF-8 bytes fits no version, so the caller gets null.
        if (versione == 0) return null
        val (dataCap, nBlocchi, nEcc) = glotabellaversioni[versione - 1]
        // --- flusso dei dati ---
        val bit = ArrayList<Int>()
        aggiungibitfnz(bit, 0b0100, 4)
        aggiungibitfnz(bit, byte.size, 8)
        for (b in byte) aggiungibitfnz(bit, b.toInt() and 0xFF, 8)
        val maxBit = dataCap * 8
        // Header plus data is 12 + 8n bits, 4 short of a byte boundary, and capacity is a multiple
        // of 8, so the four terminator bits always fit and leave bit.size a multiple of 8.
        repeat(minOf(4, maxBit - bit.size)) { bit.add(0) }
        while (bit.size % 8 != 0) bit.add(0)
        val parole = ArrayList<Int>()
        for (i in bit.indices step 8)
            parole.add((0..7).fold(0) { acc, j -> (acc shl 1) or bit[i + j] })
        run {
            var riempitivoEC = true
            while (parole.size < dataCap) {
                parole.add(if (riempitivoEC) 0xEC else 0x11)
                riempitivoEC = !riempitivoEC
            }
        }
        // --- correzione d'errore a blocchi e interleaving ---
        val dimBlocco = dataCap / nBlocchi
        val blocchi = ArrayList<List<Int>>()
        val ecc = ArrayList<IntArray>()
        for (b in 0 until nBlocchi) {
            val fetta = parole.subList(b * dimBlocco,
                (b + 1) * dimBlocco).toList()
            blocchi.add(fetta)
            ecc.add(calcolaeccfnz(fetta, nEcc))
        }
        val messaggio = ArrayList<Int>()
        // The i-th codeword of each block in turn, then the parity words the same way.
        for (i in 0 until dimBlocco)
            for (b in blocchi) messaggio.add(b[i])
        for (i in 0 until nEcc)
            for (e in ecc) messaggio.add(e[i])
        // --- matrice ---
        val lato = 17 + 4 * versione
        val modulo = Array(lato) { BooleanArray(lato) }
        val occupato = Array(lato) { BooleanArray(lato) }
        fun impostafnz(x: Int, y: Int, scuro: Boolean) {
            modulo[y][x] = scuro; occupato[y][x] = true
        }
        // pattern temporizzati
        for (i in 0 until lato) {
            impostafnz(6, i, i % 2 == 0)
            impostafnz(i, 6, i % 2 == 0)
        }
        // tre riquadri 7×7 con i separatori
        for ((cx, cy) in arrayOf(3 to 3, lato - 4 to 3, 3 to lato - 4)) {
            for (dy in -4..4) for (dx in -4..4) {
                val x = cx + dx; val y = cy + dy
                if (x !in 0 until lato || y !in 0 until lato) continue
                val d = maxOf(abs(dx), abs(dy))
                impostafnz(x, y, !(d == 2 || d == 4))
            }
        }
        // riquadro di allineamento (da v2)
        if (versione >= 2) {
            val c = glocentrialline[versione]
            for (dy in -2..2) for (dx in -2..2)
                // Only the single pattern centred at (c, c) near the bottom-right corner is
                // placed.
                impostafnz(c + dx, c + dy, maxOf(abs(dx), abs(dy)) != 1)
        }
        // formato: errori L, maschera 0 — sequenza BCH classica.
        run {
            var f = 0b01000 shl 10
            for (i in 14 downTo 10) if ((f shr i) and 1 != 0)
                f = f xor (0b10100110111 shl (i - 10))
            val dati15 = ((0b01000 shl 10) or f) xor 0b101010000010010
            fun bitformatofnz(i: Int) = (dati15 shr i) and 1 != 0
            for (i in 0..5) impostafnz(8, i, bitformatofnz(i))
            impostafnz(8, 7, bitformatofnz(6)); impostafnz(8, 8, bitformatofnz(7))
            impostafnz(7, 8, bitformatofnz(8))
            for (i in 9..14) impostafnz(14 - i, 8, bitformatofnz(i))
            for (i in 0..7) impostafnz(lato - 1 - i, 8, bitformatofnz(i))
            for (i in 8..14) impostafnz(8, lato - 15 + i, bitformatofnz(i))
            impostafnz(8, lato - 8, true)   // modulo sempre scuro
        }
        // --- posa zigzag dei dati ---
        var pos = 0
        val totBit = messaggio.size * 8
        var destra = lato - 1
        // Columns are filled in pairs from the right, right column first; the direction flips each
        // pair, starting upward.
        while (destra >= 1) {
            if (destra == 6) destra = 5   // salta il temporizzato
            for (vert in 0 until lato) for (deltascol in 0..1) {
                val x = destra - deltascol
                val y = if ((destra + 1) and 2 == 0) lato - 1 - vert else vert
                // Cells marked occupato are never written here nor by the mask; cells left after
                // the message stay light before masking.
                if (occupato[y][x]) continue
                if (pos < totBit) {
                    // Bits are taken most significant first: pos 10 is bit 5 of word 1.
                    val bit = (messaggio[pos shr 3] shr (7 - (pos and 7))) and 1
                    modulo[y][x] = bit == 1
                    pos++
                }
            }
            destra -= 2
        }
        // --- maschera fissa 0: inverti dove (x+y) è pari ---
        for (y in 0 until lato) for (x in 0 until lato)
            if (!occupato[y][x] && (x + y) % 2 == 0) modulo[y][x] = !modulo[y][x]
        return modulo
    }

    // Disegna il QR su una Bitmap con qualche modulo di bianco intorno.
    fun immaginefnz(testo: String, latomassimo: Int): Bitmap? {
        val matrice = generafnz(testo) ?: return null
        val lato = matrice.size
        val spazio = 4   // quiet zone standard
        val totmoduli = lato + spazio * 2
        // The scale is an integer of at least 1: v1 needs 21 + 8 = 29 modules, so latomassimo 300
        // gives scala 10 and a 290 px bitmap; below 29 the bitmap exceeds latomassimo.
        val scala = max(1, latomassimo / totmoduli)
        val dim = totmoduli * scala
        val bmp = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        for (y in 0 until lato) for (x in 0 until lato) {
            if (!matrice[y][x]) continue
            for (py in 0 until scala) for (px in 0 until scala)
                bmp.setPixel((x + spazio) * scala + px,
                    (y + spazio) * scala + py, Color.BLACK)
        }
        return bmp
    }
}
