/*
 * Builds the item lambda for a lazy list: each call reads items[index], so the list's item count
 * must match items, and draws a rounded panel card with the bold media name above MediaActions.
 * The items list is captured when the lambda is built, so changed content needs a new lambda.
 */
package ca.draroto.rcvr

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Content for one entry of a lazy list over [items]: a panel card with the
 * media name and its watch/download actions.
 */
fun receiverMediaItemContent(
    items: List<Media>,
    onWatch: (Media) -> Unit,
    onDownload: (Media) -> Unit,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val item = items[index]

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ReceiverColors.panel, RoundedCornerShape(9.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Episode details
        Text(item.name, fontWeight = FontWeight.SemiBold)
        // Gets the same item and both callbacks, passed through unchanged.
        MediaActions(item, onWatch, onDownload)
    }
}
