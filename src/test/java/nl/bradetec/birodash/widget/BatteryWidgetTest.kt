/*
 * Places one battery widget through the AppWidgetManager shadow and checks it as DashState
 * receives samples: dashes before any sample, then SoC, volts and range text, the fill of the
 * battery icon bitmap, and that tapping the icon starts MainActivity. pokeAll follows each ingest
 * so the views are rebuilt before they are read.
 */
package nl.bradetec.birodash.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import nl.bradetec.birodash.MainActivity
import nl.bradetec.birodash.R
import nl.bradetec.birodash.data.DashState
import nl.bradetec.birodash.restart
import nl.bradetec.birodash.sample
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BatteryWidgetTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun start() = restart()

    @Test fun rendersSocVoltsRangeAndOpensTheApp() {
        val widgets = shadowOf(AppWidgetManager.getInstance(ctx))
        val id = widgets.createWidgets(BatteryWidgetProvider::class.java, R.layout.widget_battery, 1)[0]
        fun text(view: Int) = widgets.getViewFor(id).findViewById<TextView>(view)!!.text.toString()
        // Reads one pixel in row 50, at column x of the icon.
        fun fillAt(x: Int) = (widgets.getViewFor(id).findViewById<ImageView>(R.id.w_battery_icon)!!.drawable as BitmapDrawable)
            .bitmap.getPixel(x, 50)
        assertEquals("—%", text(R.id.w_soc))
        assertEquals(" · — V", text(R.id.w_voltage))
        assertEquals("—", text(R.id.w_km))

        val pack = "socFullV=50.4 socEmptyCellV=3.0 packAh=100 packVolts=52.3"
        DashState.ingest(sample("$pack socValid=1 socPct=50"))
        BatteryWidgetProvider.pokeAll(ctx)
        assertEquals("50%", text(R.id.w_soc))
        assertEquals(" · 52.3 V", text(R.id.w_voltage))
        // Half of the 4.32 kWh pack at 14.29 km/kWh is about 30.9 km, shown as 30.
        assertEquals("30", text(R.id.w_km))
        // Half the interior (18..150 px) is filled green.
        assertEquals(0xFF51CF66.toInt(), fillAt(40))
        // 0 is a transparent pixel; the fill stops at the midpoint of 18..150, which is 84.
        assertEquals(0, fillAt(120))

        DashState.ingest(sample("$pack socValid=1 socPct=10"))
        BatteryWidgetProvider.pokeAll(ctx)
        // At 10 % the fill reaches only about 18 + 13 = 31 px, so x = 20 lies inside it and takes
        // the low-SoC colour.
        assertEquals(0xFFFF6B6B.toInt(), fillAt(20))
        // SoC not valid: volts and range still show.
        DashState.ingest(sample("$pack socValid=0 socPct=80"))
        BatteryWidgetProvider.pokeAll(ctx)
        assertEquals("—%", text(R.id.w_soc))
        assertEquals("0", text(R.id.w_km))

        widgets.getViewFor(id).findViewById<ImageView>(R.id.w_battery_icon)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity.component!!.className)
    }
}
