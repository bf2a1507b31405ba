package ca.draroto.rcvr

/** Xtream account state. */
data class Account(
    val expires: String,
    val active: Int?,
    val maximum: Int?,
    val timezone: String = "UTC",
)
