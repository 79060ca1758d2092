/*
 * Holds the app's screen state as a single immutable value: the current screen and section, the
 * loaded data for each area, loading flags and error messages, open sheets and dialogs, and
 * in-progress drafts. Because it is a data class, a change is made by calling copy with only the
 * changed fields, which yields a new state and leaves every other field as it was. Structural
 * equality means two states with the same field values compare equal.
 */
package ca.braladex.crm

import androidx.compose.ui.graphics.ImageBitmap
import ca.braladex.crm.data.ApprovalsDto
import ca.braladex.crm.data.CatalogueDto
import ca.braladex.crm.data.ClientDto
import ca.braladex.crm.data.ControlDto
import ca.braladex.crm.data.DealerDto
import ca.braladex.crm.data.DealsDto
import ca.braladex.crm.data.QueuedAction
import ca.braladex.crm.data.TaskDto
import ca.braladex.crm.data.TodayDto
import ca.braladex.crm.ui.Section

/**
 * The defaults describe the first state: the SignIn screen, the TODAY section, online set to true,
 * controlScope set to "all", dealsScope set to OPEN, and empty strings, sets, lists and maps. A
 * null nullable field means nothing is loaded or open for it. The Today feed, control, deals and
 * approvals each have their own loading flag and error string, so each area's progress and failure
 * are stored apart from the others.
 */
data class UiState(
    val screen: Screen = Screen.SignIn,
    val section: Section = Section.TODAY,
    // ── Today ──
    val loading: Boolean = false,
    val feed: TodayDto? = null,
    val control: ControlDto? = null,
    val controlLoading: Boolean = false,
    val error: String? = null,
    val controlError: String? = null,
    val controlScope: String = "all",
    val person: String = "",
    val personId: String = "",
    val role: String = "",
    val permissions: Set<String> = emptySet(),
    val pending: PendingAction? = null,
    val hidden: Set<String> = emptySet(),
    val doneToday: List<DoneToday> = emptyList(),
    val facts: Map<String, String> = emptyMap(),
    val draft: FactDraft? = null,
    val sheetOpen: Boolean = false,
    val delivery: DeliveryDraft? = null,
    val deliveryOpen: Boolean = false,
    val askKeepDelivery: Boolean = false,
    val camera: Boolean = false,
    val cameraAccess: CameraAccess = CameraAccess.UNKNOWN,
    val askKeepDraft: Boolean = false,
    val notice: String? = null,
    val online: Boolean = true,
    val staleAt: Long? = null,
    val queued: List<QueuedAction> = emptyList(),
    val sending: Pair<Int, Int>? = null,
    val offer: OfferDraft? = null,
    val offerOpen: Boolean = false,
    val startingOffer: Boolean = false,
    val shooting: String? = null,
    val choosing: TaskDto? = null,
    val choosingNoMatch: Boolean = false,
    val reason: ReasonDraft? = null,
    val dealCard: DealCardState? = null,
    val offerCard: OfferCardState? = null,
    // ── Deals ──
    val deals: DealsDto? = null,
    val dealsLoading: Boolean = false,
    val dealsError: String? = null,
    val dealsScope: DealsScope = DealsScope.OPEN,
    val dealsQuery: String = "",
    // ── Approvals ──
    val approvals: ApprovalsDto? = null,
    val approvalsLoading: Boolean = false,
    val approvalsError: String? = null,
    // ── Pricing & sending ──
    val toSend: ToSendState? = null,
    val pricing: PricingState? = null,
    // ── Requests & contacts ──
    val requests: RequestsState? = null,
    val intake: IntakeDraft? = null,
    val intakeOpen: Boolean = false,
    val clientHits: List<ClientDto> = emptyList(),
    val contacts: ContactsState? = null,
    val contactCard: ContactCardState? = null,
    val people: PeopleState? = null,
    val personCard: PersonCardState? = null,
    val newPerson: NewPersonDraft? = null,
    val assigning: AssignTarget? = null,
    val handoff: Handoff? = null,
    // ── Stock & listing ──
    val stock: StockDraft? = null,
    val editor: EditorDraft? = null,
    val redact: RedactDraft? = null,
    val page: ImageBitmap? = null,
    val catalogue: CatalogueDto? = null,
    val dealers: List<DealerDto> = emptyList(),
)
