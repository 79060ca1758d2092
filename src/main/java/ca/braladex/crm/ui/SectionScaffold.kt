package ca.braladex.crm.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * The application frame every top-level section shares: a top bar carrying the
 * screen title, `trail` and custom actions, a bottom bar, and a snackbar host,
 * with the content below. A non-null `notice` is shown as a snackbar, after
 * which `onNoticeShown` is called.
 */
@Composable
fun SectionScaffold(
    title: String,
    tabs: List<Section>,
    current: Section,
    onNavigate: (Section) -> Unit,
    onMore: () -> Unit,
    modifier: Modifier = Modifier,
    trail: String = "",
    actions: @Composable RowScope.() -> Unit = {},
    notice: String? = null,
    onNoticeShown: () -> Unit = {},
    content: @Composable () -> Unit,
) {
    // Remembered so queued snackbars survive recomposition.
    val snackbars = remember { SnackbarHostState() }
    // Keyed on the notice text, so a repeat of the same string does not show again until the
    // caller clears it, typically through onNoticeShown.
    LaunchedEffect(notice) {
        if (notice != null) {
            snackbars.showSnackbar(notice)
            // Runs only after showSnackbar returns, which is when the snackbar is dismissed or
            // times out. If the notice changes first, the effect is cancelled and this call is
            // skipped for the old notice.
            onNoticeShown()
        }
    }
    // The scaffold's inner padding is applied to the column so content clears both bars.
    Scaffold(
        modifier = modifier,
        topBar = { AdTopBar(title = title, trail = trail, actions = actions) },
        bottomBar = {
            AdBottomBar(sections = tabs, current = current, onSelect = onNavigate, onMore = onMore)
        },
        snackbarHost = { SnackbarHost(snackbars, snackbar = { Snackbar(it) }) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) { content() }
    }
}
