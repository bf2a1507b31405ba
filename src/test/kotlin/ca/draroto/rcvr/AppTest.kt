/*
 * Drives the app through its start screen, server form, settings pages and restarts, checking both
 * what is shown and what lands in the app's stored data. Each test runs against its own stub
 * Xtream provider, which is closed after the test. The activity rule does not start on its own, so
 * each test can seed storage through the Vault before calling start. Assertions then read that
 * same storage back to confirm the app saved, changed or removed data as expected.
 */
package ca.draroto.rcvr

import ca.draroto.rcvr.testing.createAndroidComposeRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app shell: start, servers, settings, as a user goes through them. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(autoStart = false)
    private val provider = demoProvider()
    /**
     * The getter builds a new Vault on each use, over the same "vault" preferences the app writes,
     * so every read sees the latest saved state.
     */
    private val vault get() = Vault(RuntimeEnvironment.getApplication())

    @After
    fun stopProvider() = provider.close()

    @Test
    fun startWithoutServerShowsWelcome() {
        rule.start()
        rule.onNodeWithText("Bienvenue dans RCVR").assertIsDisplayed()
        rule.onNodeWithText("Ajouter un serveur Xtream").assertIsDisplayed()
    }

    @Test
    fun addingServerChecksAccountAndOpensGuide() {
        rule.start()
        rule.click("Ajouter un serveur Xtream")
        rule.type("Nom", "Maison")
        rule.type("Adresse http(s)://", provider.address + "/player_api.php")
        rule.type("Utilisateur", "demo")
        rule.type("Mot de passe", "demo")
        rule.click("Enregistrer")
        rule.waitUntil { rule.exists("Info 24") }
        // single() fails unless exactly one source was stored, so a duplicate save would also fail
        // the test.
        val saved = vault.load().single()
        assertEquals("Maison", saved.name)
        // exp_date 1893456000 of the stub's account
        assertEquals("2030-01-01T00:00:00Z", saved.expiresAt)
        assertTrue(rule.exists("Guide TV"))
    }

    @Test
    fun wrongPasswordShowsErrorAndKeepsForm() {
        rule.start()
        rule.click("Ajouter un serveur Xtream")
        rule.type("Adresse http(s)://", provider.address)
        rule.type("Utilisateur", "demo")
        rule.type("Mot de passe", "faux")
        rule.click("Enregistrer")
        rule.waitUntil { rule.exists("Compte inactif ou identifiants incorrects") }
        rule.click("Fermer")
        rule.onNodeWithText("Enregistrer").assertExists()
        // load() treats an absent "sources" entry as "[]", so a rejected login must leave storage
        // with no sources at all.
        assertTrue(vault.load().isEmpty())
    }

    @Test
    fun savedServerOpensOnGuideAndMenuReachesEverySettingsPage() {
        saveDemoSource(provider)
        rule.start()
        rule.waitUntil { rule.exists("Info 24") }
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.click("Réglages")
        for (page in listOf("Serveurs et guides EPG", "Sauvegarde cloud", "Personnaliser le guide", "Audio et vidéo", "Général", "Téléchargements")) {
            rule.click(page)
            // Only the guide customisation page may still show that title; on any other page its
            // presence means the settings list was never replaced.
            assertFalse(rule.exists("Personnaliser le guide") && page != "Personnaliser le guide")
            rule.onNodeWithContentDescription("Retour").performClick()
        }
        // The loop's Retour clicks return only to the settings list; this extra one leaves
        // settings and goes back to the guide.
        rule.onNodeWithContentDescription("Retour").performClick()
        rule.waitUntil { rule.exists("Info 24") }
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.click("À la demande")
        rule.waitUntil { rule.exists("Le long hiver") }
    }

    @Test
    fun serversAreChosenEditedAndRemoved() {
        val first = saveDemoSource(provider)
        val second = Source(name = "Chalet", server = provider.address, username = "demo", password = "demo", expiresAt = "2031-05-01T00:00:00Z")
        // save() overwrites the whole stored list, so both servers are in place before the app
        // starts.
        vault.save(listOf(first, second))
        rule.start()
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.click("Réglages")
        rule.click("Serveurs et guides EPG")
        assertTrue(rule.exists("Expiration du fournisseur : 2031-05-01"))
        rule.click("Chalet")
        // Choosing a server stores its id under the named secret "source.active".
        assertEquals(second.id, vault.secret("source.active"))
        assertTrue(rule.exists("Chalet ✓"))

        // Index 1 targets the second server's XMLTV button, which is why the edit is read back
        // from position 1 of the stored list.
        rule.clickNth("XMLTV", 1)
        rule.type("Adresse http(s)://", provider.address + "/feeds/extra.xml")
        rule.click("+ XMLTV")
        rule.click("Guide du fournisseur")
        rule.click("Enregistrer")
        // Polls storage because the edit is written some time after the click.
        rule.waitUntil { vault.load()[1].feeds.isNotEmpty() }
        val edited = vault.load()[1]
        assertEquals(provider.address + "/feeds/extra.xml", edited.feeds.single().url)
        assertFalse(edited.useProviderGuide)

        rule.clickNth("Supprimer", 0)
        rule.clickNth("Supprimer", 2)
        rule.waitUntil { vault.load().size == 1 }
        assertEquals(listOf(second.id), vault.load().map { it.id })
    }

    @Test
    fun guideAppearanceAndStatisticsSurviveRestart() {
        saveDemoSource(provider)
        rule.start()
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.click("Réglages")
        rule.click("Personnaliser le guide")
        rule.click("Spacieuse")
        rule.click("Heure actuelle")
        rule.onNodeWithContentDescription("Retour").performClick()
        rule.click("Audio et vidéo")
        rule.click("Informations vidéo pendant la lecture")
        rule.restart()
        // Read from the stored JSON after the restart. The two choices should come back as density
        // 14 and currentLine false, with every other field at its default.
        assertEquals(GuideAppearance(density = 14, currentLine = false), vault.appearance)
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.click("Réglages")
        rule.click("Audio et vidéo")
        // Secrets are plain strings, so the statistics switch is stored as the text "true".
        assertEquals("true", vault.secret("player.stats"))
    }
}
