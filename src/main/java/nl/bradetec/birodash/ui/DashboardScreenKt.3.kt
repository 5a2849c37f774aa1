package nl.bradetec.birodash.ui

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import nl.bradetec.birodash.ui.theme.ok
import nl.bradetec.birodash.ui.theme.textMuted

// Plays a short tone whenever the left or right turn signal switches on.
// The tone generator may fail to be created; then no tone is played.
@Composable
private fun TurnSignalClick(leftOn: Boolean, rightOn: Boolean) {
    val toneGen = remember {
        runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) }.getOrNull()
    }
    // Keyed on Unit, so the generator is released only when this leaves composition.
    DisposableEffect(Unit) { onDispose { toneGen?.release() } }

    // Reruns only when the state changes, so the tone plays on each switch to on, also at first
    // composition if already on, and never on switching off.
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
    Box(
        modifier = Modifier
            .size(8.dp)
            .clip(RoundedCornerShape(50))
            .background(if (alive) ok else textMuted),
    )
}
