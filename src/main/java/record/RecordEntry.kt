package record

/** One entry for the platform's enter record: what the user entered, with which page version. */
data class RecordEntry(
    val action: String,
    val packageVersion: String,
)
