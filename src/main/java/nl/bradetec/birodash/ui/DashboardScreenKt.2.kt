package nl.bradetec.birodash.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Highlight
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.bradetec.birodash.R
import nl.bradetec.birodash.ui.theme.ok
import nl.bradetec.birodash.ui.theme.textMuted

// The top bar and the turn and beam indicators.
// StatusDot is declared elsewhere in this file.
@Composable
private fun TopBar(beamOn: Boolean, ecuStatus: String, ecuAlive: Boolean, onOpenSettings: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the height is fixed; the width follows the drawable's aspect ratio.
        Image(
            painter = painterResource(R.drawable.logo_voltron),
            contentDescription = "Voltron",
            modifier = Modifier.height(26.dp)
        )
        Spacer(Modifier.width(10.dp))
        StatusDot(ecuAlive)
        Spacer(Modifier.width(6.dp))
        // Green only while the ECU is alive; otherwise the status text is muted.
        Text(ecuStatus,
            color = if (ecuAlive) ok else textMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
        // Takes all width left over after the fixed items, so the beam indicator and settings
        // button stay at the right edge. Weight is only available inside a Row.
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
    val icon = if (right) Icons.Filled.KeyboardArrowRight else Icons.Filled.KeyboardArrowLeft
    val desc = if (right) "Right turn signal" else "Left turn signal"
    // The inactive tint is the same dark colour BeamIndicator uses when off, so an unlit arrow
    // stays faintly visible.
    val tint = if (active) ok else Color(0xFF1B2C44)
    // Size stays fixed whether active or not, so blinking never shifts the layout.
    Icon(icon, desc, modifier = Modifier.size(120.dp), tint = tint)
}

@Composable
private fun BeamIndicator(active: Boolean) {
    Icon(
        imageVector = Icons.Filled.Highlight,
        contentDescription = "High beam",
        modifier = Modifier.size(22.dp),
        tint = if (active) Color(0xFF4FC3F7) else Color(0xFF1B2C44)
    )
}
