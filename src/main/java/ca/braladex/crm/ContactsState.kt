package ca.braladex.crm

/** One contact kind's browse screen: its rows plus the search query. */
data class ContactsState(
    val kind: ContactKind,
    val rows: List<ContactRow> = emptyList(),
    val query: String = "",
    val loading: Boolean = true,
    val error: String? = null,
)
