// Stand-in for the company's CRM server (the real one cannot be had here): control.
package ca.braladex.crm.stub

object Control {
    fun routes(): List<Route> = listOf()
}
