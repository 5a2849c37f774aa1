package nl.bradetec.birodash.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import nl.bradetec.birodash.data.DashState
import nl.bradetec.birodash.ui.theme.accentDim
import nl.bradetec.birodash.ui.theme.bgDeep
import nl.bradetec.birodash.ui.theme.bgPanelHi
import nl.bradetec.birodash.ui.theme.textMain
import nl.bradetec.birodash.ui.theme.textMuted
import nl.bradetec.birodash.ui.theme.warn

private const val BATT_A_SCALE = 60f
private const val MOTOR_A_SCALE = 200f
private const val RPM_SCALE = 500f

@Composable
fun DashboardScreen(onOpenSettings: () -> Unit) {
    val ecu by DashState.ecu.collectAsStateWithLifecycle()
    val speedKmh by DashState.speedKmh.collectAsStateWithLifecycle()
    val gpsHasFix by DashState.gpsHasFix.collectAsStateWithLifecycle()
    val ecuStatus by DashState.ecuStatus.collectAsStateWithLifecycle()
    val tripKm by DashState.tripKm.collectAsStateWithLifecycle()
    val learnedKmPerKwh by DashState.learnedKmPerKwh.collectAsStateWithLifecycle()

    // rememberSaveable keeps the cells view open across configuration changes. Returning early
    // drops everything composed below, so the gradient and the reverse animation are rebuilt when
    // the user comes back. The flows above are still collected while the cells screen shows.
    var showCells by rememberSaveable { mutableStateOf(false) }
    if (showCells) {
        CellsScreen(onBack = { showCells = false })
        return
    }

    val bgGradient = remember {
        Brush.radialGradient(
            colors = listOf(bgPanelHi, bgDeep),
            radius = 1100f
        )
    }

    // Turn-signal and beam bits from the ECU instrument byte.
    val sig = ecu?.instruments ?: 0
    val leftOn = (sig and 0x01) != 0
    val rightOn = (sig and 0x02) != 0
    val beamOn = (sig and 0x08) != 0
    TurnSignalClick(leftOn, rightOn)

    // Reverse is direction == 2: the screen shows a pulsing warning border
    // and a big REVERSE label.
    val isReverse = ecu?.direction == 2

    // Blinking alpha for the reverse warning, 1.0 ↔ 0.15 every 380 ms.
    val revTransition = rememberInfiniteTransition("rev")
    val revPulse by revTransition.animateFloat(
        initialValue = 1f,
        targetValue = 0.15f,
        animationSpec = infiniteRepeatable(
            animation = tween(380, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "revAlpha"
    )
    // Outside reverse the pulse value is ignored and alpha and border width are both zero, so the
    // border is invisible. The transition itself keeps running either way.
    val revAlpha = if (isReverse) revPulse else 0f
    val borderWidth = if (isReverse) 10.dp else 0.dp

    Box(
        Modifier
            .fillMaxSize()
            .background(bgGradient)
            .border(borderWidth, warn.copy(alpha = revAlpha), RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 8.dp)) {
            // ecu != null is the only link-alive signal passed to the top bar.
            TopBar(beamOn, ecuStatus, ecu != null, onOpenSettings)
            Spacer(Modifier.height(2.dp))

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
                    // When fresh is true, ecu is non-null, so the !! cannot throw. A stale reading
                    // passes 0% with valid = false rather than the last value.
                    val fresh = ecu?.socValid == true
                    val soc = if (fresh) ecu!!.socPct else 0
                    // Voltage is shown for any sample, even when SOC is invalid. String.format
                    // uses the default locale, so 52.34 may render as "52,3V" on a Dutch device.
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

                    // Speed comes from the ECU and drops to 0 with no sample. GPS speed is passed
                    // separately for the ring to use alongside it.
                    SpeedRing(
                        kmh = ecu?.speedKmh ?: 0f,
                        maxKmh = 45f,
                        ecuAlive = ecu != null,
                        reverse = isReverse,
                        gpsSpeedKmh = speedKmh,
                        gpsHasFix = gpsHasFix,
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

            // speedKmh here is the GPS speed from DashState, not the ECU speed shown in the ring.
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
            // Drawn after the Column, so the Box places it on top of the dashboard. With revAlpha
            // between 0.15 and 1, the background alpha swings between about 0.24 and 0.66.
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
                // Text and icon alpha map the pulse from 0.15–1.0 to about 0.45–1.0, so the label
                // never fully fades out.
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
