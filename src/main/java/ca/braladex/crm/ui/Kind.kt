/*
 * Declares Kind, a fixed set of three values visible only within this module.
 */
package ca.braladex.crm.ui

internal enum class Kind { POOL, DRAFT, STUCK }
