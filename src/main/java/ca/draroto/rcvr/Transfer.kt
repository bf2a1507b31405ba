/*
 * Holds one transfer's byte progress, state label and optional uri; total defaults to -1.
 */
package ca.draroto.rcvr

data class Transfer(val id: String, val name: String, val bytes: Long = 0, val total: Long = -1, val state: String = "Téléchargement", val uri: String? = null)
