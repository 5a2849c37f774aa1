/*
 * Draws horizontal progress bars and a tile that frames one. LinearBar fills a share of a rounded
 * track from the left, and CenterZeroBar splits the track into two equal halves around a thin
 * center mark, so negative and positive values grow outward from the middle. BarTile stacks a
 * label, value and unit row, then the bar slot, then an optional hint. The caller picks which bar,
 * or any other composable, goes in that slot.
 */
package nl.bradetec.birodash.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.bradetec.birodash.ui.theme.bgPanel
import nl.bradetec.birodash.ui.theme.borderMuted
import nl.bradetec.birodash.ui.theme.textMuted
import kotlin.math.abs

// Bar-helpers. Trackkleur = de achtergrond van de balk.
private val TrackColor = Color(0xFF122A45)

/**
 * Enkel-richting balk (0..1). [fraction] wordt geclamped.
 */
@Composable
fun LinearBar(
    fraction: Float,
    color: Color,
    modifier: Modifier = Modifier,
    barHeight: Dp = 12.dp,
) {
    // Clamping keeps the width fraction in range: 1.3 draws a full bar, and -0.2 draws nothing.
    val f = fraction.coerceIn(0f, 1f)
    Box(
        modifier
            .fillMaxWidth()
            .height(barHeight)
            .clip(RoundedCornerShape(50))
            .background(TrackColor),
    ) {
        // At zero no fill is composed, so only the track shows.
        if (f > 0f) {
            Box(
                Modifier
                    .fillMaxWidth(f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(50))
                    .background(color),
            )
        }
    }
}

/**
 * Center-balk voor signed waarden. Lengte loopt van het midden naar links
 * bij negatief en naar rechts bij positief. [maxAbs] is het symmetrische
 * schaal-maximum — alles erboven klemt op 100%.
 */
@Composable
fun CenterZeroBar(
    value: Float,
    maxAbs: Float,
    negColor: Color,
    posColor: Color,
    modifier: Modifier = Modifier,
    barHeight: Dp = 12.dp,
) {
    // The value is scaled against maxAbs and clamped. For example, value -30 with maxAbs 60 gives
    // -0.5, which fills half of the left half. A value of 90 gives 1.5, which clamps to 1 and
    // fills the whole right half.
    val f = (value / maxAbs).coerceIn(-1f, 1f)
    Row(
        modifier
            .fillMaxWidth()
            .height(barHeight)
            .clip(RoundedCornerShape(50))
            .background(TrackColor),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Linkerkant: ruimte voor negatief deel. We rechts-uitlijnen binnen
        // de weight-box zodat het balkje vanuit het midden naar links groeit.
        Box(
            Modifier.weight(1f).fillMaxHeight(),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // Only negative values fill this half. abs(f) turns the fraction into a non-negative
            // width. That width is a share of this half only, not of the whole bar, and CenterEnd
            // anchors it against the center mark.
            if (f < 0f) {
                Box(
                    Modifier
                        .fillMaxWidth(abs(f))
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(50))
                        .background(negColor),
                )
            }
        }
        // Midden-mark — een dunne verticale lijn op de zero-positie
        Box(Modifier.width(2.dp).fillMaxHeight().background(borderMuted))
        // Rechterkant — links-uitlijnen, vult vanuit midden naar rechts
        Box(
            Modifier.weight(1f).fillMaxHeight(),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Only positive values fill the right half. A value of exactly zero fills neither side
            // and leaves just the center mark visible.
            if (f > 0f) {
                Box(
                    Modifier
                        .fillMaxWidth(f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(50))
                        .background(posColor),
                )
            }
        }
    }
}

/**
 * Tile-scaffolding: label + grote waarde (met optionele eenheid) op één rij,
 * gevolgd door de balk-slot ([bar]) en optioneel een [hint] eronder.
 */
@Composable
fun BarTile(
    label: String,
    value: String,
    unit: String,
    valueColor: Color,
    modifier: Modifier = Modifier,
    hint: String? = null,
    bar: @Composable () -> Unit,
) {
    // The panel background is applied before padding, so it covers the padded area. spacedBy puts
    // 6dp between every child: the header row, the bar and any hint parts.
    Column(
        modifier
            .background(bgPanel, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The label takes all spare width through weight(1f), which pushes the value and unit to
        // the right edge. Bottom alignment lines up the small label and unit with the bottom of
        // the large value.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                label,
                color = textMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            Text(
                value,
                color = valueColor,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 24.sp,
            )
            // The leading space in the text separates the unit from the value. An empty unit adds
            // no text at all.
            if (unit.isNotEmpty()) {
                Text(
                    " $unit",
                    color = textMuted,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(bottom = 2.dp),
                )
            }
        }
        // The slot is composed as a full child of the Column, so it gets the same spacing as the
        // other rows.
        bar()
        if (hint != null) {
            // The spacer is also a child of spacedBy. The hint therefore sits 6 + 1 + 6 = 13dp
            // below the bar.
            Spacer(Modifier.height(1.dp))
            Text(hint, color = textMuted, fontSize = 9.sp)
        }
    }
}
