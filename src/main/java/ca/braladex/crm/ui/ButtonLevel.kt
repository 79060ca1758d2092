/*
 * Lists five button levels, two of which are DANGER variants.
 */
package ca.braladex.crm.ui

enum class ButtonLevel { PRIMARY, SECONDARY, QUIET, DANGER, DANGER_QUIET }
