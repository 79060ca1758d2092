// Stand-in for the company's CRM server (the real one cannot be had here): pricing, to-send, composition, masks and pages.
package ca.braladex.crm.stub

object Pricing {
    fun routes(): List<Route> = listOf()
}
