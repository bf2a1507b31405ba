package ca.draroto.rcvr

import ca.draroto.rcvr.testing.createAndroidComposeRule
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** "À la demande", the details and the player, against the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class CatalogueTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(autoStart = false)
    // Channel 105 sends bytes no player can open.
    private val provider = demoProvider {
        getJSONArray("live").put(JSONObject().put("stream_id", 105).put("name", "Canal brisé").put("category_id", "1").put("broken", true))
    }

    @After
    fun stopProvider() = provider.close()

    // Opens the featured film, Le long hiver, and plays it once its details are in.
    private fun watchFeaturedFilm() {
        rule.openCatalogue(provider)
        rule.click("Voir les détails")
        rule.waitUntil { rule.exists("Un village pris par la neige.") && rule.enabled("Regarder") }
        rule.click("Regarder")
    }

    @Test
    fun categoryAndSearchFilterTheFilms() {
        rule.openCatalogue(provider)
        // The first film is featured above the others.
        assertTrue(rule.exists("Voir les détails"))
        rule.click("Tout le catalogue")
        rule.click("Comédies")
        rule.waitUntil { !rule.exists("Le long hiver") }
        assertTrue(rule.exists("Rires en ville"))
        rule.click("Comédies")
        rule.click("Tout le catalogue")
        rule.typeInField(0, "MARÉE")
        rule.waitUntil { !rule.exists("Rires en ville") }
        assertTrue(rule.exists("La dernière marée"))
        rule.typeInField(0, "aucun film")
        rule.waitUntil { rule.exists("Aucun résultat") }
    }

    @Test
    fun filmDetailsAndWatch() {
        watchFeaturedFilm()
        // The film's info gives its container, mkv.
        rule.waitUntil { "/movie/demo/demo/201.mkv" in provider.requests && rule.exists("À LA DEMANDE") }
        rule.onNodeWithContentDescription("Retour").performClick()
        rule.waitUntil { rule.exists("Un village pris par la neige.") }
    }

    @Test
    fun seriesEpisodesBySeasonAndWatch() {
        rule.openCatalogue(provider)
        rule.click("Séries")
        rule.waitUntil { rule.exists("Voir les détails") && rule.exists("Enquêtes du Nord") }
        rule.click("Voir les détails")
        rule.waitUntil { rule.exists("S1 É2 · Le témoin") }
        val texts = rule.texts()
        assertTrue(texts.indexOf("Saison 1") < texts.indexOf("Saison 2"))
        rule.clickNth("Regarder", 1)
        rule.waitUntil { "/series/demo/demo/3012.mkv" in provider.requests }
    }

    @Test
    fun playerControlsTracksAndVideoFill() {
        watchFeaturedFilm()
        rule.waitUntil { rule.exists("À LA DEMANDE") }
        rule.onNodeWithContentDescription("Mettre en pause").performClick()
        rule.waitUntil { rule.exists("EN PAUSE") }
        rule.onNodeWithContentDescription("Reprendre").performClick()
        rule.waitUntil { rule.exists("À LA DEMANDE") }
        rule.onNodeWithContentDescription("Avancer de 30 secondes").assertExists()
        rule.onNodeWithContentDescription("Pistes audio et sous-titres").performClick()
        rule.click("Sous-titres")
        assertTrue(rule.exists("Désactivés"))
        rule.click("Automatique")
        assertFalse(rule.exists("Désactivés"))
        rule.onNodeWithContentDescription("Audio et vidéo").performClick()
        rule.toggle(0)
        assertEquals("true", Vault(RuntimeEnvironment.getApplication()).secret("player.fill"))
    }

    @Test
    fun brokenLiveStreamIsRetriedOnceAsHlsThenReported() {
        saveDemoSource(provider)
        rule.start()
        // Once the other channels have their programmes, the broken one alone shows an empty row.
        rule.waitUntil { rule.exists("Canal brisé") && rule.exists("Les gens d’ici") && rule.exists("Le point") }
        rule.click("Regarder en direct")
        // ExoPlayer itself retries the missing playlist with growing delays on Robolectric's clock first.
        rule.waitUntil(45_000) { rule.exists("Lecture impossible", substring = true) }
        // Once the .m3u8 address is tried, the .ts one is not asked for again.
        val first = provider.requests.indexOf("/live/demo/demo/105.m3u8")
        assertTrue(first > provider.requests.indexOf("/live/demo/demo/105.ts"))
        assertFalse("/live/demo/demo/105.ts" in provider.requests.drop(first))
    }
}
