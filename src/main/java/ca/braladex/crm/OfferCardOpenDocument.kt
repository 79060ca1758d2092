/*
 * Function that hands each OfferDocumentDto it receives straight to viewModel.openOfferDocument,
 * adding no checks of its own.
 */
package ca.braladex.crm

import ca.braladex.crm.data.OfferDocumentDto

internal class OfferCardOpenDocument(private val viewModel: AppViewModel) : (OfferDocumentDto) -> Unit {
    override fun invoke(document: OfferDocumentDto) = viewModel.openOfferDocument(document)
}
