package ca.braladex.crm.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import ca.braladex.crm.data.DealCardDto
import ca.braladex.crm.data.DealPhotoDto
import ca.braladex.crm.data.PaperDto
import ca.braladex.crm.data.TransitionOptionDto

// This file is one piece of the DealScreen top-level functions. It holds the small
// update-scope helpers that re-run each composable with the changed flags adjusted.
// Members used here, declared elsewhere in the file:
//   private fun StepBar(step: TransitionOptionDto, onStep: () -> Unit, composer: Composer, changed: Int)
//   fun Stages(card: DealCardDto, composer: Composer, changed: Int)
//   fun Money(card: DealCardDto, canSeeMargin: Boolean, composer: Composer, changed: Int)
//   fun Vehicle(card: DealCardDto, composer: Composer, changed: Int)
//   fun Media(card: DealCardDto, thumbs: Map<String, ImageBitmap>, onOpen: (DealPhotoDto) -> Unit, composer: Composer, changed: Int)
//   private fun PhotoTile(photo: DealPhotoDto, thumb: ImageBitmap, label: String, onOpen: () -> Unit, modifier: Modifier, composer: Composer, changed: Int, i: Int)
//   fun Papers(papers: List<PaperDto>, composer: Composer, changed: Int)
//   private fun PhotoViewer(photo: DealPhotoDto, page: ImageBitmap, label: String, meta: String, onClose: () -> Unit, composer: Composer, changed: Int)

private fun vehicleScopeA(card: DealCardDto, changed: Int, composer: Composer, flags: Int) {
    // Setting bit 0 of the changed mask forces the restarted Vehicle call to run its body instead
    // of skipping when its arguments compare equal. updateChangedFlags then rewrites the remaining
    // per-parameter bits so they are valid for a call made from the restart scope.
    Vehicle(card, composer, updateChangedFlags(changed or 1))
}

private fun papersScope(papers: List<PaperDto>, changed: Int, composer: Composer, flags: Int) {
    // The same force-bit rule applies to every helper in this file. Each one passes its arguments
    // through in the order the target function declares them, with composer placed before the
    // changed mask.
    Papers(papers, composer, updateChangedFlags(changed or 1))
}

private fun stagesScope(card: DealCardDto, changed: Int, composer: Composer, flags: Int) {
    Stages(card, composer, updateChangedFlags(changed or 1))
}

private fun stepBarScope(step: TransitionOptionDto, onStep: () -> Unit, changed: Int, composer: Composer, flags: Int) {
    StepBar(step, onStep, composer, updateChangedFlags(changed or 1))
}

private fun photoViewerScope(photo: DealPhotoDto, page: ImageBitmap, label: String, meta: String, onClose: () -> Unit, changed: Int, composer: Composer, flags: Int) {
    PhotoViewer(photo, page, label, meta, onClose, composer, updateChangedFlags(changed or 1))
}

private fun photoTileScope(photo: DealPhotoDto, thumb: ImageBitmap, label: String, onOpen: () -> Unit, modifier: Modifier, changed: Int, flags: Int, composer: Composer, changed2: Int) {
    // Unlike the other helpers, this one forwards its own flags value as PhotoTile's last
    // argument, so the restarted call gets the same int it was first called with; changed2 is not
    // passed on.
    PhotoTile(photo, thumb, label, onOpen, modifier, composer, updateChangedFlags(changed or 1), flags)
}

private fun moneyScope(card: DealCardDto, canSeeMargin: Boolean, changed: Int, composer: Composer, flags: Int) {
    Money(card, canSeeMargin, composer, updateChangedFlags(changed or 1))
}

private fun mediaScope(card: DealCardDto, thumbs: Map<String, ImageBitmap>, onOpen: (DealPhotoDto) -> Unit, changed: Int, composer: Composer, flags: Int) {
    Media(card, thumbs, onOpen, composer, updateChangedFlags(changed or 1))
}

/**
 * This has the same body as vehicleScopeA. Each Vehicle call site gets its own restart helper.
 */
private fun vehicleScopeB(card: DealCardDto, changed: Int, composer: Composer, flags: Int) {
    Vehicle(card, composer, updateChangedFlags(changed or 1))
}
