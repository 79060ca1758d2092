/*
 * Closed set of destinations: signing in and the feed.
 */
package ca.braladex.crm

sealed interface Screen {
    data object SignIn : Screen
    data object Feed : Screen
}
