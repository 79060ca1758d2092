package ca.braladex.crm.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.exifinterface.media.ExifInterface
import ca.braladex.crm.CameraAccess
import ca.braladex.crm.FactDraft
import ca.braladex.crm.PhotoShot
import ca.braladex.crm.clockOf
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// The fact confirmation sheet: date, photos, an optional note, and the confirm action.
//
// Photos fill consecutive slots: filled slots show their shot; the next empty slot is live; slots
// after it are dormant. With camera access permanently denied, a warning annex offers the settings
// or the gallery instead.
//
// Confirm uses the draft's own label, "Confirm" when it has none. Missing photos or a blocker
// from the draft show an amber annex; the button is enabled only when the draft is ready.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FactSheet(
    draft: FactDraft,
    cameraAccess: CameraAccess,
    onDismiss: () -> Unit,
    onTakePhoto: () -> Unit,
    onPickFromGallery: () -> Unit,
    onOpenSettings: () -> Unit,
    onRetake: () -> Unit,
    onNote: (String) -> Unit,
    onDate: (LocalDate) -> Unit,
    onConfirm: () -> Unit,
    /** When given, shown in place of Cancel. Opens the deal. */
    onOpenDeal: (() -> Unit)? = null,
) {
    // Swiping the sheet away is refused once the draft has something filled in.
    val state = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden || !draft.filled },
    )
    // Photos still needed to reach the draft's requirement.
    val remaining = (draft.requiredPhotos - draft.photos.size).coerceAtLeast(0)

    // The sheet's title is the vehicle, or the task title when there is none.
    val body: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier
                .padding(horizontal = AdDimens.gutter)
                .padding(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The fact's date.
            StepDate(draft.date, onDate)

            // Camera permanently denied.
            if (cameraAccess == CameraAccess.DENIED_FOREVER) {
                // This annex is only an alternative route; the photo slots below still show and
                // still call onTakePhoto.
                CameraOff(onOpenSettings = onOpenSettings, onPickFromGallery = onPickFromGallery)
            }

            // Photo slots, with "Retake" + "Add another" under them.
            PhotoSection(draft, remaining, onTakePhoto, onRetake)

            // Optional note.
            AdTextField(
                value = draft.note,
                onValueChange = onNote,
                modifier = Modifier.fillMaxWidth(),
                label = "Note (optional)",
            )

            // The draft's error, if any.
            draft.error?.let {
                Text(it, color = AdTheme.colors.warning, style = MaterialTheme.typography.bodyMedium)
            }

            // Blocked condition annex — amber text on warning-container, square, full width.
            val blocked = when {
                // While the draft is loading or shows an error, no amber annex appears, so the
                // error text above is not repeated by a second message.
                draft.loading || draft.error != null -> null
                // A blocker from the draft takes priority over the count text. Example:
                // requiredPhotos 3 with 1 photo gives "2 photos required before you can confirm".
                remaining > 0 -> draft.blocker ?: "$remaining ${if (remaining == 1) "photo" else "photos"} required before you can confirm"
                // Once the photos are complete, the blocker shows only while the draft is not
                // ready; a null blocker here shows no annex.
                !draft.ready -> draft.blocker
                else -> null
            }
            blocked?.let { msg ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(AdTheme.colors.warningContainer)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The camera icon marks the missing-photo case; every other blocker gets the
                    // alert icon.
                    AdIcon(
                        if (remaining > 0) AdIcon.CAMERA else AdIcon.ALERT,
                        tint = AdTheme.colors.warning,
                    )
                    Text(msg, color = AdTheme.colors.warning, style = MaterialTheme.typography.labelLarge.copy(fontSize = 14.sp))
                }
            }

            // Action pair — flex confirm button + optional Open deal (quiet); else fixed Cancel (secondary).
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Open deal replaces Cancel and does not dismiss the sheet itself.
                if (onOpenDeal != null) {
                    AdButton("Open deal", onClick = onOpenDeal, level = ButtonLevel.QUIET)
                } else {
                    AdButton("Cancel", onClick = onDismiss, level = ButtonLevel.SECONDARY)
                }
                // Sending takes priority over loading for the label, and the button stays disabled
                // through both, so the draft cannot be confirmed twice while a send is in flight.
                AdButton(
                    when {
                        draft.sending -> "Sending…"
                        draft.loading -> "Checking…"
                        else -> draft.confirmLabel.ifBlank { "Confirm" }
                    },
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f),
                    level = ButtonLevel.PRIMARY,
                    enabled = draft.ready && !draft.sending && !draft.loading,
                )
            }
        }
    }

    // The vehicle becomes the title when set and also leads the header as its brand mark; with no
    // vehicle the task title is used and there is no mark.
    AdSheet(
        title = draft.vehicle.ifBlank { draft.taskTitle },
        onDismiss = onDismiss,
        sheetState = state,
        vehicle = draft.vehicle.takeIf { it.isNotBlank() },
        subtitle = plain(listOf(draft.taskTitle, draft.reference).filter { it.isNotBlank() }.joinToString(" · ")),
        content = body,
    )
}

/**
 * The fact's date in long form; tapping it opens a date picker. A date that cannot be parsed
 * shows as today.
 */
@Composable
private fun StepDate(date: String, onDate: (LocalDate) -> Unit) {
    var picking by remember { mutableStateOf(false) }
    // Keyed on the date string, so the parse runs again only when the draft's date changes; a
    // string LocalDate cannot parse shows today's date, but no onDate is sent for it.
    val day = remember(date) { runCatching { LocalDate.parse(date) }.getOrElse { LocalDate.now() } }
    DateBox(
        "Date",
        sheetDate.format(day),
        onClick = { picking = true },
    )
    // The dialog's own dismiss clears picking; picking a date calls onDate without clearing it
    // here.
    if (picking) {
        AdDatePickerDialog(
            initial = day,
            onPick = onDate,
            onDismiss = { picking = false },
        )
    }
}

/**
 * The locale is fixed, so month names do not follow the device language. Example: 2024-03-05 reads
 * "5 March 2024".
 */
private val sheetDate = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.UK)

/**
 * The photo slots (full width): filled slots show their shot with its timestamp, the first empty
 * slot is live, the rest are dormant. Below: "Retake" (quiet) + "Add another" (quiet), shown only
 * once there is a photo.
 */
@Composable
private fun PhotoSection(
    draft: FactDraft,
    remaining: Int,
    onTakePhoto: () -> Unit,
    onRetake: () -> Unit,
) {
    val filled = draft.photos.size
    val required = draft.requiredPhotos
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // While loading, the caption neither marks photos optional nor required, since the
            // requirement is not known yet.
            FieldCaption(
                // A fact that needs no photo marks the photos optional.
                if (!draft.loading && required == 0) "Photos (optional)" else "Photos",
                required = !draft.loading && remaining > 0,
                modifier = Modifier.weight(1f),
            )
            // The count shows only when photos are required and at least one is taken, for example
            // "1 of 3".
            if (required > 0 && filled > 0) {
                Text("$filled of $required", color = AdTheme.colors.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Show max(required, filled, 2) slots, so there are always at least 2.
        val slotCount = maxOf(required, filled, 2)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            for (i in 0 until slotCount) {
                // Photos fill slots from index 0, so slot i holds photos[i] and the first empty
                // slot is at index filled.
                val shot = draft.photos.getOrNull(i)
                if (shot != null) {
                    PhotoTile(shot, Modifier.weight(1f))
                } else {
                    ShotSlot(
                        label = "Photo ${i + 1}",
                        onClick = onTakePhoto,
                        modifier = Modifier.weight(1f),
                        // Only the first empty slot is live; the others are dormant.
                        muted = i != filled,
                    )
                }
            }
        }
        // Retake + Add another — only once there is a photo.
        if (draft.photos.isNotEmpty()) {
            // The negative offset lines the quiet buttons' text up with the slot edge; the
            // buttons' own padding is what would otherwise push it in.
            Row(
                // Shifted 10dp left of the slot edges.
                modifier = Modifier.offset(x = (-10).dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                AdButton("Retake", onClick = onRetake, level = ButtonLevel.QUIET)
                AdButton("Add another", onClick = onTakePhoto, level = ButtonLevel.QUIET)
            }
        }
    }
}

// A taken photo, with its timestamp overlaid at the bottom left.
@Composable
private fun PhotoTile(shot: PhotoShot, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .height(96.dp)
            .background(MaterialTheme.colorScheme.surfaceContainerHighest)
            .border(AdDimens.hairline, MaterialTheme.colorScheme.outline),
    ) {
        // The thumbnail, when the file can be decoded.
        rememberThumbnail(shot.path)?.let {
            Image(it, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        }
        Text(
            clockOf(shot.at),
            Modifier
                .align(Alignment.BottomStart)
                .padding(8.dp)
                .background(MaterialTheme.colorScheme.surfaceContainerLowest)
                .padding(horizontal = 6.dp, vertical = 1.dp),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Camera access is off for good: warning-container fill, the explanation, and two warning buttons
 * to open the settings or pick from the gallery.
 */
@Composable
private fun CameraOff(onOpenSettings: () -> Unit, onPickFromGallery: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AdTheme.colors.warningContainer) // Rectangle (square)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Camera access is off for Harbor Desk.", color = AdTheme.colors.warning, style = MaterialTheme.typography.bodyLarge)
        Text(
            "Photos are required to confirm this fact, so it cannot be sent from this phone until access is on.",
            color = AdTheme.colors.warning,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Two equal-width warning buttons.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            WarningButton("Open settings", onClick = onOpenSettings, modifier = Modifier.weight(1f))
            WarningButton("Pick from gallery", onClick = onPickFromGallery, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * A square outlined button in the warning colour: warning text and a `AdDimens.hairline` warning
 * border.
 */
@Composable
private fun WarningButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.defaultMinSize(minHeight = AdDimens.touchTarget),
        shape = RectangleShape,
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = AdTheme.colors.warning,
        ),
        border = BorderStroke(AdDimens.hairline, AdTheme.colors.warning),
    ) {
        Text(label, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Asks whether to keep the draft; dismissing the dialog keeps it. Square surface with a
 * `AdDimens.hairline` outline border and tonal elevation 0.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KeepDraftDialog(onKeep: () -> Unit, onDiscard: () -> Unit) {
    // Dismissing the dialog by tapping outside or pressing back keeps the draft, the same as the
    // keep action.
    BasicAlertDialog(onDismissRequest = onKeep) {
        Surface(
            shape = RectangleShape,
            color = MaterialTheme.colorScheme.surfaceContainerLowest,
            tonalElevation = 0.dp,
            shadowElevation = 16.dp,
            border = BorderStroke(AdDimens.hairline, MaterialTheme.colorScheme.outlineVariant),
            content = { KeepDraftDialogContent(onDiscard, onKeep)() },
        )
    }
}

// Widest thumbnail decoded for a photo tile, in pixels.
private const val THUMBNAIL_PX = 480

// Decodes a downsampled thumbnail turned upright by its EXIF orientation; null when it cannot be read.
@Composable
private fun rememberThumbnail(path: String): ImageBitmap? = remember(path) {
    // Any exception while reading the file or its EXIF data becomes a null thumbnail instead of
    // failing composition; the result is kept per path, so a new path decodes again.
    runCatching {
        // Read the bounds first, then halve the decode size until the width is at most THUMBNAIL_PX.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set this returns no bitmap; it only fills outWidth and
        // outHeight, so the full image is never loaded just to measure it.
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        // inSampleSize is only honoured as a power of two, so the sample doubles rather than
        // stepping by one. Example: a 4000 px wide photo gives 4000/8 = 500 (still over 480), then
        // 4000/16 = 250, so sample ends at 16. If the bounds pass fails, outWidth stays 0 and
        // sample stays 1.
        while (bounds.outWidth / sample > THUMBNAIL_PX) sample *= 2
        // A fresh Options is used so inJustDecodeBounds is not carried over; an undecodable file
        // gives null here and the tile shows no image.
        val raw = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return@runCatching null
        // Only the three pure rotations are handled; mirrored and transposed orientations fall
        // through to no turn.
        val turn = when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        // When no turn is needed the decoded bitmap is used as is, which skips allocating a second
        // copy.
        if (turn == 0f) raw.asImageBitmap()
        else Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, Matrix().apply { postRotate(turn) }, true).asImageBitmap()
    }.getOrNull()
}
