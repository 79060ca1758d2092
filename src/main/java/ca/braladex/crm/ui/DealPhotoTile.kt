/*
 * Renders a deal photo as a clickable preview tile: a fixed-height frame showing the caller's
 * decoded bitmap or a fallback icon, then a caption and an optional seen note. The caller supplies
 * the thumbnail, the label text and the tap handler, so this code loads nothing itself.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ca.braladex.crm.data.DealPhotoDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

// Draws one deal photo as a tappable tile with a thumbnail or file icon,
// its label, and a note when the client has seen it.
@Composable
private fun PhotoTile(
    photo: DealPhotoDto,
    thumb: ImageBitmap?,
    label: String,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole column, caption and note included, is one tap target, and accessibility services
    // announce it as a button with the action "Open".
    Column(
        modifier = modifier.clickable(onClickLabel = "Open", role = Role.Button, onClick = onOpen),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The frame keeps its 120dp height, background and hairline border whether or not a
        // thumbnail exists, so tiles line up.
        Box(
            modifier =
                Modifier.fillMaxWidth().height(120.dp)
                    .background(MaterialTheme.colorScheme.surfaceContainer)
                    .border(AdDimens.hairline, MaterialTheme.colorScheme.outlineVariant),
            contentAlignment = Alignment.Center,
        ) {
            if (thumb != null) {
                // matchParentSize keeps the image from resizing the frame, and Crop trims images
                // whose proportions differ; contentDescription is null because the caption below
                // carries the meaning.
                Image(
                    bitmap = thumb,
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // No thumbnail: show a file icon for PDFs, a camera icon otherwise.
                val icon = if (photo.name.endsWith(".pdf", ignoreCase = true)) AdIcon.FILE else AdIcon.CAMERA
                AdIcon(icon, size = 24.dp, tint = AdTheme.colors.textSecondary)
            }
        }
        Text(
            label,
            style = MaterialTheme.typography.bodySmall,
            color = AdTheme.colors.textSecondary,
        )
        // When shared is false, no note is added, so the tile is one line and one 6dp gap shorter.
        if (photo.shared) {
            Text(
                "Client has seen this",
                style = MaterialTheme.typography.bodySmall,
                color = AdTheme.colors.success,
            )
        }
    }
}
