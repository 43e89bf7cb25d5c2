/*
 * Shared base for the Robolectric tests. ServerProva starts the PHP script stubs/api.php once per
 * JVM on a free local port and creates users in its data file. Banco resets the stored session
 * before each test, keeps every activity it starts and tears them down afterwards. Helpers walk
 * the view tree to fill the login form, read texts and find buttons, and aspettafnz spins the main
 * looper until a condition holds, so results posted from worker threads get delivered.
 */
package it.dortalin.appunti

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

// Lo stand-in stubs/api.php, avviato una volta sola su una porta libera.
object ServerProva {
    /**
     * The server and the crea command both get this path through APPUNTI_DATI, so users created
     * here exist for the running server.
     */
    val glodati: File = File.createTempFile("appunti", ".json")
    val gloindirizzo: String by lazy {
        // Binding port 0 picks a free port; the socket is closed at once so php can bind it.
        val porta = ServerSocket(0).use { it.localPort }
        val processo = ProcessBuilder("php", "-S", "127.0.0.1:$porta", "stubs/api.php")
            .redirectErrorStream(true).redirectOutput(File("/dev/null")).also { it.environment()["APPUNTI_DATI"] = glodati.path }.start()
        // The hook stops php and removes the data file when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { processo.destroy(); glodati.delete() })
        // Polls up to 100 times at 100 ms, about 10 s in all, until the port accepts a connection,
        // then yields the URL.
        repeat(100) { try { Socket("127.0.0.1", porta).close(); return@lazy "http://127.0.0.1:$porta/api.php" } catch (e: Exception) { Thread.sleep(100) } }
        throw IllegalStateException("stubs/api.php non parte")
    }
    var glocontatore = 0

    fun creafnz(password: String): String {
        // Reading the lazy value makes sure the server is running before the first user is
        // written.
        gloindirizzo
        // Counter plus nanoTime keeps names unique, since all tests share one data file.
        val utente = "utente" + (++glocontatore) + "_" + System.nanoTime()
        val processo = ProcessBuilder("php", "stubs/api.php", "crea", utente, password).redirectErrorStream(true)
            .also { it.environment()["APPUNTI_DATI"] = glodati.path }.start()
        // A non-zero exit fails the test with php's output.
        if (processo.waitFor() != 0) throw IllegalStateException(processo.inputStream.bufferedReader().readText())
        return utente
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class Banco {
    /**
     * The most recently started activity.
     */
    val glocontesto: Activity get() = glocontrollori.last().get()
    val glocontrollori = ArrayList<ActivityController<out Activity>>()

    @Before fun preparafnz() {
        // Each test starts logged out and pointed at the local server.
        Sessione.cancellafnz(RuntimeEnvironment.getApplication())
        Rete.gloserver = ServerProva.gloindirizzo
    }

    /**
     * Activities a test has already destroyed are skipped.
     */
    @After fun chiudifnz() { glocontrollori.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() } }

    /**
     * setup() runs create, start and resume, so onResume has run when this returns.
     */
    fun <T : Activity> avviafnz(classe: Class<T>, intento: android.content.Intent? = null): T =
        Robolectric.buildActivity(classe, intento).setup().also { glocontrollori.add(it) }.get()

    /**
     * Runs queued main-looper tasks, including runOnUiThread posts from worker threads, and
     * rechecks every 20 ms for up to 30 s before failing with the description.
     */
    fun aspettafnz(cosa: String, condizione: () -> Boolean) {
        val fine = System.currentTimeMillis() + 30000
        while (System.currentTimeMillis() < fine) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condizione()) return
            Thread.sleep(20)
        }
        fail("In attesa: $cosa")
    }

    /**
     * Depth-first with the parent before its children, so results follow the addView order.
     */
    fun <T : View> vistefnz(vista: View, classe: Class<T>): List<T> {
        val trovate = ArrayList<T>()
        if (classe.isInstance(vista)) trovate.add(classe.cast(vista)!!)
        if (vista is ViewGroup) for (i in 0 until vista.childCount) trovate.addAll(vistefnz(vista.getChildAt(i), classe))
        return trovate
    }

    fun radicefnz(attivita: Activity): View = attivita.window.decorView

    fun bottonefnz(radice: View, testo: String): Button = vistefnz(radice, Button::class.java).first { it.text.toString() == testo }

    /**
     * Buttons are TextViews too, so their labels are included.
     */
    fun testifnz(radice: View): String = vistefnz(radice, android.widget.TextView::class.java).joinToString("\n") { it.text }

    fun dialogofnz(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    // Compila la schermata di accesso e tocca "Accedi".
    fun compilafnz(attivita: AttivitaPrincipale, utente: String, password: String, ricorda: Boolean = false, codice: String = "", dispositivo: Boolean = false) {
        val campi = vistefnz(radicefnz(attivita), EditText::class.java)
        // Positions follow accessofnz: EditTexts server, user, password, code; CheckBoxes remember
        // password, remember device. The hidden code field can still be filled.
        campi[0].setText(ServerProva.gloindirizzo); campi[1].setText(utente); campi[2].setText(password); campi[3].setText(codice)
        val caselle = vistefnz(radicefnz(attivita), CheckBox::class.java)
        caselle[0].isChecked = ricorda; caselle[1].isChecked = dispositivo
        bottonefnz(radicefnz(attivita), "Accedi").performClick()
    }

    fun accedifnz(utente: String, password: String): AttivitaPrincipale {
        val attivita = avviafnz(AttivitaPrincipale::class.java)
        compilafnz(attivita, utente, password)
        aspettafnz("l'elenco dopo l'accesso") { attivita.gloelenco }
        return attivita
    }

    // Codice TOTP (RFC 6238) del segreto in Base32, come un'app di autenticazione.
    fun totpfnz(segreto: String): String {
        val bit = segreto.map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
        val chiave = bit.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(chiave, "HmacSHA1")) }
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array())
        return "%06d".format((ByteBuffer.wrap(h, h[19].toInt() and 0xf, 4).int and 0x7fffffff) % 1000000)
    }
}
