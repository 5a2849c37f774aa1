package nl.bradetec.birodash.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.bradetec.birodash.ui.theme.textMuted

// One big cell of the bottom strip: a muted label above a large value with an optional unit.

@Composable
private fun StripBigCell(
    label: String,
    value: String,
    unit: String,
    valueColor: Color,
    emphasis: Boolean = false,
) {
    // Emphasis enlarges only the value text; the label and unit keep their fixed sizes.
    val valueSize = if (emphasis) 30.sp else 22.sp
    Column {
        Text(
            text = label,
            color = textMuted,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Bottom alignment plus the unit's 2dp bottom padding sets the small unit near the foot of
        // the large value.
        Row(verticalAlignment = Alignment.Bottom) {
            // Line height is 1.1 times the value size, so 33sp when emphasised and 24.2sp
            // otherwise.
            Text(
                text = value,
                color = valueColor,
                fontSize = valueSize,
                fontWeight = FontWeight.Bold,
                lineHeight = valueSize * 1.1f,
            )
            // An empty unit draws nothing; otherwise the leading space separates it from the
            // value.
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
