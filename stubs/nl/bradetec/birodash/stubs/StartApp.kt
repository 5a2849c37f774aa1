// The app's start here: Robolectric is the Android host. Attaches the stand-in ECU (StandInEcu) by
// USB, or by BLE with -Dtransport=BLE, opens MainActivity as a user opens the app, plays a readings
// file (-Dride=..., default stubs/ride.txt) into it, with -Dopen=settings taps the gear, prints the
// texts its screen shows and saves a PNG of the screen to target/birodash.png.
// Run by README's start command, not by the plain tests.
package nl.bradetec.birodash.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import nl.bradetec.birodash.MainActivity
import nl.bradetec.birodash.data.Prefs
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = SCREEN)
class StartApp {
    @get:Rule val screen = createEmptyComposeRule()

    @Test fun start() {
        val transport = Prefs.Transport.valueOf(System.getProperty("transport", "USB"))
        val ecu = attachEcu(transport)
        launch().use { app ->
            ecu.play(File(System.getProperty("ride", "stubs/ride.txt")), 200)
            // -Dopen=settings: then taps the top bar's gear.
            if (System.getProperty("open") == "settings") screen.onNodeWithContentDescription("Settings").performClick()
            screen.waitForIdle()
            println("Screen texts: " + screenTexts(screen).joinToString(" | "))
            app.onActivity { println("Screen saved: " + savePng(it, File("target/birodash.png"))) }
        }
    }
}

/** A landscape dashboard display. */
const val SCREEN = "w1280dp-h720dp-land-mdpi"

/**
 * The stand-in ECU attached as the user has it: location and Bluetooth allowed and, for BLE, the
 * ECU bound in the app's settings.
 */
fun attachEcu(transport: Prefs.Transport): StandInEcu {
    val ctx: Application = ApplicationProvider.getApplicationContext()
    shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT)
    val ecu = StandInEcu(ctx, transport)
    ecu.attach()
    if (transport == Prefs.Transport.BLE) {
        Prefs.init(ctx)
        Prefs.setTransport(Prefs.Transport.BLE)
        Prefs.setBleBinding(StandInEcu.MAC, "Biro ECU")
    }
    return ecu
}

/** Opens the app from the launcher. */
fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(
    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java))

/** The texts the Compose screen shows, in layout order. */
fun screenTexts(screen: SemanticsNodeInteractionsProvider): List<String> =
    screen.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

/** Draws the activity's window into a PNG file. */
fun savePng(activity: Activity, file: File): File {
    val view = activity.window.decorView
    val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bmp))
    file.absoluteFile.parentFile.mkdirs()
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file.absoluteFile
}
