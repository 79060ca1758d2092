package ca.braladex.crm

import androidx.compose.ui.graphics.ImageBitmap
import ca.braladex.crm.data.AvailableDto
import ca.braladex.crm.data.CommentDto
import ca.braladex.crm.data.DealCardDto
import ca.braladex.crm.data.DealPhotoDto
import ca.braladex.crm.data.HistoryEntryDto
import ca.braladex.crm.data.TransitionOptionDto

/**
 * Everything open at once on a deal card: the deal's own identity, its card, the history feed,
 * the comments, photo thumbnails and the tray options.
 */
data class DealCardState(
    val dealId: String,
    val reference: String = "",
    val vehicle: String = "",
    val card: DealCardDto? = null,
    val actions: AvailableDto? = null,
    val history: List<HistoryEntryDto> = emptyList(),
    val comments: List<CommentDto> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val saying: String = "",
    val historyOpen: Boolean = false,
    /** Thumbnails decoded so far, keyed by photo. */
    val thumbs: Map<String, ImageBitmap> = emptyMap(),
    /** The photo the user last opened. */
    val viewing: DealPhotoDto? = null,
    val page: ImageBitmap? = null,
) {
    /** The first tray option that does not lead to `failed`. */
    val step: TransitionOptionDto? get() = actions?.transitions.orEmpty().firstOrNull { it.to != "failed" }

    /** The tray option leading to `failed`. */
    val failure: TransitionOptionDto? get() = actions?.transitions.orEmpty().firstOrNull { it.to == "failed" }

    /**
     * Computed on every read from dealId, so it always matches it; for example, dealId "42" gives
     * "deal:42".
     */
    val rowId: String get() = "deal:$dealId"
}
