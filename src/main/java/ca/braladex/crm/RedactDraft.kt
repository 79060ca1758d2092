package ca.braladex.crm

import ca.braladex.crm.data.MaskDto
import kotlinx.serialization.Serializable

// State of the redaction editor for one file; masksHere holds the masks on the current page.
@Serializable
data class RedactDraft(
  val fileId: String,
  val fileName: String,
  val offerId: String,
  val redactable: Boolean = false,
  val masks: List<MaskDto> = emptyList(),
  val pages: Int = 1,
  val page: Int = 0,
  val fill: String = "white",
  val loading: Boolean = true,
  val saving: Boolean = false,
  val error: String? = null,
) {
  /**
   * Recomputed on each access. It holds only masks whose page equals the current page, so it is
   * empty when page is outside every mask's page.
   */
  val masksHere: List<MaskDto> get() = masks.filter { it.page == page }
}
