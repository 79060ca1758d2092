package ca.braladex.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp

import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/** The More tab. The shell's bottom bar arrives marked More; the destinations it does not reserve are listed as rows, each with its section glyph, followed by an account row with the person's initial, name, role and a sign-out button. */
@Composable
fun MoreScreen(
    rest: List<Section>,
    tabs: List<Section>,
    current: Section,
    person: String,
    role: String,
    permissions: Set<String>,
    onSelect: (Section) -> Unit,
    onMore: () -> Unit,
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    Scaffold(modifier = modifier,
        topBar = {},
        bottomBar = { AdBottomBar(tabs, current, onSelect, onMore, moreOpen = true) }, containerColor = scheme.background) { padding ->
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState())) {
            // With no spare destinations the list and its edges are skipped, leaving only the
            // account row.
            if (rest.isNotEmpty()) {
                ListEdge()
                rest.forEachIndexed { index, section ->
                    if (index > 0) RowDivider()
                    ListRow(title = section.label,
                        leading = { SectionGlyph(section.icon) },
                        onClick = remember(onSelect, section) { { onSelect(section) } })
                }
                ListEdge()
                Spacer(Modifier.height(16.dp))
            }
            // The account row: initial, name, role and a quiet sign-out.
            ListEdge()
            Row(Modifier.fillMaxWidth().background(scheme.surfaceContainerLowest)
                .padding(start = AdDimens.gutter, top = 10.dp, end = 6.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AdDimens.gutter)) {
                Box(Modifier.size(AdDimens.brandMark).background(AdTheme.colors.textSecondary),
                    contentAlignment = Alignment.Center) {
                    // take(1) on an empty name yields an empty string, so the mark shows blank
                    // rather than throwing.
                    Text(person.take(1).uppercase(), color = scheme.surfaceContainerLowest, style = MaterialTheme.typography.labelLarge)
                }
                Column(Modifier.weight(1f)) {
                    Text(person, style = MaterialTheme.typography.titleMedium)
                    Text(roleLabel(role, permissions), color = AdTheme.colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
                }
                AdButton("Sign out", onSignOut, level = ButtonLevel.QUIET)
            }
            ListEdge()
        }
    }
}

/** A section's line icon, drawn from 24-unit path data and centred in a box the size of the brand mark, for use as a list row's leading cell. */
@Composable
private fun SectionGlyph(paths: List<String>) {
    // Parsing is keyed on the path list, so it reruns only when the section's icon changes, not on
    // every recomposition.
    val vectors = remember(paths) { paths.map(::iconPath) }
    val ink = AdTheme.colors.textSecondary
    Box(Modifier.size(AdDimens.brandMark), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(24.dp)) {
            // Path data is in 24-unit space; scaling by size/24 maps it onto the canvas, so at
            // 24.dp on a density of 2 the factor is 48/24 = 2. The pivot at the origin keeps the
            // paths anchored top-left rather than shifted around the centre.
            withTransform({ scale(size.width / 24f, size.height / 24f, pivot = Offset.Zero) }) {
                // The stroke width is in scaled units, so it thickens along with the glyph when
                // the canvas is larger than 24 units.
                vectors.forEach { drawPath(it, color = ink, style = Stroke(width = 1.5f, cap = StrokeCap.Round, join = StrokeJoin.Round)) }
            }
        }
    }
}

/** The role in plain language. For supply, the label depends on permissions: approving offers makes a supply manager, creating them a buyer. Any other role is shown as it is. */
fun roleLabel(role: String, permissions: Set<String>): String = when {
    role == "owner" -> "Owner"
    role == "admin" -> "Administrator"
    role == "sales" -> "Sales"
    // Order matters: a supply role holding both offer.approve and offer.create must read as
    // "Supply manager", so the approve check has to come before the create check.
    role == "supply" && "offer.approve" in permissions -> "Supply manager"
    role == "supply" && "offer.create" in permissions -> "Buyer"
    // Supply with neither permission falls back to a plain label rather than the raw role string.
    role == "supply" -> "Supply"
    else -> role
}
