package ca.braladex.crm.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import ca.braladex.crm.PhotoShot
import ca.braladex.crm.atMoment

/**
 * The review of the fact draft's shots: the chosen shot fills the screen, with PhotoReview under
 * it to step through them ("2 of 5") and close back to the sheet. Opens on the latest shot.
 */
@Composable
fun CameraScreen(photos: List<PhotoShot>, onClose: () -> Unit, modifier: Modifier = Modifier) {
    // An empty list gives lastIndex -1, which is coerced to 0; five shots open at index 4.
    // rememberSaveable keeps the index across rotation.
    var index by rememberSaveable { mutableIntStateOf(photos.lastIndex.coerceAtLeast(0)) }
    // getOrNull keeps an index past the end, e.g. after the list shrinks, from crashing; the
    // screen is then blank.
    val shot = photos.getOrNull(index)
    Scaffold(
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.inverseSurface,
        bottomBar = { PhotoReviewRestart(
            index = index,
            count = photos.size,
            onSelect = { index = it },
            onClose = onClose,
            title = if (photos.isEmpty()) "No photos yet" else "Photos for this step",
            subtitle = shot?.let { atMoment(it.at) }.orEmpty(),
            changed = 0,
            defaults = 0,
        )() },
    ) { inner ->
        Box(
            Modifier.fillMaxSize().padding(inner).background(MaterialTheme.colorScheme.inverseSurface),
            contentAlignment = Alignment.Center,
        ) {
            // The file is decoded once per path; one that cannot be read shows nothing.
            val image = remember(shot?.path) {
                // decodeFile returns null for an unreadable file, and runCatching also absorbs any
                // throwable, such as running out of memory.
                shot?.let { runCatching { BitmapFactory.decodeFile(it.path)?.asImageBitmap() }.getOrNull() }
            }
            image?.let {
                // The description counts from 1, so index 0 reads "Photo 1".
                Image(it, contentDescription = "Photo ${index + 1}", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
    }
}
