/*
 * Walks through Guide TV in MainActivity against the demo provider on a wide screen. Each test
 * saves the demo source before starting the app and waits for three programme titles, so guide
 * data has loaded first. Assertions read three things: the provider's request log for what the app
 * asked for, the screen for what it shows, and the Vault for saved favourites and list filters.
 */
package ca.draroto.rcvr

import ca.draroto.rcvr.testing.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import java.time.LocalDate
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** "Guide TV" against the provider stand-in, as a user goes through it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class GuideTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(autoStart = false)
    private val provider = demoProvider()
    /**
     * A new Vault on every read, so the checks see what the UI saved.
     */
    private val vault get() = Vault(RuntimeEnvironment.getApplication())
    private lateinit var source: Source

    @Before
    fun openGuide() {
        source = saveDemoSource(provider)
        rule.start()
        rule.waitUntil { rule.exists("Le point") && rule.exists("Hockey en direct") && rule.exists("Les gens d’ici") }
    }

    @After
    fun stopProvider() = provider.close()

    @Test
    fun channelsAndProgrammesComeFromProviderAndStayForNextStart() {
        // XMLTV gives Info 24 and Sport Plus; Télé Locale has no guide id and comes from the short EPG.
        assertTrue(provider.requests.any { it.startsWith("/xmltv.php?username=demo&password=demo") })
        // Stream 104 gets a short EPG request limited to 8 entries.
        assertTrue(provider.requests.any { it.endsWith("action=get_short_epg&stream_id=104&limit=8") })
        // Musique Radio is never listed in the guide.
        assertFalse(rule.exists("Musique Radio"))
        // With the provider closed, the guide after restart must come from stored data.
        provider.close()
        rule.restart()
        rule.waitUntil { rule.exists("Info 24") && rule.exists("Le point") }
    }

    @Test
    fun pagingMovesTheWindowAndNowBringsItBack() {
        val now = System.currentTimeMillis()
        val slot = guideAlignment(now)
        // The time column starts at the aligned slot.
        assertTrue(rule.exists(broadcastTime(slot)))
        rule.onNodeWithContentDescription("Reculer dans le guide").performClick()
        // A wide screen shows four half hours: a page back starts two hours earlier.
        rule.waitUntil { rule.exists(broadcastTime(slot - 4 * HALF_HOUR)) && rule.exists("Avant-match") }
        // Paging back drops the later programme from view.
        assertFalse(rule.exists("Le journal du soir"))
        rule.click("Maintenant")
        rule.waitUntil { rule.exists("Le journal du soir") }
        assertFalse(rule.exists("Avant-match"))
        // The date picker lists a week either side of today, latest first: the seventh row is tomorrow.
        rule.click(guideDate(slot, false))
        assertTrue(rule.exists("Choisir une date"))
        // The day rows are the nodes that carry the Selected property.
        val days = rule.allNodes().filter { it.config.contains(SemanticsProperties.Selected) }
        days[6].config[SemanticsActions.OnClick].action!!()
        // Tomorrow is taken at local midnight, the same zone the guide labels use.
        val tomorrow = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        rule.waitUntil { rule.exists(guideDate(tomorrow, false)) && rule.exists(broadcastTime(tomorrow)) }
    }

    @Test
    fun listFilterShowsOneCategoryAndIsKeptPerServer() {
        rule.click("Toutes les chaînes")
        rule.click("Sports")
        rule.waitUntil { !rule.exists("Le point") }
        assertTrue(rule.exists("Sport Plus"))
        // The filter is saved against this source's id.
        assertEquals(listOf("Sports"), savedLists(vault, source.id))
    }

    @Test
    fun starFromDetailsMakesAFavourite() {
        rule.clickNth("Hockey en direct", 0)
        rule.onNodeWithContentDescription("Ajouter aux favoris").performClick()
        // The star saves "<source id>:102" as a favourite.
        assertEquals(setOf("${source.id}:102"), vault.favorites())
        rule.click("Toutes les chaînes")
        rule.click("Favoris")
        rule.waitUntil { !rule.exists("Info 24") }
        assertTrue(rule.exists("Sport Plus"))
    }

    @Test
    fun liveAndCatchUpAskTheProviderForTheirStreams() {
        rule.clickNth("Hockey en direct", 0)
        // Live playback asks for /live/<user>/<password>/<stream>.ts.
        rule.waitUntil { "/live/demo/demo/102.ts" in provider.requests }
        rule.clickNth("Le point", 0)
        rule.click("Depuis le début")
        // Le point started an hour before the stand-in's half hour and lasts 120 minutes.
        rule.waitUntil { provider.requests.any { it.startsWith("/timeshift/demo/demo/120/") && it.endsWith("/101.ts") } }
        rule.onNodeWithText("EN DIFFÉRÉ").assertExists()
        // Full screen keeps the catch-up; "Direct" goes back to the live stream.
        rule.onNodeWithContentDescription("Plein écran").performClick()
        rule.waitUntil { rule.exists("Direct") && rule.exists("EN DIFFÉRÉ") }
        // The request count is taken now, so only requests made after pressing Direct count below.
        val asked = provider.requests.size
        rule.click("Direct")
        // Direct requests the live stream again and switches the label to EN DIRECT.
        rule.waitUntil { "/live/demo/demo/101.ts" in provider.requests.drop(asked) && rule.exists("EN DIRECT") }
    }

    @Test
    fun programmesNotStartedOrWithoutCatchUpSayWhy() {
        rule.clickNth("Le journal du soir", 0)
        rule.waitUntil { rule.exists("Cette émission n’a pas encore commencé.") }
        rule.click("Fermer")
        rule.onNodeWithContentDescription("Reculer dans le guide").performClick()
        rule.waitUntil { rule.exists("Avant-match") }
        rule.clickNth("Avant-match", 0)
        // Avant-match has already started, so this message concerns the missing catch-up, not the
        // start time.
        rule.waitUntil { rule.exists("Le fournisseur ne propose pas le rattrapage pour cette émission.") }
    }
}
