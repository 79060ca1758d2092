// Stand-in for the company's CRM server (the real one cannot be had here): offers/{id}, POST dealers, failure-reasons, approvals.
package ca.braladex.crm.stub

object Offers {
    fun routes(): List<Route> = listOf()
}
