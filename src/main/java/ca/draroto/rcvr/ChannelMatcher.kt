/*
 * Matches guide IDs to channels, first by normalized guide ID and then through display-name
 * aliases. The lookup tables are built once from the channel list. declareId and addAlias then
 * fill the mutable alias state. Call both before targetChannels, whose alias results depend on
 * every declaration and alias recorded so far.
 */
package ca.draroto.rcvr

import java.text.Normalizer
import java.util.Locale

internal class ChannelMatcher(channels: List<Media>) {
    private val byId = channels
        .filter { it.guideId.isNotBlank() }
        .groupBy { normalizedId(it.guideId) }
    /**
     * Only names held by exactly one channel are kept, so an alias never points to an ambiguous
     * name, and names that normalize to empty are dropped.
     */
    private val byName = channels
        .groupBy { normalizedName(it.name) }
        .filterKeys { it.isNotBlank() }
        .filterValues { it.size == 1 }
        .mapValues { it.value.single() }
    private val declaredCatalogueIds = mutableSetOf<String>()
    private val aliasesByName = mutableMapOf<String, MutableSet<String>>()
    private val namesByAlias = mutableMapOf<String, MutableSet<String>>()

    /** Only an ID contained in the selected catalogue may disambiguate a
     * display-name alias. */
    fun declareId(id: String) {
        if (byId.containsKey(id)) declaredCatalogueIds.add(id)
    }

    fun addAlias(id: String, displayName: String) {
        val name = normalizedName(displayName)
        // Aliases for names that are unknown or shared by several channels are ignored.
        if (byName.containsKey(name)) {
            aliasesByName.getOrPut(name) { mutableSetOf() }.add(id)
            namesByAlias.getOrPut(id) { mutableSetOf() }.add(name)
        }
    }

    fun targetChannels(rawId: String): List<Media> {
        val id = normalizedId(rawId)
        if (id.isEmpty()) return emptyList()
        byId[id]?.let { return it }
        return namesByAlias[id].orEmpty().mapNotNull { name ->
            val channel = byName.getValue(name)
            channel.takeIf {
                // An alias name claimed by two IDs, such as "Tele Quebec HD" under both "a" and
                // "b", resolves for neither. A channel whose own guide ID was declared in the
                // catalogue is never reached by alias.
                aliasesByName[name]?.size == 1 &&
                    normalizedId(it.guideId) !in declaredCatalogueIds
            }
        }
    }
}

/** Channel names compare without accents, case, spaces or punctuation: "Télé-Québec HD" and "tele quebec hd" match. */
internal fun normalizedName(name: String): String =
    Normalizer.normalize(name, Normalizer.Form.NFD).lowercase(Locale.ROOT).filter { it.isLetterOrDigit() && Character.getType(it) != Character.NON_SPACING_MARK.toInt() }
