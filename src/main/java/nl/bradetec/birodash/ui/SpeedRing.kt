/*
 * Draws a circular speed dial in Compose. The absolute BIRÒ speed fills a 280-degree arc, a red
 * tick marks the limit, and a large number with a GPS readout sits centred over it. Arc and number
 * colours are chosen once from the live, reverse and over-limit flags. The remembered draw lambda
 * is handed to a Canvas that fills the Box beneath the text column.
 */
package nl.bradetec.birodash.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import nl.bradetec.birodash.ui.theme.accent
import nl.bradetec.birodash.ui.theme.borderMuted
import nl.bradetec.birodash.ui.theme.err
import nl.bradetec.birodash.ui.theme.ok
import nl.bradetec.birodash.ui.theme.textMain
import nl.bradetec.birodash.ui.theme.textMuted
import nl.bradetec.birodash.ui.theme.warn

/**
 * Compose measures angles clockwise from the right. Starting at 130 and sweeping 280 ends at 410,
 * which is 50 degrees, so the 80-degree gap is centred at the bottom.
 */
private const val ARC_START_DEG = 130f
private const val ARC_SWEEP_DEG = 280f
/**
 * Speeds and limits above this value clamp to a full sweep.
 */
private const val SCALE_MAX_KMH = 60f

/**
 * One wheel, both directions. Arc sweeps 0..60 km/h regardless of direction;
 * colour indicates reverse. Low GPS speed under a high BIRÒ value is
 * the visible slip signal.
 */
@Composable
fun SpeedRing(
    speedKmh: Float,
    limitKmh: Float,
    live: Boolean,
    reverse: Boolean,
    gpsSpeedKmh: Float,
    gpsFix: Boolean,
    modifier: Modifier = Modifier,
) {
    // Reverse speed fills the arc the same way, so -12 shows as 12.
    val shown = abs(speedKmh)
    // The limit is compared with the absolute speed, and over is false whenever the value is not
    // live.
    val over = live && shown > limitKmh
    // Branch order sets priority: not live beats reverse, and reverse beats over, so reversing
    // past the limit shows warn, not err.
    val arcColor = when {
        !live -> borderMuted
        reverse -> warn
        over -> err
        else -> accent
    }
    val numberColor = when {
        !live -> textMuted
        reverse -> warn
        over -> err
        else -> textMain
    }

    // The remember keys are the only inputs captured by the lambda. Size is read from the
    // DrawScope at draw time, so a resize needs no new key.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Receding track rings, base ring, speed arc and limit tick.
        val rings = remember<DrawScope.() -> Unit>(arcColor, shown, limitKmh) {
            {
                val cx = size.width / 2f
                val cy = size.height / 2f
                // The base radius is 44% of the shorter side; for example, 400x300 gives 132.
                val base = min(size.width, size.height) * 0.44f
                // Ring i has radius base*(1.05+0.08i), flattened by 0.25+0.05i. Every ring's
                // vertical centre works out to cy+0.55*base. Alpha falls from 0.25 to 0.09 and
                // stroke width from 2 to 1.
                for (i in 0 until 5) {
                    val r = base * (1.05f + i * 0.08f)
                    val squeeze = 0.25f + i * 0.05f
                    val a = (0.25f - i * 0.04f).coerceAtLeast(0.04f)
                    drawOval(
                        color = arcColor.copy(alpha = a),
                        topLeft = Offset(cx - r, cy + base * 0.55f - (r * squeeze)),
                        size = Size(r * 2f, r * 2f * squeeze),
                        style = Stroke(width = 2f - i * 0.25f),
                    )
                }
                drawCircle(
                    color = borderMuted,
                    radius = base,
                    center = Offset(cx, cy),
                    style = Stroke(width = 4f),
                )
                // At 30 km/h the ratio is 0.5, giving a 140-degree sweep.
                val ratio = (shown / SCALE_MAX_KMH).coerceIn(0f, 1f)
                // The arc is inset 8 px inside the base ring so its 14 px stroke stays inside the
                // dial.
                drawArc(
                    color = arcColor,
                    startAngle = ARC_START_DEG,
                    sweepAngle = ratio * ARC_SWEEP_DEG,
                    useCenter = false,
                    topLeft = Offset(cx - base + 8f, cy - base + 8f),
                    size = Size((base - 8f) * 2f, 2f * (base - 8f)),
                    style = Stroke(width = 14f, cap = StrokeCap.Round),
                )
                // Limit tick on the arc scale
                val limitRatio = (limitKmh / SCALE_MAX_KMH).coerceIn(0f, 1f)
                // This uses the same mapping as the arc: a 30 km/h limit gives 130+140 = 270
                // degrees, straight up, because y grows downward.
                val limitAngle = Math.toRadians((ARC_SWEEP_DEG * limitRatio + ARC_START_DEG).toDouble())
                // The tick runs from 2 px to 22 px inside the base radius.
                val tx1 = cx + (base - 2f) * cos(limitAngle).toFloat()
                val ty1 = cy + (base - 2f) * sin(limitAngle).toFloat()
                val tx2 = cx + (base - 22f) * cos(limitAngle).toFloat()
                val ty2 = cy + (base - 22f) * sin(limitAngle).toFloat()
                drawLine(
                    color = err,
                    start = Offset(tx1, ty1),
                    end = Offset(tx2, ty2),
                    strokeWidth = 4f,
                )
            }
        }
        // Drawn before the Column, so the text sits on top of the rings.
        Canvas(modifier = Modifier.fillMaxSize(), onDraw = rings)

        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // toInt truncates, so 23.9 shows as 23.
            Text(
                text = if (live) shown.toInt().toString() else "—",
                color = numberColor,
                fontSize = 200.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 196.sp,
            )
            Text(
                text = "KM/H · BIRÒ",
                color = textMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            // GPS secondary readout — slip sanity check.
            Row(
                modifier = Modifier.padding(top = 10.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                Text(
                    text = "GPS ",
                    color = textMuted,
                    fontSize = 12.sp,
                )
                // String.format uses the default locale, so the decimal separator may be a comma.
                Text(
                    text = if (gpsFix) "%.1f".format(gpsSpeedKmh) else "—",
                    color = if (gpsFix) textMain else textMuted,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 22.sp,
                )
                Text(
                    text = " km/h",
                    color = textMuted,
                    fontSize = 11.sp,
                )
                // The difference is shown only when both readings are valid.
                if (gpsFix && live) {
                    // A positive value means BIRÒ reads higher than GPS; 25 versus 21.5 gives +3.5
                    // in warn, while anything within 2 km/h either way is ok.
                    val delta = shown - gpsSpeedKmh
                    val deltaColor = if (abs(delta) <= 2f) ok else warn
                    Text(
                        text = "  Δ %+.1f".format(delta),
                        color = deltaColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
