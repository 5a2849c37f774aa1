package nl.bradetec.birodash

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import nl.bradetec.birodash.data.DashState
import nl.bradetec.birodash.data.Prefs
import nl.bradetec.birodash.ui.DashboardScreen
import nl.bradetec.birodash.ui.theme.BiroTheme

// The app's start: the launcher, the widget's tap and an attached ECU open it.
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.init(this)
        DashState.initLearning(this)
        setContent { BiroTheme { DashboardScreen(onOpenSettings = {}) } }
    }
}
