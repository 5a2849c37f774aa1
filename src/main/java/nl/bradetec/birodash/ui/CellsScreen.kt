package nl.bradetec.birodash.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import nl.bradetec.birodash.data.DashState
import nl.bradetec.birodash.data.EcuFrame
import nl.bradetec.birodash.ui.theme.accent
import nl.bradetec.birodash.ui.theme.bgDeep
import nl.bradetec.birodash.ui.theme.bgPanel
import nl.bradetec.birodash.ui.theme.borderMuted
import nl.bradetec.birodash.ui.theme.err
import nl.bradetec.birodash.ui.theme.ok
import nl.bradetec.birodash.ui.theme.textMain
import nl.bradetec.birodash.ui.theme.textMuted
import nl.bradetec.birodash.ui.theme.warn

// BMS trip bits as reported in activeTrips.
private const val TRIP_CELL_OV = 1
private const val TRIP_CELL_UV = 2
private const val TRIP_IMBALANCE = 4
private const val TRIP_OVERTEMP = 8
private const val TRIP_MODULE_OFFLINE = 16
private const val TRIP_STALE = 32

// Battery health view: the pack header, an optional pack notice, and a grid of the two
// modules with six cells each.
@Composable
fun CellsScreen(onClose: () -> Unit) {
    BackHandler(enabled = true) { onClose() }
    val ecu by DashState.ecu.collectAsStateWithLifecycle()

    val s = ecu
    // Without a frame, twelve zero readings make every tile render as dead.
    val cells = s?.cellsMv ?: IntArray(12)
    val minMv = s?.cellMinMv
    val maxMv = s?.cellMaxMv
    val deltaMv = s?.cellDeltaMv
    val temps: List<Float?> = s?.modTempsC ?: listOf(null, null)
    val dies = s?.dieTempsC ?: listOf(null, null, null)

    Column(
        Modifier.fillMaxSize().background(bgDeep),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // Header: back to the dash, the battery temperatures, SoC and the balancing state.
        Row(
            Modifier.fillMaxWidth().background(bgPanel).padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose, modifier = Modifier.size(32.dp)) { Text("‹", color = textMuted, fontSize = 20.sp) }
            Text("PACK", color = textMain, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 4.dp))
            Spacer(Modifier.weight(1f))
            // Battery temperatures, numbered 1..N like the modules.
            // One stat is shown per reported module temperature. Without a frame there are two
            // placeholder dashes.
            temps.forEachIndexed { i, t ->
                InlineStat(
                    label = "PACK ${i + 1}",
                    value = t?.let { "%.0f".format(it) } ?: "—",
                    unit = "°C",
                    valueColor = when {
                        t == null -> textMuted
                        // Temperatures at or below 0 °C get the accent colour, and anything above
                        // 55 °C shows as an error.
                        t <= 0f -> accent
                        t > 55f -> err
                        else -> ok
                    },
                )
            }
            // SoC, so it's obvious how full the battery is.
            val fresh = s?.socValid == true
            InlineStat(
                label = "SoC",
                value = if (fresh) "${s!!.socPct}" else "—",
                unit = "%",
                valueColor = if (fresh) accent else textMuted,
            )
            // Balance state, with the number of cells currently bleeding.
            val bleedActive = s?.bleedCount ?: 0
            Column(
                Modifier.padding(start = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    if (bleedActive > 0) "Balancing" else "Balanced",
                    color = ok, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )
                Text(
                    if (bleedActive > 0) "$bleedActive cells" else "all cells even",
                    color = textMuted, fontSize = 10.sp,
                )
            }
        }

        // Average of the live cells, and the per-cell empty/full voltage band that scales
        // each tile's fill.
        val alive = cells.filter { it > 500 }
        // The average covers only cells above 500 mV. It is null when none qualify, so dead cells
        // never pull it toward zero.
        val pAvg = if (alive.isEmpty()) null else (alive.average().toInt())
        // socFullV is a whole-pack voltage, split over the 12 cells to get the per-cell full
        // level. For example, 50.4 V gives 4200 mV. Without a frame it falls back to 4000 mV.
        val fullMv = s?.let { (it.socFullV * 1000 / 12).toInt() } ?: 4000
        // socEmptyCellV is already per cell, so it is only scaled to mV. For example, 3.3 V gives
        // 3300 mV.
        val emptyMv = s?.let { (it.socEmptyCellV * 1000).toInt() } ?: 3300

        // Pack-level notice, shown above the grid.
        val trips = s?.activeTrips ?: 0
        // Critical trips: every trip except overvoltage and imbalance.
        val criticalTrips = trips and (TRIP_CELL_OV or TRIP_IMBALANCE).inv()
        // A whole module that isn't reporting, or single cells that read as dead.
        val dead = cells.take(12).count { it <= 500 }
        // Missing indices count as 0 mV, so a short cell array marks that module as offline.
        val moduleOffline = (0 until 2).any { m -> (0 until 6).all { c -> (cells.getOrNull(m * 6 + c) ?: 0) <= 500 } }
        // The order sets the priority. A silent module wins over a dead-cell count, and both win
        // over trip bits.
        val critical = when {
            // With no frame the placeholder cells are all zero, which would read as an offline
            // module, so no notice is shown until data arrives.
            s == null -> null
            moduleOffline -> "A battery module is not reporting — do not drive, call Norvane"
            // Adds the plural "s" unless exactly one cell is dead.
            dead > 0 -> "$dead cell${if (dead == 1) "" else "s"} not reporting — call Norvane"
            criticalTrips != 0 -> ownerFault(criticalTrips)
            else -> null
        }
        // A critical notice hides the green full notice, even when the overvoltage bit is also
        // set.
        if (critical != null) {
            Row(
                Modifier.fillMaxWidth().background(err.copy(alpha = 0.16f)).padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("!", color = err, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(end = 10.dp))
                Text(critical, color = err, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        } else if (trips and TRIP_CELL_OV != 0) {
            // Pack full (overvoltage trip) — calm green notice.
            Row(
                Modifier.fillMaxWidth().background(ok.copy(alpha = 0.14f)).padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("⚡", color = ok, fontSize = 16.sp, modifier = Modifier.padding(end = 10.dp))
                Text("Battery is full — ride free", color = ok, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }

        // The 6×2 grid: each module is a row [ M# label | 6 equal cells ], the two modules
        // stacked. Equal weights share the space so it never overflows.
        Column(
            Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start,
        ) {
            for (mod in 0 until 2) {
                Row(
                    Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ModuleLabel(
                        moduleIdx = mod + 1, tempC = temps.getOrNull(mod),
                        modifier = Modifier.width(64.dp).fillMaxHeight(),
                    )
                    for (c in 0 until 6) {
                        // This is a flat index into cellsMv. For example, module 2, cell 1 gives i
                        // = 6 and the label C7.
                        val i = mod * 6 + c
                        CellTile(
                            cellIdx = i + 1, mv = cells.getOrNull(i) ?: 0,
                            packAvgMv = pAvg, cellFullMv = fullMv,
                            cellEmptyMv = emptyMv,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        )
                    }
                }
            }
        }
    }
}

// One header stat: a small caption, the value and its unit in one row.
@Composable
private fun InlineStat(label: String, value: String, unit: String, valueColor: Color) {
    Row(Modifier.padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("$label ", color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        Text(value, color = valueColor, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        if (unit.isNotEmpty()) Text(unit, color = textMuted, fontSize = 10.sp, modifier = Modifier.padding(start = 2.dp))
    }
}

// Owner-facing text for the first set critical bit — plain language, not the BMS registers.
private fun ownerFault(bits: Int): String = when {
    // The checks run in priority order, not bit order: offline, overtemp, undervoltage, stale. Any
    // other set bit falls through to the generic text.
    bits and TRIP_MODULE_OFFLINE != 0 -> "A battery module is not reporting — do not drive, call Norvane"
    bits and TRIP_OVERTEMP != 0 -> "Battery too hot — let it cool before charging"
    bits and TRIP_CELL_UV != 0 -> "Battery very low — charge now"
    bits and TRIP_STALE != 0 -> "No battery data — call Norvane"
    else -> "Battery protection active — call Norvane"
}

// The module header: M1/M2 + its temperature, used at the left of each module row.
@Composable
private fun ModuleLabel(moduleIdx: Int, tempC: Float?, modifier: Modifier = Modifier) {
    val live = tempC != null
    // The module label uses two steps: warn above 55 °C and err above 70 °C. The header already
    // shows err above 55 °C.
    val tempColor = when { tempC == null -> textMuted; tempC > 70f -> err; tempC > 55f -> warn; else -> ok }
    Column(
        modifier
            .background(bgPanel, RoundedCornerShape(8.dp))
            .padding(horizontal = 4.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("M$moduleIdx", color = if (live) textMain else textMuted, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(tempC?.let { "%.1f°".format(it) } ?: "—", color = tempColor, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
    }
}

// The individual cell tile: a battery icon that fills with the cell's charge level,
// green when the cell reports, with the voltage below. A dead cell shows no fill.
@Composable
private fun CellTile(
    cellIdx: Int, mv: Int, packAvgMv: Int?, cellFullMv: Int, cellEmptyMv: Int,
    modifier: Modifier = Modifier,
) {
    // This uses the same 500 mV liveness cut as the screen's average and dead-cell checks.
    val alive = mv > 500
    // Charge fraction: 0 at the "empty" voltage, 1 at the "full" voltage (a band, not SoC).
    // A dead cell has no fraction.
    val span = (cellFullMv - cellEmptyMv).coerceAtLeast(1)
    val frac = if (!alive) null else ((mv - cellEmptyMv).toFloat() / span).coerceIn(0f, 1f)
    val fillColor = if (alive) ok else err
    Column(
        modifier.background(bgPanel, RoundedCornerShape(8.dp)).padding(horizontal = 3.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("C$cellIdx", color = textMuted, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)

        // The icon: a tall rounded cell with a terminal nub, filled bottom-to-top up to
        // the charge fraction.
        Canvas(modifier = Modifier.weight(1f).fillMaxWidth().padding(vertical = 3.dp)) {
            val w = size.width
            val h = size.height
            val bodyW = w * 0.68f
            val left = (w - bodyW) / 2f
            // Canvas sizes are raw pixels, not dp, so the nub and padding do not scale with screen
            // density.
            val nubH = 4f                       // terminal nub on top
            val top = nubH + 2f
            val bottom = h
            val radius = CornerRadius(bodyW * 0.22f, bodyW * 0.22f)

            // Nub (positive terminal), centred above the body.
            drawRoundRect(
                color = textMuted,
                topLeft = Offset(left + bodyW * 0.22f, 0f),
                size = Size(bodyW * 0.56f, nubH),
                cornerRadius = CornerRadius(1.5f, 1.5f),
            )
            // Body outline.
            drawRoundRect(
                color = borderMuted, topLeft = Offset(left, top),
                size = Size(bodyW, bottom - top), cornerRadius = radius,
                style = Stroke(width = 1.6f),
            )
            // Charge fill, from the bottom floor up to the charge fraction.
            if (frac != null && alive) {
                val pad = 2.5f
                val innerTop = top + pad
                val innerBottom = bottom - pad
                val full = innerBottom - innerTop
                // A live cell at or below the empty level still gets a 5% sliver, so it stays
                // distinct from a dead cell, which gets no fill.
                val fillH = full * frac.coerceAtLeast(0.05f)
                val fillTop = innerBottom - fillH
                drawRoundRect(
                    brush = Brush.verticalGradient(listOf(fillColor.copy(alpha = 0.55f), fillColor),
                        startY = innerTop, endY = innerBottom),
                    topLeft = Offset(left + pad, fillTop),
                    size = Size(bodyW - pad * 2, fillH),
                    cornerRadius = CornerRadius(radius.x * 0.7f, radius.y * 0.7f),
                )
            }
        }

        // Converts mV to volts with three decimals. For example, 3712 shows as "3.712".
        Text(if (alive) "%.3f".format(mv / 1000f) else "—",
            color = if (alive) textMain else textMuted,
            fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    }
}
