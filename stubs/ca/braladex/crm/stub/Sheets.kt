// Stand-in for the company's CRM server (the real one cannot be had here): POST offers, POST stock, PUT deals/{id}/delivery.
package ca.braladex.crm.stub

object Sheets {
    fun routes(): List<Route> = listOf()
}
