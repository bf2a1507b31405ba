/*
 * Drives Réglages › Sauvegarde cloud in MainActivity against a CloudStub, with the demo provider
 * available for playback. activate() saves the demo source with one favourite and starts the app.
 * It then checks that "Activer la synchronisation" stays disabled until the first switch is
 * flipped, and waits for the account view. A second Cloud on OtherDevice storage acts as another
 * device: it recovers the same account and edits its servers. The tests then watch sync, conflict,
 * disconnect and delete through the stub's accounts and the messages on screen. Each test points
 * rcvr.cloud at the stub, and stop clears the property and closes the stub and the provider.
 */
package ca.draroto.rcvr

import ca.draroto.rcvr.stubs.CloudStub
import ca.draroto.rcvr.testing.createAndroidComposeRule
import kotlinx.coroutines.runBlocking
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
import java.util.concurrent.CountDownLatch

/** Réglages › "Sauvegarde cloud" against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class CloudTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(autoStart = false)
    private val provider = demoProvider()
    private val server = CloudStub()
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * A new Vault over the application's own storage on every read, so each assertion sees what is
     * saved now.
     */
    private val vault get() = Vault(context)

    @Before
    fun pointAtStub() {
        System.setProperty("rcvr.cloud", server.address)
    }

    @After
    fun stop() {
        System.clearProperty("rcvr.cloud")
        server.close()
        provider.close()
    }

    private fun openCloudPage() {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.click("Réglages")
        rule.click("Sauvegarde cloud")
    }

    // Saves the demo server with a favourite, starts the app and turns sync on.
    private fun activate(): Source {
        val source = saveDemoSource(provider)
        vault.favorites(setOf("${source.id}:101"))
        rule.start()
        openCloudPage()
        rule.onNodeWithText("Activer la synchronisation").assertIsNotEnabled()
        // Flips the first switch or checkbox on the page; the button above is disabled until this
        // is done.
        rule.toggle(0)
        rule.click("Activer la synchronisation")
        rule.waitUntil { rule.exists("Compte RCVR") }
        return source
    }

    @Test
    fun activationPutsServersFavouritesAndActivityOnTheServer() {
        val source = activate()
        // single() also asserts that activation made exactly one account.
        val account = server.accounts.single()
        val providers = account.library.getJSONArray("providers")
        assertEquals(source.id, providers.getJSONObject(0).getString("id"))
        // The server library carries the account password exactly as it was saved.
        assertEquals("demo", providers.getJSONObject(0).getJSONObject("account").getString("password"))
        assertTrue(rule.exists("Clé de récupération : ${account.recovery}"))
        // Favourites are uploaded after activation, so the test waits for them instead of
        // asserting at once.
        rule.waitUntil { account.favorites[source.id.lowercase()] == mutableSetOf("101") }
        // What plays is reported while sync is on.
        rule.onNodeWithContentDescription("Retour").performClick()
        // Two Backs leave the cloud page and settings and return to the guide.
        rule.onNodeWithContentDescription("Retour").performClick()
        rule.waitUntil { rule.exists("Hockey en direct") }
        rule.clickNth("Hockey en direct", 0)
        // The activity feed must record the playing state with the channel and programme names.
        rule.waitUntil { account.activity.any { it.getString("state") == "playing" && it.getString("channel") == "Sport Plus" && it.getString("programme") == "Hockey en direct" } }
    }

    @Test
    fun secondDeviceRecoversTheServersWithTheKey() {
        // Another device, on its own prefixed storage, fills the account before this app starts.
        val other = Cloud(OtherDevice(context), Vault(OtherDevice(context)))
        val recovery = runBlocking {
            other.activate()
            other.sync(listOf(Source(name = "Salon", server = provider.address, username = "demo", password = "demo")))
            other.recovery
        }
        rule.start()
        rule.click("Sauvegarde cloud")
        // The key is typed with spaces around it; recovery must still succeed.
        rule.type("Clé de récupération", "  $recovery ")
        rule.click("Retrouver mon compte")
        rule.waitUntil { rule.exists("Compte RCVR") }
        // The recovered server is saved into this device's Vault.
        assertEquals(listOf("Salon"), vault.load().map { it.name })
        rule.onNodeWithContentDescription("Retour").performClick()
        rule.onNodeWithContentDescription("Retour").performClick()
        // The guide then loads from the recovered server, which points at the demo provider.
        rule.waitUntil { rule.exists("Info 24") }
    }

    @Test
    fun syncBringsAChangeMadeOnTheOtherDevice() {
        val source = activate()
        val other = Cloud(OtherDevice(context), Vault(OtherDevice(context)))
        runBlocking {
            val recovered = other.recover(server.accounts.single().recovery)
            // Every recovered server is renamed on the other device and synced to the account.
            other.sync(recovered.map { it.copy(name = "Renommé") })
        }
        rule.click("Synchroniser maintenant")
        rule.waitUntil { rule.exists("Synchronisation terminée") }
        // The server id stays the same and only the name changes.
        assertEquals(listOf(source.id to "Renommé"), vault.load().map { it.id to it.name })
    }

    @Test
    fun staleRevisionAndConflictsShowTheirMessages() {
        activate()
        val account = server.accounts.single()
        // Another device writes between this device's read and its write.
        server.onRequest = { if (it == "PUT vault") account.revision++ }
        rule.click("Synchroniser maintenant")
        rule.waitUntil { rule.exists("Le compte a changé sur un autre appareil. Synchronisez avant de réessayer.") }
        rule.click("Fermer")
        // Later requests go through untouched.
        server.onRequest = {}
        // The same server changed on the other device and here.
        val other = Cloud(OtherDevice(context), Vault(OtherDevice(context)))
        // The other device renames the server while this device changes it through the form below.
        runBlocking { other.sync(other.recover(account.recovery).map { it.copy(name = "Là-bas") }) }
        rule.onNodeWithContentDescription("Retour").performClick()
        rule.click("Serveurs et guides EPG")
        rule.click("XMLTV")
        rule.click("Guide du fournisseur")
        // Saving the server after choosing the provider guide starts a sync that meets the other
        // device's rename.
        rule.click("Enregistrer")
        rule.waitUntil { rule.exists("Ce serveur a changé sur plusieurs appareils. Aucune donnée n’a été remplacée.") }
    }

    @Test
    fun turnOffKeepsTheAccountAndDeleteRemovesIt() {
        val source = activate()
        val account = server.accounts.single()
        rule.click("Déconnecter cet appareil")
        rule.waitUntil { rule.exists("Activer la synchronisation") }
        // Disconnecting posts an "off" activity naming the source.
        assertTrue(account.activity.any { it.getString("state") == "off" && it.getString("provider") == source.id })
        // The account stays on the server after disconnecting.
        assertEquals(listOf(account), server.accounts.toList())

        rule.toggle(0)
        rule.click("Activer la synchronisation")
        rule.waitUntil { rule.exists("Compte RCVR") }
        rule.click("Supprimer le compte RCVR")
        assertTrue(rule.exists("Cette action supprime définitivement", substring = true))
        // The second node with this label is the confirming button in the dialog opened just
        // above.
        rule.clickNth("Supprimer le compte RCVR", 1)
        rule.waitUntil { rule.exists("Compte RCVR supprimé.") }
        // Turning sync on again made a new account; only that one is deleted.
        assertEquals(listOf(account), server.accounts.toList())
        // A new Cloud on this storage sees sync as off after deletion.
        assertFalse(Cloud(context, vault).enabled)
        // Local servers are kept when the account is deleted.
        assertEquals(listOf(source.id), vault.load().map { it.id })
    }

    @Test
    fun leavingThePageWhileActivationFetchesShowsNoError() {
        val held = CountDownLatch(1)
        // GET favorites blocks until the latch opens, so activation's fetch is still running when
        // the page is left.
        server.onRequest = { if (it.startsWith("GET favorites")) held.await() }
        val source = activate()
        rule.onNodeWithContentDescription("Retour").performClick()
        rule.onNodeWithContentDescription("Retour").performClick()
        // The fetch is released only after the page has been left.
        held.countDown()
        // The new star waits for the cancelled fetch to let go of the favourites.
        rule.waitUntil { rule.exists("Hockey en direct") }
        rule.clickNth("Hockey en direct", 0)
        rule.onNodeWithContentDescription("Ajouter aux favoris").performClick()
        // The star is sent under the lowercased source id once the cancelled fetch has let go.
        rule.waitUntil { "102" in server.accounts.single().favorites[source.id.lowercase()].orEmpty() }
        // The error text checked for never appears on screen.
        assertFalse(rule.exists("rememberCoroutineScope left the composition"))
    }
}
