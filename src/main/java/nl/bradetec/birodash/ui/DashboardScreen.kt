/*
 * Draws the main dashboard from the live values that DashState exposes as flows. DashboardScreen
 * collects the ECU sample, GPS speed and fix, connection status, trip distance and learned
 * efficiency. It hands parts of them to a top bar, a battery column, a speed ring between two turn
 * arrows, an info stack and a bottom strip. When there is no ECU sample, its readouts show dashes
 * and muted colours. Reverse drives one shared pulse, revAlpha, which tints the border, the gear
 * tile and a floating REVERSE label. Tapping the battery column swaps the whole screen for
 * CellsScreen until that screen is closed.
 */
package nl.bradetec.birodash.ui

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Highlight
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import nl.bradetec.birodash.R
import nl.bradetec.birodash.data.DashCompute
import nl.bradetec.birodash.data.DashState
import nl.bradetec.birodash.data.EcuFrame
import nl.bradetec.birodash.ui.theme.accent
import nl.bradetec.birodash.ui.theme.accentDim
import nl.bradetec.birodash.ui.theme.bgDeep
import nl.bradetec.birodash.ui.theme.bgPanel
import nl.bradetec.birodash.ui.theme.bgPanelHi
import nl.bradetec.birodash.ui.theme.err
import nl.bradetec.birodash.ui.theme.ok
import nl.bradetec.birodash.ui.theme.textMain
import nl.bradetec.birodash.ui.theme.textMuted
import nl.bradetec.birodash.ui.theme.warn

/**
 * Full-scale values for the bars: battery current against 60 A, motor current against 200 A and
 * wheel RPM against 500. For example, 250 rpm gives a bar fraction of 0.5.
 */
private const val BATT_A_SCALE = 60f
private const val MOTOR_A_SCALE = 200f
private const val RPM_SCALE = 500f

/**
 * Root composable of the dashboard; onOpenSettings is only forwarded to the settings button in
 * TopBar.
 */
@Composable
fun DashboardScreen(onOpenSettings: () -> Unit) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, so
    // values can be stale right after resuming until the flows emit again.
    val ecu by DashState.ecu.collectAsStateWithLifecycle()
    val speedKmh by DashState.speedKmh.collectAsStateWithLifecycle()
    val gpsHasFix by DashState.gpsHasFix.collectAsStateWithLifecycle()
    val ecuStatus by DashState.ecuStatus.collectAsStateWithLifecycle()
    val tripKm by DashState.tripKm.collectAsStateWithLifecycle()
    val learnedKmPerKwh by DashState.learnedKmPerKwh.collectAsStateWithLifecycle()

    // rememberSaveable keeps the cells view open across configuration changes. The flows above are
    // still collected on every pass, but the early return drops everything below from composition,
    // including TurnSignalClick, so its tone generator is released while CellsScreen is showing.
    var showCells by rememberSaveable { mutableStateOf(false) }
    if (showCells) {
        CellsScreen(onClose = { showCells = false })
        return
    }

    // remember builds the radial brush once, instead of allocating a new gradient on every
    // recomposition.
    val bgGradient = remember {
        Brush.radialGradient(
            colors = listOf(bgPanelHi, bgDeep),
            radius = 1100f
        )
    }

    // Turn-signal and beam bits from the ECU instrument byte.
    val sig = ecu?.instruments ?: 0
    // A null sample reads as 0, so every indicator is off. For example, sig 0x09 turns leftOn and
    // beamOn on and leaves rightOn off; bit 0x04 is not read here.
    val leftOn = (sig and 0x01) != 0
    val rightOn = (sig and 0x02) != 0
    val beamOn = (sig and 0x08) != 0
    // Composes no UI of its own; it only runs the side effects that click when a signal turns on.
    TurnSignalClick(leftOn, rightOn)

    // Reverse is direction == 2: the screen shows a pulsing warning border
    // and a big REVERSE label.
    val isReverse = ecu?.direction == 2

    // Blinking alpha for the reverse warning, 1.0 ↔ 0.15 every 380 ms.
    val revTransition = rememberInfiniteTransition("rev")
    // The transition keeps running even outside reverse; the next two lines mask it to an alpha of
    // 0 and a border width of 0 in that case.
    val revPulse by revTransition.animateFloat(
        initialValue = 1f,
        targetValue = 0.15f,
        animationSpec = infiniteRepeatable(
            animation = tween(380, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "revAlpha"
    )
    val revAlpha = if (isReverse) revPulse else 0f
    val borderWidth = if (isReverse) 10.dp else 0.dp

    // Box children are drawn in order, so the REVERSE label added after the Column paints on top
    // of the gauges.
    Box(
        Modifier
            .fillMaxSize()
            .background(bgGradient)
            .border(borderWidth, warn.copy(alpha = revAlpha), RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 8.dp)) {
            // ecu != null counts as the ECU being alive, which sets the status dot and the colour
            // of the status text.
            TopBar(beamOn, ecuStatus, ecu != null, onOpenSettings)
            Spacer(Modifier.height(2.dp))

            // weight(1f) gives this row all the height left between the top bar and the bottom
            // strip.
            Row(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // ── Left: fat battery, SOC%, pack voltage below; tap opens cells ──
                Column(
                    modifier = Modifier
                        .width(88.dp)
                        .fillMaxHeight()
                        .clickable { showCells = true },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // fresh is true only when a sample exists and reports a valid SoC, so the !!
                    // on the next line is reached only with a non-null ecu. Pack voltage, by
                    // contrast, shows whenever any sample exists; for example, 52.34 is shown as
                    // "52.3V".
                    val fresh = ecu?.socValid == true
                    val soc = if (fresh) ecu!!.socPct else 0
                    val packVolts = ecu?.let { "%.1fV".format(it.packVolts) } ?: "—"
                    FatBattery(
                        socPct = soc,
                        valid = fresh,
                        packVolts = packVolts,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(vertical = 6.dp)
                    )
                    Text(
                        if (fresh) "$soc%" else "—",
                        color = if (fresh) textMain else textMuted,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        packVolts,
                        color = textMuted,
                        fontSize = 11.sp
                    )
                    Spacer(Modifier.height(2.dp))
                    // Static cue that the column is tappable; the clickable modifier above opens
                    // the cells view.
                    Text(
                        "TAP",
                        color = accentDim,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Spacer(Modifier.width(10.dp))

                // ── Center: turn ◀ [ speed ring ] ▶ ─────────────────────────
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    BigTurnIndicator(
                        active = leftOn,
                        right = false
                    )

                    // The ring is driven by the ECU wheel speed, or 0 when there is no sample.
                    // DashState.speedKmh is passed separately as gpsSpeedKmh together with its fix
                    // flag.
                    SpeedRing(
                        speedKmh = ecu?.speedKmh ?: 0f,
                        limitKmh = DashCompute.SPEED_LIMIT_KMH,
                        live = ecu != null,
                        reverse = isReverse,
                        gpsSpeedKmh = speedKmh,
                        gpsFix = gpsHasFix,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                    )

                    BigTurnIndicator(
                        active = rightOn,
                        right = true
                    )
                }

                Spacer(Modifier.width(10.dp))

                // ── Right: info stack ───────────────────────────────────────
                BiroInfoStack(
                    sample = ecu,
                    learnedKmPerKwh = learnedKmPerKwh,
                    revAlpha = revAlpha,
                    modifier = Modifier
                        .width(260.dp)
                        .fillMaxHeight()
                        .padding(vertical = 6.dp)
                )
            }

            // The speed handed over here is DashState.speedKmh, not the ECU speed, so the
            // over-limit cue in the strip follows that value and its fix.
            BiroBottomStrip(
                sample = ecu,
                tripKm = tripKm,
                onResetTrip = { DashState.resetTrip() },
                speedKmh = speedKmh,
                gpsFix = gpsHasFix
            )
        }

        // ── Big animated REVERSE label, centred over the top ───────────────
        if (isReverse) {
            // Alphas scale with revAlpha, which swings between 0.15 and 1. The backdrop runs from
            // about 0.24 to 0.66, and the icons and text run from about 0.45 to 1.0.
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 44.dp)
                    .background(
                        warn.copy(alpha = 0.16f + 0.5f * revAlpha),
                        RoundedCornerShape(14.dp)
                    )
                    .padding(horizontal = 34.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Filled.KeyboardArrowLeft,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = warn.copy(alpha = 0.35f + 0.65f * revAlpha)
                )
                Text(
                    "REVERSE",
                    color = warn.copy(alpha = 0.35f + 0.65f * revAlpha),
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 6.sp
                )
                Icon(
                    Icons.Filled.KeyboardArrowLeft,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = warn.copy(alpha = 0.35f + 0.65f * revAlpha)
                )
            }
        }
    }
}

// Lays out the gear, range, wheel RPM, battery, motor, state-of-charge,
// pack and cell readouts for one ECU sample.
@Composable
private fun BiroInfoStack(sample: EcuFrame.Sample?, learnedKmPerKwh: Float, revAlpha: Float, modifier: Modifier) {
    // Every reading falls back to zero when there is no sample. The tiles then check fresh and
    // show dashes instead of those zeros, so the defaults only feed the bars.
    val s    = sample
    val fresh = s != null
    val rpm   = s?.kolRpmRaw ?: 0
    val packV = s?.packVolts ?: 0f
    val soc   = s?.socPct    ?: 0
    val kolA  = s?.motorA    ?: 0
    val batA  = s?.battA     ?: 0
    val dirVal = s?.direction ?: 0
    val isRev  = dirVal == 2
    // Computed only for a real sample; the 0 fallback is never displayed, because the range text
    // shows a dash when fresh is false.
    val remainingKm = if (s != null) DashCompute.remainingKm(s, learnedKmPerKwh) else 0

    // Direction 1 is coloured ok, 2 (reverse) warn, and any other value muted.
    val dirColor = when (dirVal) { 1 -> ok; 2 -> warn; else -> textMuted }
    // In reverse the gear tile background pulses between about 0.14 and 0.38 alpha, in step with
    // the border.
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
            // Shows a dash without a sample. In reverse the text grows from 32 sp to 40 sp, gains
            // letter spacing and pulses from about 0.49 to 1.0 alpha.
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
                "avg %.1f km/kWh (default)".format(DashCompute.FALLBACK_KM_PER_KWH)
            Text(
                coeffLabel,
                color = accentDim, fontSize = 9.sp,
            )
        }
        // ── Wheel RPM ──────────────────────────────────────────────
        val wheelDisplay = if (fresh) "${kotlin.math.abs(rpm)}" else "—"
        // The colour follows the gear direction, not the sign of rpm. The hint below names a
        // negative rpm "forward" and a positive one "reverse", and shows no hint at exactly 0.
        val wheelColor   = when { !fresh -> textMuted; isRev -> warn; else -> ok }
        val wheelSub     = if (fresh && rpm != 0) (if (rpm < 0) "forward" else "reverse") else null
        BarTile("WHEEL RPM", wheelDisplay, "rpm",
            valueColor = wheelColor,
            modifier = Modifier.fillMaxWidth(), hint = wheelSub) {
            // The magnitude is divided by RPM_SCALE. For example, 600 rpm passes 1.2, and how
            // values above 1 are drawn depends on LinearBar.
            LinearBar(kotlin.math.abs(rpm) / RPM_SCALE,
                if (isRev) warn else ok)
        }
        // ── Battery A ──────────────────────────────────────────────
        val batDisplay = if (fresh) "$batA" else "—"
        // A positive battery current means regen and is coloured ok; a draw (negative) or zero
        // current uses the main text colour.
        val batColor = when {
            !fresh -> textMuted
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
            valueColor = batColor, modifier = Modifier.fillMaxWidth(), hint = batSub) {
            // The signed current is passed unchanged with its 60 A scale, so regen and draw fall
            // on opposite sides of zero.
            CenterZeroBar(batA.toFloat(), BATT_A_SCALE, warn, ok)
        }
        // ── Motor A ────────────────────────────────────────────────
        BarTile("MOTOR", if (fresh) "$kolA" else "—", "A",
            valueColor = if (fresh) textMain else textMuted,
            modifier = Modifier.fillMaxWidth()) {
            // Both colour arguments are accent, so the motor bar does not change colour with the
            // sign of the current.
            CenterZeroBar(kolA.toFloat(), MOTOR_A_SCALE, accent, accent)
        }
        // Pack temperature for the first health row.
        val packT = s?.packTempC
        // BMS T: hottest of the reported BMS die temperatures.
        val bmsT = s?.dieTempsC?.filterNotNull()?.maxOrNull()
        // Cell Δ — spread between max and min live cell voltage (mV). Zero
        // slots are excluded. Colour: green <30, yellow <80, red >=80.
        val liveCells = s?.cellsMv?.filter { it > 0 }
        // At least two nonzero cells are needed. For example, [3300, 3325, 0, 3310] keeps three
        // cells, and 3325 − 3300 = 25 mV falls in the ok band.
        val cellDelta = if (liveCells != null && liveCells.size >= 2)
            liveCells.max() - liveCells.min() else null
        // Health row 1: SoC + pack voltage + pack temperature.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            SmallTile("SoC", if (fresh) "$soc" else "—", "%",  accent,                       modifier = Modifier.weight(1f))
            SmallTile("PACK V", if (fresh) "%.1f".format(packV) else "—", "V", textMain,  modifier = Modifier.weight(1f))
            // The temperature shows even when the sample has no valid pack reading elsewhere, as
            // long as packT is non-null. "%.0f" rounds, so 24.6 °C shows as 25.
            SmallTile("PACK T", if (packT != null) "%.0f".format(packT) else "—", "°C",
                packTempColor(packT),                  modifier = Modifier.weight(1f))
        }
        // Health row 2: pack balance state + cell Δ + hottest BMS die temp.
        // Pack state derives from `bleedCount`: >0 → "balancing".
        val packBalancing = (s?.bleedCount ?: 0) > 0
        // Without a sample packBalancing is false, but the !fresh checks come first, so the tile
        // shows a dash in the muted colour, not "balanced".
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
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

// ─── Battery-temperatuur kleurlogica ─────────────────────────────────────────
//  BMS  : groen < 60 °C | oranje 60–75 °C | rood ≥ 75 °C
//  Pack : accent ≤ 0 °C | groen < 40 °C | oranje 40–55 °C | rood ≥ 55 °C
private fun bmsTempColor(t: Float?): Color = when {
    // Boundaries fall in the upper band: 59.9 °C is ok, 60 °C is warn, 74.9 °C is still warn, and
    // 75 °C is err. A null reading gives the muted colour.
    t == null -> textMuted
    t < 60f   -> ok
    t < 75f   -> warn
    else      -> err
}

/**
 * Exactly 0 °C falls in the accent band, 39.9 °C is ok, 40 °C is warn, and 55 °C is err.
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
    // Compact label-over-value tile used by both health rows; each caller sets weight(1f) so the
    // three tiles in a row share the width equally.
    Column(
        modifier = modifier
            .background(bgPanel, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Text(label, color = textMuted, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = valueColor, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                lineHeight = 24.sp)
            // An empty unit, as passed by the PACK tile, leaves out the unit text and its leading
            // space.
            if (unit.isNotEmpty()) {
                Text(" $unit", color = textMuted, fontSize = 11.sp,
                    modifier = Modifier.padding(bottom = 2.dp))
            }
        }
    }
}

// One big cell of the bottom strip: a muted label above a large value with an optional unit.

@Composable
private fun StripBigCell(
    label: String,
    value: String,
    unit: String,
    valueColor: Color,
    emphasis: Boolean = false,
) {
    // The line height follows the chosen size. For example, emphasis gives 30 sp text with a 33 sp
    // line height, and otherwise 22 sp text with about 24.2 sp.
    val valueSize = if (emphasis) 30.sp else 22.sp
    Column {
        Text(
            text = label,
            color = textMuted,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = value,
                color = valueColor,
                fontSize = valueSize,
                fontWeight = FontWeight.Bold,
                lineHeight = valueSize * 1.1f,
            )
            if (unit.isNotEmpty()) {
                Text(
                    text = " $unit",
                    color = textMuted,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(bottom = 2.dp),
                )
            }
        }
    }
}

/**
 * Bottom panel with trip, odometer, relay, active-trip count and a status column, spaced evenly
 * across the width.
 */
@Composable
private fun BiroBottomStrip(
    sample: EcuFrame.Sample?,
    tripKm: Float,
    onResetTrip: () -> Unit,
    speedKmh: Float,
    gpsFix: Boolean,
) {
    val trips = sample?.activeTrips ?: 0
    // The over-limit cue needs a GPS fix; without one it stays off, whatever speed value is
    // present.
    val overLimit = gpsFix && speedKmh > DashCompute.SPEED_LIMIT_KMH
    // Relay mode 1 and 2 show fixed text; any other mode shows the live relay state after "AUTO".
    // The colour below follows relayClosed alone, whatever the mode.
    val relayText = when (sample?.relayMode) {
        null -> "—"
        1 -> "OPEN"
        2 -> "CLOSED"
        else -> if (sample.relayClosed) "AUTO / CLOSED" else "AUTO / OPEN"
    }
    val relayColor = when {
        sample == null -> textMuted
        sample.relayClosed -> ok
        else -> warn
    }
    Row(
        Modifier.fillMaxWidth()
            .background(bgPanel, RoundedCornerShape(10.dp))
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            // Trip distance is shown with two decimals, so 12.345 appears as "12.35". The refresh
            // button calls onResetTrip, which DashboardScreen wires to DashState.resetTrip.
            StripBigCell("TRIP", "%.2f".format(tripKm), "km", textMain, true)
            IconButton(onClick = onResetTrip) { Icon(Icons.Filled.Refresh, "Reset trip", tint = textMuted) }
        }
        StripBigCell("ODOMETER", sample?.let { "%.1f".format(it.totalKm) } ?: "—", "km",
            if (sample != null) textMain else textMuted, true)
        StripBigCell("RELAY", relayText, "", relayColor)
        // A count of 0 is coloured ok, and any nonzero count err.
        StripBigCell("TRIPS", "$trips", "", if (trips == 0) ok else err)
        Column(horizontalAlignment = Alignment.End) {
            // Only the first name from tripNames is shown. If that list is empty while the count
            // is nonzero, "FAULT" is shown instead.
            Text(
                if (trips == 0) "OK" else EcuFrame.tripNames(trips).firstOrNull() ?: "FAULT",
                color = if (trips == 0) ok else err,
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
            // The text is fixed, while the colour turns err when overLimit holds.
            Text("limit 45 km/h", color = if (overLimit) err else textMuted, fontSize = 10.sp)
        }
    }
}

// The top bar and the turn and beam indicators.
// StatusDot is declared elsewhere in this file.
@Composable
private fun TopBar(beamOn: Boolean, ecuStatus: String, ecuAlive: Boolean, onOpenSettings: () -> Unit) {
    // Logo, connection dot and status text sit on the left; the weighted spacer pushes the beam
    // indicator and the settings button to the right edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.drawable.logo_voltron),
            contentDescription = "Voltron",
            modifier = Modifier.height(26.dp)
        )
        Spacer(Modifier.width(10.dp))
        StatusDot(ecuAlive)
        Spacer(Modifier.width(6.dp))
        Text(ecuStatus,
            color = if (ecuAlive) ok else textMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.weight(1f))
        BeamIndicator(beamOn)
        Spacer(Modifier.width(4.dp))
        IconButton(onClick = onOpenSettings) {
            Icon(Icons.Filled.Settings, "Settings", tint = textMuted)
        }
    }
}

@Composable
private fun BigTurnIndicator(active: Boolean, right: Boolean) {
    // When inactive, the arrow keeps its space and uses the same fixed dim colour as BeamIndicator
    // when off, so the speed ring does not shift as signals blink.
    val icon = if (right) Icons.Filled.KeyboardArrowRight else Icons.Filled.KeyboardArrowLeft
    val desc = if (right) "Right turn signal" else "Left turn signal"
    val tint = if (active) ok else Color(0xFF1B2C44)
    Icon(icon, desc, modifier = Modifier.size(120.dp), tint = tint)
}

@Composable
private fun BeamIndicator(active: Boolean) {
    // When off, the icon uses the same dim colour as the inactive turn arrows.
    Icon(
        imageVector = Icons.Filled.Highlight,
        contentDescription = "High beam",
        modifier = Modifier.size(22.dp),
        tint = if (active) Color(0xFF4FC3F7) else Color(0xFF1B2C44)
    )
}

// Plays a short tone whenever the left or right turn signal switches on.
// The tone generator may fail to be created; then no tone is played.
@Composable
private fun TurnSignalClick(leftOn: Boolean, rightOn: Boolean) {
    // remember creates one generator each time this composable enters composition; runCatching
    // turns a constructor failure into null, and the ?. calls below then do nothing. Volume 80 is
    // on ToneGenerator's 0 to 100 scale.
    val toneGen = remember {
        runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) }.getOrNull()
    }
    // Keyed on Unit, so release runs only when the composable leaves composition, for example when
    // the cells view opens.
    DisposableEffect(Unit) { onDispose { toneGen?.release() } }

    // The effect restarts only when leftOn changes, so a 60 ms tone plays on each switch to on,
    // including a signal that is already on at first composition; turning off plays nothing.
    LaunchedEffect(leftOn) {
        if (leftOn) toneGen?.startTone(ToneGenerator.TONE_PROP_ACK, 60)
    }
    LaunchedEffect(rightOn) {
        if (rightOn) toneGen?.startTone(ToneGenerator.TONE_PROP_ACK, 60)
    }
}

// Small round indicator, coloured by whether the connection is alive.
@Composable
private fun StatusDot(alive: Boolean) {
    // RoundedCornerShape(50) rounds by 50 percent of the size, so the 8 dp box is clipped to a
    // circle.
    Box(
        modifier = Modifier
            .size(8.dp)
            .clip(RoundedCornerShape(50))
            .background(if (alive) ok else textMuted),
    )
}
