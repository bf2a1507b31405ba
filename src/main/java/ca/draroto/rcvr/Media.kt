/*
 * Holds one catalog item; only id, name, category and image are required, and the rest have
 * defaults.
 */
package ca.draroto.rcvr

data class Media(
    val id: String,
    val name: String,
    val category: String,
    val image: String,
    val extension: String = "mp4",
    val guideId: String = "",
    val archive: Int = 0,
    val number: String = "",
    val summary: String = "",
    val backdrop: String = "",
    val year: String = "",
)
