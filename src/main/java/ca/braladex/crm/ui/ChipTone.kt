/*
 * Lists the five tones a chip can take.
 */
package ca.braladex.crm.ui

enum class ChipTone { LATE, WAITING, ACTIVE, DONE, NEUTRAL }
