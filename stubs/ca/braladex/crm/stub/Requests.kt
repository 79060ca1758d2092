// Stand-in for the company's CRM server (the real one cannot be had here): requests.
package ca.braladex.crm.stub

object Requests {
    fun routes(): List<Route> = listOf()
}
