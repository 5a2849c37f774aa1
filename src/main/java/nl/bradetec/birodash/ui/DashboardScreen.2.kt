package nl.bradetec.birodash.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.bradetec.birodash.data.DashCompute
import nl.bradetec.birodash.data.EcuFrame
import nl.bradetec.birodash.ui.theme.accent
import nl.bradetec.birodash.ui.theme.accentDim
import nl.bradetec.birodash.ui.theme.bgPanel
import nl.bradetec.birodash.ui.theme.err
import nl.bradetec.birodash.ui.theme.ok
import nl.bradetec.birodash.ui.theme.textMain
import nl.bradetec.birodash.ui.theme.textMuted
import nl.bradetec.birodash.ui.theme.warn

// Lays out the gear, range, wheel RPM, battery, motor, state-of-charge,
// pack and cell readouts for one ECU sample.
@Composable
private fun BiroInfoStack(sample: EcuFrame.Sample?, learnedKmPerKwh: Float, revAlpha: Float, modifier: Modifier) {
    val s    = sample
    // A null sample is the only "not fresh" state; the zero defaults below just keep the values
    // non-null, and each tile shows "—" instead of them.
    val fresh = s != null
    val rpm   = s?.kolRpmRaw ?: 0
    val packV = s?.packVolts ?: 0f
    val soc   = s?.socPct    ?: 0
    val kolA  = s?.motorA    ?: 0
    val batA  = s?.battA     ?: 0
    val dirVal = s?.direction ?: 0
    val isRev  = dirVal == 2
    // The 0 for a missing sample is never displayed, because the range text checks fresh first.
    val remainingKm = if (s != null) DashCompute.remainingKm(s, learnedKmPerKwh) else 0

    val dirColor = when (dirVal) { 1 -> ok; 2 -> warn; else -> textMuted }
    // revAlpha blends the reverse highlight: 0 gives background alpha 0.10 and 1 gives 0.38.
    val gearBg   = if (isRev) warn.copy(alpha = 0.10f + 0.28f * revAlpha) else bgPanel
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // ── Gear strip ──────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(gearBg, RoundedCornerShape(14.dp))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("GEAR", color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f))
            Text(
                s?.directionText ?: "—",
                color      = if (isRev) warn.copy(alpha = 0.4f + 0.6f * revAlpha) else dirColor,
                fontSize   = if (isRev) 40.sp else 32.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = if (isRev) 3.sp else 0.sp,
                lineHeight = 42.sp,
            )
        }
        // ── Remaining range ──────────────────────────────────────────────────────
        // Energy-based range estimate using the learned km/kWh coefficient;
        // falls back to 14.29 km/kWh when the learned value is not finite or
        // outside 5–50.
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(bgPanel, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text("RANGE", color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    if (fresh) "$remainingKm" else "—",
                    color = if (fresh) accent else textMuted,
                    fontSize = 32.sp, fontWeight = FontWeight.Bold,
                    lineHeight = 34.sp,
                )
                Text(" km", color = textMuted, fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 4.dp))
            }
            // Show whether the learned or the default coefficient is in use.
            val coeffLabel = if (learnedKmPerKwh.isFinite() && learnedKmPerKwh in 5f..50f)
                "avg %.1f km/kWh (learned)".format(learnedKmPerKwh)
            else
                "avg %.1f km/kWh (default)".format(14.29f)
            // The 5–50 check here must stay in step with the fallback rule above, so the label
            // names the coefficient the estimate actually used.
            Text(
                coeffLabel,
                color = accentDim, fontSize = 9.sp,
            )
        }
        // ── Wheel RPM ──────────────────────────────────────────────
        val wheelDisplay = if (fresh) "${kotlin.math.abs(rpm)}" else "—"
        val wheelColor   = when { !fresh -> textMuted; isRev -> warn; else -> ok }
        // The displayed figure is the magnitude, and the sign only picks the sub-label: negative
        // raw RPM reads "forward", positive reads "reverse", and zero shows none.
        val wheelSub     = if (fresh && rpm != 0) (if (rpm < 0) "forward" else "reverse") else null
        BarTile("WHEEL RPM", wheelDisplay, "rpm",
            color = wheelColor,
            modifier = Modifier.fillMaxWidth(), sub = wheelSub) {
            // The bar fraction is |rpm| / 500, so 250 rpm fills half and -250 fills the same.
            LinearBar(rpm.let { kotlin.math.abs(it) } / 500f,
                if (isRev) warn else ok)
        }
        // ── Battery A ──────────────────────────────────────────────
        val batDisplay = if (fresh) "$batA" else "—"
        val batColor = when {
            !fresh -> textMuted
            // Positive battery current counts as regen and negative as draw; zero keeps the
            // neutral colour.
            batA > 0 -> ok   // regen
            else -> textMain
        }
        val batSub = when {
            !fresh  -> null
            batA>0  -> "regen ←"
            batA<0  -> "draw →"
            else    -> "idle"
        }
        BarTile("BATTERY", batDisplay, "A",
            color = batColor, modifier = Modifier.fillMaxWidth(), sub = batSub) {
            CenterZeroBar(batA, 60f, warn, ok)
        }
        // ── Motor A ────────────────────────────────────────────────
        BarTile("MOTOR", if (fresh) "$kolA" else "—", "A",
            color = if (fresh) textMain else textMuted,
            modifier = Modifier.fillMaxWidth()) {
            CenterZeroBar(kolA, 200f, accent, accent)
        }
        // Pack temperature for the first health row.
        val packT = s?.packTempC
        // BMS T: hottest of the reported BMS die temperatures.
        val bmsT = s?.dieTempsC?.filterNotNull()?.maxOrNull()
        // Cell Δ — spread between max and min live cell voltage (mV). Zero
        // slots are excluded. Colour: green <30, yellow <80, red >=80.
        val liveCells = s?.cellsMv?.filter { it > 0 }
        // At least two live cells are needed for a spread. For example, cells 3312, 3340 and 0 mV
        // drop the 0 and give 28 mV, which shows as ok.
        val cellDelta = if (liveCells != null && liveCells.size >= 2)
            liveCells.max() - liveCells.min() else null
        // Health row 1: SoC + pack voltage + pack temperature.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            SmallTile("SoC", if (fresh) "$soc" else "—", "%",  accent,                       modifier = Modifier.weight(1f))
            SmallTile("PACK V", if (fresh) "%.1f".format(packV) else "—", "V", textMain,  modifier = Modifier.weight(1f))
            // Pack temperature is gated on its own nullability rather than on fresh, so a fresh
            // sample without packTempC still shows "—".
            SmallTile("PACK T", if (packT != null) "%.0f".format(packT) else "—", "°C",
                packTempColor(packT),                  modifier = Modifier.weight(1f))
        }
        // Health row 2: pack balance state + cell Δ + hottest BMS die temp.
        // Pack state derives from `bleedCount`: >0 → "balancing".
        val packBalancing = (s?.bleedCount ?: 0) > 0
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Without a sample, bleedCount defaults to 0, but the tile shows "—" rather than
            // "balanced".
            SmallTile("PACK",
                if (!fresh) "—" else if (packBalancing) "balancing" else "balanced",
                "",
                if (!fresh) textMuted else if (packBalancing) warn else ok,
                modifier = Modifier.weight(1f))
            SmallTile("CELL Δ", cellDelta?.toString() ?: "—", "mV",
                when {
                    cellDelta == null -> textMuted
                    cellDelta < 30    -> ok
                    cellDelta < 80    -> warn
                    else              -> err
                },
                modifier = Modifier.weight(1f))
            SmallTile("BMS T",
                if (bmsT != null) "%.0f".format(bmsT) else "—", "°C",
                bmsTempColor(bmsT),
                modifier = Modifier.weight(1f))
        }
    }
}
