package ca.braladex.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ca.braladex.crm.dayOf
import ca.braladex.crm.data.PaperDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

// Renders the list of deal documents, one row per paper with its label and status.
@Composable
private fun Papers(papers: List<PaperDto>) {
    // The paperwork. Each paper says whether it exists and, if not, what it is waiting on.
    SectionCaption("Deal documents")
    SectionBlock {
        papers.forEachIndexed { i, paper ->
            if (i > 0) RowDivider()
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 56.dp)
                    .padding(horizontal = AdDimens.gutter, vertical = 10.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = paper.label,
                    style = MaterialTheme.typography.labelLarge,
                )
                // The checks run in priority order: a paper with a fileId shows as ready even if
                // waitingFor is set or reached is false, and waitingFor text wins over reached.
                val state = when {
                    paper.fileId != null ->
                        "Ready · made ${paper.generatedAt?.dayOf() ?: "earlier"} · opened in the web"
                    paper.waitingFor != null -> paper.waitingFor
                    paper.reached -> "ready to be made — in the web, where the details are"
                    else -> "not yet — the deal has not reached this stage"
                }
                // Only papers with a fileId get the success colour; every other state uses the
                // secondary text colour.
                Text(
                    text = state,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (paper.fileId != null) AdTheme.colors.success else AdTheme.colors.textSecondary,
                )
            }
        }
    }
}
