/*
 * Defines the three contact kinds, each with a slug, display title and search hint.
 */
package ca.braladex.crm

enum class ContactKind(val slug: String, val title: String, val searchHint: String) {
    DEALERS("dealer", "Dealers", "Name, city or country"),
    CLIENTS("client", "Clients", "Name or email"),
    NOMINEES("nominee", "Nominees", "Name or company"),
}
