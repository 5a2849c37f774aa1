// The app's start here: Robolectric is the Android host. Opens MainActivity as a user opens the app,
// prints the texts its screen shows and saves a PNG of the screen to target/birodash.png.
// Run by README's start command (mvn -B test -Dtest=StartApp), not by the plain test command.
package nl.bradetec.birodash.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import nl.bradetec.birodash.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = SCREEN)
class StartApp {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        app.waitForIdle()
        println("Screen texts: " + screenTexts(app).joinToString(" | "))
        println("Screen saved: " + savePng(app.activity, File("target/birodash.png")))
    }
}

/** A landscape dashboard display. */
const val SCREEN = "w1280dp-h720dp-land-mdpi"

/** The texts the Compose screen shows, in layout order. */
fun screenTexts(rule: AndroidComposeTestRule<*, *>): List<String> =
    rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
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
