/*
 * Function that hands each DealPhotoDto it receives straight to viewModel.openDealPhoto.
 */
package ca.braladex.crm

import ca.braladex.crm.data.DealPhotoDto

internal class DealCardOpenPhoto(private val viewModel: AppViewModel) : (DealPhotoDto) -> Unit {
    override fun invoke(photo: DealPhotoDto) = viewModel.openDealPhoto(photo)
}
