// Stand-in for the company's CRM server (the real one cannot be had here): clients, dealers and nominees: lists, cards, notes and tags.
package ca.braladex.crm.stub

object Contacts {
    fun routes(): List<Route> = listOf()
}
