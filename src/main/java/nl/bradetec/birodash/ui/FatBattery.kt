package nl.bradetec.birodash.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import nl.bradetec.birodash.ui.theme.borderMuted
import nl.bradetec.birodash.ui.theme.textMain

// The dashboard's big battery: a tall outline with its terminal nub on top, filled from the
// bottom in proportion to SoC. Without a valid SoC the outline is dimmed and nothing is filled.
@Composable
fun FatBattery(socPct: Int, valid: Boolean, packVolts: String, modifier: Modifier = Modifier) {
    val soc = socPct.coerceIn(0, 100)
    // The widget's colour bands: green from 40%, yellow from 15% to 39%, red below 15%.
    val fillColor = when {
        soc >= 40 -> Color(0xFF51CF66)
        soc >= 15 -> Color(0xFFFFD43B)
        else -> Color(0xFFFF6B6B)
    }
    val outline = if (valid) textMain else borderMuted
    Canvas(modifier.semantics { contentDescription = if (valid) "Battery $soc% $packVolts" else "Battery —" }) {
        val bodyW = size.width * 0.62f
        val left = (size.width - bodyW) / 2f
        val nubH = size.height * 0.05f
        val top = nubH
        val stroke = 6f
        val radius = CornerRadius(bodyW * 0.16f, bodyW * 0.16f)
        drawRect(
            color = outline,
            topLeft = Offset(left + bodyW * 0.3f, 0f),
            size = Size(bodyW * 0.4f, nubH),
        )
        drawRoundRect(
            color = outline, topLeft = Offset(left, top),
            size = Size(bodyW, size.height - top), cornerRadius = radius,
            style = Stroke(width = stroke),
        )
        if (valid && soc > 0) {
            // The fill is inset from the outline by the stroke plus an equal gap.
            val pad = stroke * 2f
            val innerTop = top + pad
            val innerBottom = size.height - pad
            val fillH = (innerBottom - innerTop) * (soc / 100f)
            drawRoundRect(
                color = fillColor,
                topLeft = Offset(left + pad, innerBottom - fillH),
                size = Size(bodyW - pad * 2f, fillH),
                cornerRadius = CornerRadius(radius.x * 0.6f, radius.y * 0.6f),
            )
        }
    }
}
