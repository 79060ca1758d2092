/*
 * Hosts the whole app in one activity: it picks the light or dark palette from the system setting,
 * collects the view model's state and hands each snapshot to App, which chooses between sign-in
 * and the feed. The feed shows one of three things: the screen for state.section, a More menu of
 * permitted sections that are not tabs, or a page saying nothing is permitted. Overlays is always
 * drawn on top of that. Overlays draws every open card, sheet and dialog in a fixed order and
 * registers Back handling for many of them. User actions go back to the view model as method
 * references or small callback objects, and a handoff in the state becomes an intent for another
 * app.
 */
package ca.braladex.crm

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import ca.braladex.crm.ui.*
import ca.braladex.crm.ui.theme.AdDarkColorScheme
import ca.braladex.crm.ui.theme.AdExtendedDark
import ca.braladex.crm.ui.theme.AdExtendedLight
import ca.braladex.crm.ui.theme.AdLightColorScheme
import ca.braladex.crm.ui.theme.LocalAdColors
import java.io.File

/** The start: the app's theme around whatever the view model's state shows. */
class MainActivity : ComponentActivity() {
    /**
     * viewModels() scopes the view model to the activity, so the state outlives rotation and every
     * screen below gets this same instance.
     */
    private val viewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val dark = isSystemInDarkTheme()
            // Both the extended palette and the Material scheme switch on the same dark flag, so a
            // composable reading either one sees matching colors.
            CompositionLocalProvider(LocalAdColors provides if (dark) AdExtendedDark else AdExtendedLight) {
                MaterialTheme(colorScheme = if (dark) AdDarkColorScheme else AdLightColorScheme) {
                    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        // collectAsState recomposes on each new UiState, and App receives the
                        // whole snapshot, not separate fields.
                        val state by viewModel.state.collectAsState()
                        App(state, viewModel)
                    }
                }
            }
        }
    }
}

@Composable
private fun App(state: UiState, vm: AppViewModel) {
    when (state.screen) {
        // Sign-in reads the same loading and error fields that TodayScreen reads, so a sign-in
        // refusal lives in the shared state.
        Screen.SignIn -> SignInScreen(busy = state.loading, refusal = state.error, onSignIn = vm::signIn)
        // Dealers and the catalogue are provided as composition locals around the whole feed,
        // overlays included, so no screen has to pass them down.
        Screen.Feed -> ProvideDealers(state.dealers) {
            CompositionLocalProvider(LocalCatalogue provides state.catalogue) { Feed(state, vm) }
        }
    }
}

@Composable
private fun Feed(state: UiState, vm: AppViewModel) {
    val tabs = tabsFor(state.permissions)
    // Every permitted section that is not a tab; this is what the More menu lists beside the tabs.
    val rest = sectionsFor(state.permissions) - tabs.toSet()
    // rememberSaveable keeps the More menu open across rotation, and go closes it before
    // navigating, so picking a section always leaves the menu.
    var more by rememberSaveable { mutableStateOf(false) }
    val go: (Section) -> Unit = { more = false; vm.navigate(it) }
    val openMore: () -> Unit = { more = !more }
    val permissions = state.permissions
    Box(Modifier.fillMaxSize()) {
        when {
            // This check comes first, so a person with no permitted sections sees only sign-out,
            // even if the More menu was left open.
            sectionsFor(permissions).isEmpty() -> NothingHere(state.person, vm::signOut)
            more -> MoreScreen(rest, tabs, state.section, state.person, state.role, permissions, go, openMore, vm::signOut)
            else -> SectionScreen(state, vm, tabs, go, openMore)
        }
        // Drawn after the section in the same Box, so overlays sit above it whether the section or
        // the More menu is showing.
        Overlays(state, vm)
    }
    // Enabled only while More is open, so Back closes the menu here and otherwise falls through to
    // other handlers.
    BackHandler(enabled = more) { more = false }
}

@Composable
private fun SectionScreen(state: UiState, vm: AppViewModel, tabs: List<Section>, go: (Section) -> Unit, openMore: () -> Unit) {
    val permissions = state.permissions
    when (state.section) {
        // Recording stock and saying no match are both gated on the single "offer.create"
        // permission.
        Section.TODAY -> TodayScreen(
            feed = state.feed, person = state.person, loading = state.loading, error = state.error,
            hidden = state.hidden, doneToday = state.doneToday, pending = state.pending, notice = state.notice,
            online = state.online, staleAt = state.staleAt, queued = state.queued, sending = state.sending,
            canRecordStock = "offer.create" in permissions, canSayNoMatch = "offer.create" in permissions, starting = state.startingOffer,
            onRefresh = vm::refreshToday, onDone = vm::done, onAction = vm::taskAction, onNoMatch = vm::noMatch,
            onRecordStock = vm::openStock, onUndo = vm::undoPending, onCommit = vm::commitPending,
            onNoticeShown = TodayNoticeShown(vm),
            onDismissFailure = DismissFailure(vm),
            tabs = tabs, current = state.section, onNavigate = go, onMore = openMore,
        )
        Section.APPROVALS -> ApprovalsScreen(
            state.approvals, state.approvalsLoading, state.approvalsError, state.queued,
            tabs, state.section, go, openMore, onApprove = vm::approve, onReject = vm::reject,
        )
        // A section whose state has not loaded yet falls back to an empty default, so its screen
        // can draw before the first load; the sections below do the same.
        Section.PRICING -> PricingScreen(
            state.pricing ?: PricingState(), state.online, tabs, state.section, go, openMore,
            onOpen = vm::openEditor, notice = state.notice, onNoticeShown = vm::clearNotice,
        )
        Section.TO_SEND -> ToSendScreen(
            state.toSend ?: ToSendState(), state.online, state.queued, tabs, state.section, go, openMore,
            onName = vm::nameBuyer, onShare = vm::shareOffer, onOpenFile = vm::openFile, onSent = vm::markSent,
            onAgreed = vm::markAgreed, onDeclined = vm::markDeclined, notice = state.notice, onNoticeShown = vm::clearNotice,
        )
        Section.REQUESTS -> RequestsScreen(
            state.requests ?: RequestsState(), state.person, state.online, tabs, state.section, go, openMore,
            onSearch = vm::searchRequests, onShowAll = vm::showAllRequests, onToggleTerms = vm::toggleTerms,
            onCancelItem = vm::cancelItem, onOpenDeal = vm::openDeal, onOpenOffer = vm::openOfferCard,
            canCreate = "request.create" in permissions, canList = "screen.requests" in permissions, onNewRequest = vm::newRequest,
            draftStarted = state.intake != null, notice = state.notice, onNoticeShown = vm::clearNotice,
        )
        Section.DEALS -> DealsScreen(
            state.deals, state.dealsLoading, state.dealsError, state.dealsScope, state.dealsQuery, state.online,
            tabs, state.section, go, openMore, onQuery = vm::searchDeals, onScope = vm::scopeDeals,
            onOpen = vm::openDeal, onRefresh = vm::loadDeals,
        )
        // Three sections share one contacts screen, and the empty default's kind is derived from
        // the current section.
        Section.CLIENTS, Section.DEALERS, Section.NOMINEES -> ContactsScreen(
            state.contacts ?: ContactsState(kindOfSection(state.section)), state.online, tabs, state.section, go, openMore,
            onSearch = vm::searchContacts, onOpen = vm::openContact, notice = state.notice, onNoticeShown = vm::clearNotice,
        )
        // Control shares hidden, pending, undo and commit with Today, so a remind or done from
        // here goes through the same undo snackbar and commit path.
        Section.CONTROL -> ControlScreen(
            state.control, state.controlLoading, state.controlError, state.controlScope, state.hidden, state.facts,
            state.queued, state.pending, tabs, state.section, go, openMore, onScope = vm::scopeControl,
            onRefresh = vm::loadControl, onRemind = vm::remind, onAssign = vm::assign, onUndo = vm::undoPending,
            onCommit = vm::commitPending,
        )
        Section.ADMIN -> PeopleScreen(
            state.people ?: PeopleState(), state.online, tabs, state.section, go, openMore,
            onOpen = vm::openPerson, onAdd = vm::addPerson, notice = state.notice, onNoticeShown = vm::clearNotice,
        )
    }
}

/** Whatever card, sheet or draft the state has open, drawn over the section; Back closes it first. */
@Composable
private fun Overlays(state: UiState, vm: AppViewModel) {
    val context = LocalContext.current
    // The preview contract returns a bitmap, or null when cancelled; photoTaken then clears the
    // offer that was waiting for the shot.
    val shot = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { vm.photoTaken(it) }
    // GetContent returns null when nothing is picked; photoPicked shows its unreadable-picture
    // notice only when a Uri came back.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { vm.photoPicked(it) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val activity = context as ComponentActivity
        // canAskAgain is true when granted, otherwise it is the rationale flag; a refusal with no
        // rationale is recorded as DENIED_FOREVER. The cast holds because this content is set by
        // MainActivity.
        vm.cameraAnswer(granted, granted || activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
        // After a grant the camera opens at once, so the user does not tap twice.
        if (granted) shot.launch(null)
    }
    // Any access other than GRANTED, including DENIED_FOREVER, goes through the permission request
    // first.
    val takePhoto = { if (state.cameraAccess == CameraAccess.GRANTED) shot.launch(null) else ask.launch(Manifest.permission.CAMERA) }
    // Opens this package's system details page, where a camera refused for good can be turned back
    // on.
    val settings = { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))) }

    // Keyed on the handoff, so each new handoff starts one attempt. handoffDone gets null on
    // success, or a message when startActivity or building the intent throws.
    LaunchedEffect(state.handoff) {
        val handoff = state.handoff ?: return@LaunchedEffect
        runCatching { context.startActivity(handoffIntent(context, handoff)) }
            .onFailure { vm.handoffDone("No app here can open this") }
            .onSuccess { vm.handoffDone(null) }
    }

    state.personCard?.let { card ->
        val view = state.people ?: PeopleState()
        PersonCardScreen(
            card, view, view.people.find { it.id == card.id }, card.id == state.personId, state.online,
            onBack = PersonCardBack(vm),
            onToggle = PersonCardToggle(vm),
            onSave = PersonCardSave(vm),
            onDiscard = PersonCardDiscard(vm),
            onDepartment = PersonCardDepartment(vm),
            onSwitch = vm::setPersonActive, notice = state.notice, onNoticeShown = vm::clearNotice,
        )
        BackHandler { vm.closePerson() }
    }
    state.newPerson?.let { draft ->
        NewPersonScreen(
            draft, state.people ?: PeopleState(), state.online,
            onName = vm::setNewPersonName, onEmail = vm::setNewPersonEmail, onPassword = vm::setNewPersonPassword,
            onRole = NewPersonRole(vm),
            onCapability = NewPersonCapability(vm),
            onCreate = NewPersonCreate(vm),
            onDone = NewPersonDone(vm),
            onBack = NewPersonBack(vm),
        )
        BackHandler { vm.closeNewPerson() }
    }
    state.contactCard?.let { card ->
        ContactCardScreen(
            card, state.online, onBack = vm::closeContact, onNote = vm::setContactNote, onSend = vm::sendContactNote,
            onToggleTag = vm::toggleTag, notice = state.notice, onNoticeShown = vm::clearNotice,
        )
        BackHandler { vm.closeContact() }
    }
    state.intake?.takeIf { state.intakeOpen }?.let { draft ->
        IntakeScreen(
            draft, state.online, state.clientHits, onClientName = vm::setClientName, onPickClient = vm::pickClient,
            onClientPhone = vm::setClientPhone, onClientEmail = vm::setClientEmail, onBlockField = vm::setBlockField,
            onAddBlock = vm::addBlock, onRemoveBlock = vm::removeBlock, onTerm = vm::setTerm, onTake = vm::takeRequest,
            onAgain = vm::intakeAgain, onOpenList = vm::openRequestList, onBack = vm::closeIntake,
        )
        BackHandler { vm.closeIntake() }
    }
    state.dealCard?.let { card ->
        DealScreen(
            card, state.online, canSeeMargin = "deal.margin" in state.permissions,
            canComment = "screen.deals" in state.permissions, canRecordDelivery = "deal.delivery" in state.permissions,
            parentLabel = state.section.label, queued = state.queued,
            onBack = DealCardBack(vm),
            onStep = DealCardStep(vm),
            onDelivery = DealCardDelivery(vm),
            onFail = DealCardFail(vm),
            onToggleHistory = DealCardToggleHistory(vm),
            onComment = DealCardComment(vm),
            onSend = DealCardSendComment(vm),
            onOpenPhoto = DealCardOpenPhoto(vm),
            onClosePhoto = DealCardClosePhoto(vm),
            onRetry = DealCardRetry(vm),
            onDismissFailure = DismissFailure(vm),
            notice = state.notice, onNoticeShown = DealCardNoticeShown(vm),
        )
        // With a photo open, Back closes the photo first; the card closes on the next press.
        BackHandler { if (card.viewing != null) vm.closeDealPhoto() else vm.closeDealCard() }
    }
    state.offerCard?.let { card ->
        OfferCardScreen(
            card, state.online, canSeePurchase = "offer.purchase" in state.permissions,
            canSeeClient = "screen.clients" in state.permissions,
            onBack = OfferCardBack(vm),
            onOpenDocument = OfferCardOpenDocument(vm),
            onRetry = OfferCardRetry(vm),
            notice = state.notice, onNoticeShown = vm::clearNotice,
        )
        BackHandler { vm.closeOfferCard() }
    }
    state.editor?.let { draft ->
        EditorScreen(
            draft, state.online, onText = vm::setEditorText, onPrice = vm::setEditorPrice,
            onToggleShared = vm::toggleShared, onRedact = vm::redactFile, onSave = vm::saveEditor,
            onRelease = vm::releaseEditor, onBack = vm::closeEditor,
        )
        // Back is handled here only while no redaction screen is open, so Back from redaction
        // never closes the editor underneath it.
        if (state.redact == null) BackHandler { vm.closeEditor() }
    }
    state.redact?.let { draft ->
        RedactScreen(
            draft, state.page, onAdd = RedactAddMask(vm),
            onUndo = RedactUndoMask(vm), onFill = vm::setMaskFill,
            onPage = vm::setRedactPage, onSave = vm::saveMasks, onBack = vm::closeRedact,
        )
        BackHandler { vm.closeRedact() }
    }
    // The offer draft survives while offerOpen is false and is drawn only while it is true.
    // onAttach calls attachToOffer before launching, and goes straight to the gallery when camera
    // access is DENIED_FOREVER.
    state.offer?.takeIf { state.offerOpen }?.let { draft ->
        OfferScreen(
            draft, state.online, onField = vm::setOfferField, onSave = vm::saveOffer, onSubmit = vm::submitOffer,
            onDrop = vm::dropOffer, onAttach = { vm.attachToOffer(it); if (state.cameraAccess == CameraAccess.DENIED_FOREVER) pick.launch("image/*") else takePhoto() },
            onBack = vm::closeOffer, onCreateDealer = vm::createDealer, onNoticeShown = vm::clearOfferNotice,
        )
        BackHandler { vm.closeOffer() }
    }
    // A draft alone is not enough: the sheet shows only while sheetOpen is true. The camera flag
    // swaps the sheet for the photo review, and Back then closes only that review.
    state.draft?.takeIf { state.sheetOpen }?.let { draft ->
        if (state.camera) {
            CameraScreen(draft.photos, onClose = vm::closeCamera)
            BackHandler { vm.closeCamera() }
        } else FactSheet(
            draft, state.cameraAccess, onDismiss = vm::closeFact, onTakePhoto = takePhoto,
            onPickFromGallery = { pick.launch("image/*") }, onOpenSettings = settings, onRetake = vm::reviewPhotos,
            onNote = vm::setFactNote, onDate = vm::setFactDate, onConfirm = vm::confirmFact,
        )
    }
    // closeFact sets this flag when the draft is filled; keep closes the sheet but leaves the
    // draft, and discard drops it.
    if (state.askKeepDraft) KeepDraftDialog(onKeep = vm::keepFactDraft, onDiscard = vm::discardFactDraft)
    state.delivery?.takeIf { state.deliveryOpen }?.let { draft ->
        DeliverySheet(
            draft, onDismiss = vm::closeDelivery, onAddress = vm::setDeliveryAddress, onNote = vm::setDeliveryNote,
            onConfirm = vm::confirmDelivery,
        )
    }
    // The same keep-or-discard choice, for a filled delivery sheet.
    if (state.askKeepDelivery) KeepDraftDialog(onKeep = vm::keepDelivery, onDiscard = vm::discardDelivery)
    // choosingNoMatch decides what pickPosition does with the chosen position: record no match on
    // it, or start an offer for it.
    state.choosing?.let { task ->
        PositionSheet(task, forNoMatch = state.choosingNoMatch, onPick = vm::pickPosition, onDismiss = vm::closePositions)
    }
    state.stock?.let { draft ->
        StockSheet(draft, onField = vm::setStockField, onCreate = vm::createStock, onDismiss = vm::closeStock)
    }
    state.reason?.let { draft ->
        ReasonSheet(draft, onReason = vm::setReason, onCode = vm::setReasonCode, onConfirm = vm::confirmReason, onDismiss = vm::closeReason)
    }
    // Candidates come from the Control state, so the list is empty when Control has not loaded.
    state.assigning?.let { target ->
        AssignSheet(
            target, state.control?.candidates.orEmpty(), state.controlLoading, state.online,
            onPick = vm::pickAssignee, onDismiss = vm::closeAssign,
        )
    }
}

/** ACTION_SEND(_MULTIPLE) or ACTION_VIEW for the files of a handoff, handed out through the app's file provider. */
private fun handoffIntent(context: Context, handoff: Handoff): Intent {
    // The authority is "<package>.files" and must match the declared provider. A path outside its
    // roots makes getUriForFile throw, and that throw lands in the runCatching above as a notice.
    val uris = handoff.paths.map { FileProvider.getUriForFile(context, "${context.packageName}.files", File(it)) }
    val intent = when {
        // VIEW opens only the first file. For sending, three paths become one ACTION_SEND_MULTIPLE
        // with three streams, and one path becomes ACTION_SEND.
        handoff.mode == Handoff.Mode.VIEW -> Intent(Intent.ACTION_VIEW).setDataAndType(uris.firstOrNull(), "*/*")
        uris.size > 1 -> Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris)).setType("*/*")
        else -> Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.firstOrNull()).setType("*/*")
    }
    // Text is added in every mode, alongside any files.
    if (handoff.text.isNotEmpty()) intent.putExtra(Intent.EXTRA_TEXT, handoff.text)
    // The read grant lets the receiving app open these content URIs; without it that app could not
    // read the files.
    return intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}
