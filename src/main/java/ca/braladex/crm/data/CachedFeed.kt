/*
 * Wraps a TodayDto with a Long named at, so both serialize together as one record.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class CachedFeed(val feed: TodayDto, val at: Long)
