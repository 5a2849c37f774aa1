package nl.bradetec.birodash.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.bradetec.birodash.ui.theme.accent
import nl.bradetec.birodash.ui.theme.bgPanel
import nl.bradetec.birodash.ui.theme.err
import nl.bradetec.birodash.ui.theme.ok
import nl.bradetec.birodash.ui.theme.textMuted
import nl.bradetec.birodash.ui.theme.warn

// ─── Battery-temperatuur kleurlogica ─────────────────────────────────────────
//  BMS  : groen < 60 °C | oranje 60–75 °C | rood ≥ 75 °C
//  Pack : accent ≤ 0 °C | groen < 40 °C | oranje 40–55 °C | rood ≥ 55 °C
private fun bmsTempColor(t: Float?): Color = when {
    // Branches are checked in order, so each bound is an upper limit only: 59.9 is green, exactly
    // 60 orange, exactly 75 red. Null is muted, and NaN fails every comparison, so it ends up red.
    t == null -> textMuted
    t < 60f   -> ok
    t < 75f   -> warn
    else      -> err
}

/**
 * Order matters here too: exactly 0 gets the accent, not green, and 40 and 55 already fall into
 * the next band. NaN also lands in red.
 */
private fun packTempColor(t: Float?): Color = when {
    t == null -> textMuted
    t <= 0f   -> accent   // te koud
    t < 40f   -> ok       // groen  — ideaal temperatuurbereik
    t < 55f   -> warn     // oranje — warm
    else      -> err      // rood   — te warm
}

// ─── Kleine dashboard-tiles ───────────────────────────────────────────────────
@Composable
private fun SmallTile(label: String, value: String, unit: String, valueColor: Color,
              modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(bgPanel, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Text(label, color = textMuted, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
        // Bottom alignment lines the smaller unit text up with the foot of the large value.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = valueColor, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                lineHeight = 24.sp)
            // An empty unit adds no text, so unitless values get no trailing space.
            if (unit.isNotEmpty()) {
                Text(" $unit", color = textMuted, fontSize = 11.sp,
                    modifier = Modifier.padding(bottom = 2.dp))
            }
        }
    }
}
