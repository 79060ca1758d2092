package ca.braladex.crm.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ca.braladex.crm.dayOf
import ca.braladex.crm.data.DealCardDto
import ca.braladex.crm.data.DealPhotoDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdShapes
import ca.braladex.crm.ui.theme.AdTheme

@Composable
fun Media(
    card: DealCardDto,
    thumbs: Map<String, ImageBitmap>,
    onOpen: (DealPhotoDto) -> Unit,
) {
    // sharedPhotos comes from the card as given and is not recomputed from the per-photo shared
    // flags.
    val sub = buildString {
        append("${card.sharedPhotos} of ${card.photos.size} shared with the client")
    }
    // The count caption shows only when there is at least one photo; an empty list shows the
    // placeholder text alone.
    SectionCaption("Photos and documents", sub = if (card.photos.isEmpty()) null else sub)
    SectionBlock {
        if (card.photos.isEmpty()) {
            Text(
                "Nothing recorded yet.",
                style = MaterialTheme.typography.bodyLarge,
                color = AdTheme.colors.textSecondary,
                modifier = Modifier.padding(horizontal = AdDimens.gutter, vertical = 12.dp),
            )
            // Returning early leaves the grid Column out of the block entirely.
            return@SectionBlock
        }
        Column(
            modifier = Modifier.padding(horizontal = AdDimens.gutter, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Two tiles per row; a lone tile is padded with an equal-weight spacer.
            card.photos.chunked(2).forEach { rowItems ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    rowItems.forEach { photo ->
                        val thumb = thumbs[photo.id]
                        PhotoTile(
                            photo = photo,
                            thumb = thumb,
                            label = listOfNotNull(
                                card.stageLabels[photo.dealState ?: ""] ?: photo.name,
                                photo.uploadedAt.takeIf { it.isNotBlank() }?.dayOf(),
                            ).joinToString(" · "),
                            onOpen = { onOpen(photo) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // Without the spacer, the single weight(1f) tile in an odd last row would
                    // stretch to the full width. With five photos, the third row gets one tile and
                    // one spacer.
                    if (rowItems.size == 1) Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun PhotoTile(
    photo: DealPhotoDto,
    thumb: ImageBitmap?,
    label: String,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .clip(AdShapes.soft)
            .background(AdTheme.colors.fillTertiary)
            .clickable(onClick = onOpen),
    ) {
        // The preview box has a fixed 92dp height while the width follows the tile weight, so Crop
        // trims the thumbnail to fit.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(92.dp)
                .clip(AdShapes.soft)
                .background(AdTheme.colors.fillSecondary),
            contentAlignment = Alignment.Center,
        ) {
            if (thumb != null) {
                Image(
                    bitmap = thumb,
                    contentDescription = photo.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // With no thumbnail loaded for this id, a video or image glyph stands in.
                PhosphorGlyph(
                    if (photo.isVideo) Phosphor.Video else Phosphor.Image,
                    color = AdTheme.colors.textTertiary,
                    size = 20.dp,
                )
            }
            // The "Client" badge sits over the top-left corner of the preview.
            if (photo.shared) {
                Text(
                    "Client",
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .clip(RoundedCornerShape(50))
                        .background(AdTheme.colors.tintBg)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                )
            }
        }
        // The label is capped at two lines, so long stage names and dates are cut off.
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = AdTheme.colors.textSecondary,
            modifier = Modifier.padding(start = 5.dp, end = 5.dp, top = 5.dp, bottom = 6.dp),
            maxLines = 2,
        )
    }
}
