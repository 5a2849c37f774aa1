package nl.bradetec.birodash.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.bradetec.birodash.data.EcuFrame
import nl.bradetec.birodash.ui.theme.bgPanel
import nl.bradetec.birodash.ui.theme.err
import nl.bradetec.birodash.ui.theme.ok
import nl.bradetec.birodash.ui.theme.textMain
import nl.bradetec.birodash.ui.theme.textMuted
import nl.bradetec.birodash.ui.theme.warn

@Composable
private fun BiroBottomStrip(
    sample: EcuFrame.Sample?,
    tripKm: Float,
    onResetTrip: () -> Unit,
    speedKmh: Float,
    gpsFix: Boolean,
) {
    // A missing sample counts as zero trips, so TRIPS and the status read OK in green before any
    // data arrives.
    val trips = sample?.activeTrips ?: 0
    // Without a GPS fix the limit line stays muted whatever speed is passed in.
    val overLimit = gpsFix && speedKmh > 45f
    val relayText = when (sample?.relayMode) {
        null -> "—"
        1 -> "OPEN"
        2 -> "CLOSED"
        else -> if (sample.relayClosed) "AUTO / CLOSED" else "AUTO / OPEN"
    }
    // Colour follows the actual relay state, not the mode, so forced OPEN shows warn.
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
            // format uses the default locale, so the decimal separator may be a comma.
            StripBigCell("TRIP", "%.2f".format(tripKm), "km", textMain, true)
            IconButton(onClick = onResetTrip) { Icon(Icons.Filled.Refresh, "Reset trip", tint = textMuted) }
        }
        StripBigCell("ODOMETER", sample?.let { "%.1f".format(it.totalKm) } ?: "—", "km",
            if (sample != null) textMain else textMuted, true)
        StripBigCell("RELAY", relayText, "", relayColor)
        StripBigCell("TRIPS", "$trips", "", if (trips == 0) ok else err)
        Column(horizontalAlignment = Alignment.End) {
            Text(
                if (trips == 0) "OK" else EcuFrame.tripNames(trips).firstOrNull() ?: "FAULT",
                color = if (trips == 0) ok else err,
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
            Text("limit 45 km/h", color = if (overLimit) err else textMuted, fontSize = 10.sp)
        }
    }
}
