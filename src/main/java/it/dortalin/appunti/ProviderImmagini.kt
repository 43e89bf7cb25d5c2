package it.dortalin.appunti

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

// Serve in sola lettura le immagini salvate nella cartella della cache
// dell'app, così che altre app possano aprirle.
class ProviderImmagini : ContentProvider() {

    companion object {
        // Autorità del provider e sottocartella della cache con le immagini.
        var glonomeautorita = "it.dortalin.appunti.immagini"
        var glonomecartella = "immagini"
    }

    override fun onCreate(): Boolean = true

    /**
     * Decided by extension alone, without the name check; an unknown or missing extension gives
     * null.
     */
    override fun getType(uri: Uri): String? =
        when (uri.lastPathSegment?.substringAfterLast('.')) {
            "png" -> "image/png"
            "jpg" -> "image/jpeg"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            else -> null
        }

    // Solo nomi a 32 esadecimali + estensione nota: nessun altro
    // percorso della cache è raggiungibile.
    private fun filedanomefnz(uri: Uri): File {
        val nome = uri.lastPathSegment ?: throw FileNotFoundException()
        // Anchored pattern of lowercase hex plus a known extension, so no '/' or '..' can pass;
        // lastPathSegment is already decoded, so encoded slashes are refused too.
        if (!nome.matches(Regex("^[0-9a-f]{32}\\.(png|jpg|gif|webp)$")))
            throw FileNotFoundException()
        val cartella = File(context?.cacheDir ?: throw FileNotFoundException(),
            glonomecartella)
        val file = File(cartella, nome)
        if (!file.exists()) throw FileNotFoundException()
        return file
    }

    /**
     * The requested mode is ignored; the descriptor is always read-only.
     */
    override fun openFile(uri: Uri, modalita: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(filedanomefnz(uri),
            ParcelFileDescriptor.MODE_READ_ONLY)

    // Restituisce sempre nome e dimensione del file, senza eccezioni.
    override fun query(uri: Uri, proiezione: Array<out String>?,
                       selezione: String?, argomenti: Array<out String>?,
                       ordine: String?): Cursor? {
        // Returns null, not an empty cursor, when the name is invalid or the file is missing.
        val file = try { filedanomefnz(uri) }
            catch (e: FileNotFoundException) { return null }
        // Projection, selection and order are ignored; these two columns are always returned.
        val cursor = MatrixCursor(arrayOf("_display_name", "_size"))
        cursor.addRow(arrayOf<Any>(file.name, file.length()))
        return cursor
    }

    /**
     * Writes are refused: nothing is ever inserted, deleted or updated.
     */
    override fun insert(uri: Uri, valori: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selezione: String?,
                        argomenti: Array<out String>?): Int = 0
    override fun update(uri: Uri, valori: ContentValues?, selezione: String?,
                        argomenti: Array<out String>?): Int = 0
}
