package nl.bradetec.birodash.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.widget.RemoteViews
import nl.bradetec.birodash.MainActivity
import nl.bradetec.birodash.R
import nl.bradetec.birodash.data.DashCompute
import nl.bradetec.birodash.data.DashState

/**
 * Home-screen battery widget: an outlined battery icon whose interior is
 * filled proportionally to SoC, plus SoC, pack voltage and remaining range.
 *
 * The icon is drawn into a Bitmap and handed to the RemoteViews.
 * Without a valid sample the outline is dimmed and the values show em-dashes.
 */
class BatteryWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) render(ctx, mgr, id)
    }

    private fun render(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int) {
        val s = DashState.ecu.value
        // Em-dashes until the pack SoC is valid.
        val fresh = s != null && s.socValid
        // Zero SoC makes drawBattery skip the fill entirely.
        val soc = if (fresh) s!!.socPct else 0

        val rv = RemoteViews(ctx.packageName, R.layout.widget_battery)
        rv.setImageViewBitmap(R.id.w_battery_icon, drawBattery(soc, fresh))
        rv.setTextViewText(R.id.w_soc, if (fresh) "$soc%" else "—%")
        // Voltage and range need only a sample, so they can show while SoC still reads as an
        // em-dash.
        rv.setTextViewText(R.id.w_voltage, if (s != null) " · %.1f V".format(s.packVolts) else " · — V")
        rv.setTextViewText(R.id.w_km, if (s != null) "${DashCompute.remainingKm(s)}" else "—")

        // Battery icon/text tap → open app.
        val pi = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Both views share one PendingIntent. FLAG_IMMUTABLE is required when targeting Android 12
        // or later.
        rv.setOnClickPendingIntent(R.id.w_battery_icon, pi)
        rv.setOnClickPendingIntent(R.id.w_soc, pi)
        mgr.updateAppWidget(appWidgetId, rv)
    }

    /**
     * Draw the landscape battery + SoC fill into a transparent Bitmap.
     */
    private fun drawBattery(soc: Int, fresh: Boolean): Bitmap {
        val w = 184; val h = 100
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val stroke = 6f
        val left = 6f; val top = 12f
        val right = w - 22f; val bottom = h - 12f
        val capW = 14f; val capInset = 20f
        val outline = if (fresh) Color.WHITE else Color.parseColor("#242E3C")

        val ow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = outline; style = Paint.Style.STROKE; strokeWidth = stroke
        }
        val ofill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = outline; style = Paint.Style.FILL }

        // Body outline + the small positive terminal nub.
        c.drawRoundRect(RectF(left, top, right, bottom), 16f, 16f, ow)
        // The nub spans 162 to 176 px across, inside the 184 px bitmap, and 32 to 68 px down.
        c.drawRect(right, top + capInset, right + capW, bottom - capInset, ofill)

        // SoC fill: a solid round-rect inset from the outline, spanning a
        // fraction of the interior width.
        if (fresh && soc > 0) {
            // Green from 40%, yellow from 15% to 39%, red below 15%.
            val color = when {
                soc >= 40 -> Color.parseColor("#51CF66")
                soc >= 15 -> Color.parseColor("#FFD43B")
                else -> Color.parseColor("#FF6B6B")
            }
            val inner = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.FILL }
            // The inset clears the 6 px stroke plus a 6 px gap on each side.
            val pad = 6f + stroke
            val il = left + pad; val it = top + pad; val ib = bottom - pad
            val iw = (right - pad) - il
            // Worked example: the interior runs from 18 to 150 px, 132 px wide, so 50% SoC ends
            // the fill at 18 + 66 = 84.
            val fr = il + iw * (soc / 100f)
            c.drawRoundRect(RectF(il, it, fr, ib), 10f, 10f, inner)
        }
        return bmp
    }

    companion object {
        /** Re-render every placed battery widget. */
        fun pokeAll(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, BatteryWidgetProvider::class.java))
            if (ids.isEmpty()) return
            // render touches no instance state, so a throwaway provider can drive it.
            val p = BatteryWidgetProvider()
            for (id in ids) p.render(ctx, mgr, id)
        }
    }
}
