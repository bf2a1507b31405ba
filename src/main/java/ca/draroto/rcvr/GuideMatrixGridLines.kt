/*
 * Draw callback that splits the canvas width into equal columns and draws a one-dp line in
 * ReceiverColors.edge at each column's left edge.
 */
package ca.draroto.rcvr

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// Vertical lines marking the slot boundaries of the time axis.
private class GuideMatrixGridLines(
    private val slots: Int,
) : (DrawScope) -> Unit {

    override fun invoke(canvas: DrawScope) {
        repeat(slots) { slot ->
            val x = slot * canvas.size.width / slots
            canvas.drawLine(
                color = ReceiverColors.edge,
                start = Offset(x, 0f),
                end = Offset(x, canvas.size.height),
                strokeWidth = with(canvas) { 1.dp.toPx() },
            )
        }
    }
}
