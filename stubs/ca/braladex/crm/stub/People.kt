// Stand-in for the company's CRM server (the real one cannot be had here): admin/people.
package ca.braladex.crm.stub

object People {
    fun routes(): List<Route> = listOf()
}
