package ca.braladex.crm.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds every captured argument so a Composer can call `vehiclePickerLambda` again with the same
 * values.
 */
class VehiclePickerLambda1(
	private val text1: String,
	private val text2: String,
	private val items: List<Any>,
	private val onSelect: (Any) -> Any,
	private val flag1: Boolean,
	private val text3: String?,
	private val flag2: Boolean,
	private val flag3: Boolean,
	private val text4: String,
	private val content: (Any, Any) -> Any,
	private val int1: Int,
	private val flag4: Boolean,
	private val modifier: Modifier,
	private val flag5: Boolean,
	private val int2: Int,
	private val int3: Int,
	private val int4: Int
): Function2<Composer, Int, Unit> {
	override fun invoke(p1: Composer, p2: Int) {
		// Arguments keep their declared order; the Composer and Int come last, unchanged.
		vehiclePickerLambda(text1, text2, items, onSelect, flag1, text3, flag2, flag3, text4, content, int1, flag4, modifier, flag5, int2, int3, int4, p1, p2)
	}
}
