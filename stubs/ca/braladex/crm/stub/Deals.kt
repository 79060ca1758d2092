// Stand-in for the company's CRM server (the real one cannot be had here): the deals list, the deal card, its history and comments.
package ca.braladex.crm.stub

object Deals {
    fun routes(): List<Route> = listOf()
}
