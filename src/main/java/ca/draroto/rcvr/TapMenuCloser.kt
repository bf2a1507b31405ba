/*
 * Pointer input handler that sets the shared menuOpen state to false on every detected tap; no
 * other gesture is handled.
 */
package ca.draroto.rcvr

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Ferme le menu à chaque tape.
 */
class TapMenuCloser(
    private val menuOpen: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { menuOpen.value = false })
    }
}
