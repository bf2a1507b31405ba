/*
 * Tests Cloud's merge rules with two Cloud instances that share one CloudStub server. Each
 * instance has its own Vault: one on the application context, one on OtherDevice storage. The
 * first activates and syncs, and the second joins the same account through the first's recovery
 * key. Each merge is judged by the list sync returns and by what the Vault then holds, and a
 * conflict surfaces as IllegalStateException. Favourites and lists sent while the stub refuses PUT
 * requests must stay in pending vault secrets until a later call sends them.
 */
package ca.draroto.rcvr

import ca.draroto.rcvr.stubs.CloudStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Cloud's three-way merge of servers and its pending favourites and lists, between two devices. */
@RunWith(RobolectricTestRunner::class)
class CloudRulesTest {
    /**
     * A new stub per test instance; it is closed in stop, so accounts never carry over between
     * tests.
     */
    private val server = CloudStub()
    private val context get() = RuntimeEnvironment.getApplication()
    private val here = Vault(context)
    /**
     * OtherDevice prefixes every SharedPreferences name, so this Vault's servers and secrets stay
     * apart from here's inside the same application.
     */
    private val there = Vault(OtherDevice(context))
    private val cloud = Cloud(context, here)
    private val other = Cloud(OtherDevice(context), there)
    /**
     * The sources differ only by name, and the tests rely on a copy with a new name still counting
     * as the same server.
     */
    private fun source(name: String) = Source(name = name, server = "http://tv.example/", username = "u", password = "p")

    @Before
    fun pointAtStub() {
        // Cloud is expected to read its endpoint from this property; stop clears it so it cannot
        // reach other test classes.
        System.setProperty("rcvr.cloud", server.address)
    }

    @After
    fun stop() {
        System.clearProperty("rcvr.cloud")
        server.close()
    }

    @Test
    fun theSideThatDidNotChangeYields(): Unit = runBlocking {
        val kept = source("Gardé").copy(expiresAt = "2030-01-01T00:00:00Z")
        val renamed = source("Avant")
        val dropped = source("Retiré")
        cloud.activate()
        // This first sync puts the three servers on the account and gives this device its
        // baseline.
        cloud.sync(listOf(kept, renamed, dropped))
        // After recovery the other device holds the same account and library.
        other.recover(cloud.recovery)
        val added = source("Nouveau")
        // The other device clears kept's expiry, renames Avant to Après, drops Retiré and adds
        // Nouveau, all against the shared baseline.
        other.sync(listOf(kept.copy(expiresAt = null), renamed.copy(name = "Après"), added))
        // Unchanged here: the other device's rename, removal and addition win; the expiry stays this device's.
        val merged = cloud.sync(listOf(kept, renamed, dropped))
        // The merge follows the other device's list: kept still carries 2030-01-01, Après replaces
        // Avant, Retiré is gone and Nouveau is added.
        assertEquals(listOf(kept, renamed.copy(name = "Après"), added), merged)
        // The merged result is written back to this device's Vault, not only returned.
        assertEquals(merged, here.load())
        // Changed only here: this device wins, a removal too.
        assertEquals(listOf(kept, added.copy(name = "Ajouté ici")), cloud.sync(listOf(kept, added.copy(name = "Ajouté ici"))))
        // The other device syncs its stale Vault unchanged and receives this device's removal and
        // rename.
        assertEquals(listOf("Gardé", "Ajouté ici"), other.sync(there.load()).map { it.name })
        // Changed on both sides in different ways: nothing is replaced.
        other.sync(listOf(kept.copy(name = "Là-bas"), added.copy(name = "Ajouté ici")))
        // Both sides renamed kept differently since the last baseline (Là-bas and Ici), so the
        // sync throws.
        assertThrows(IllegalStateException::class.java) { runBlocking { cloud.sync(listOf(kept.copy(name = "Ici"), added.copy(name = "Ajouté ici"))) } }
        // A failed sync leaves the Vault as the previous merge left it.
        assertEquals(listOf("Gardé", "Ajouté ici"), here.load().map { it.name })
    }

    @Test
    fun withoutBaselineTheSameServerMustMatch(): Unit = runBlocking {
        val shared = source("Salon")
        cloud.activate()
        cloud.sync(listOf(shared))
        // The other device has Chambre stored locally under the same server before it recovers.
        there.save(listOf(shared.copy(name = "Chambre")))
        other.recover(cloud.recovery)
        // A fresh link has no baseline: a server on both sides that differs is a conflict.
        there.secret("cloud.baseline", null)
        val error = assertThrows(IllegalStateException::class.java) { runBlocking { other.sync(listOf(shared.copy(name = "Chambre"))) } }
        assertEquals("Conflit de serveur entre les appareils.", error.message)
        // Sending the same server as the account holds is accepted and returns Salon.
        assertEquals(listOf("Salon"), other.sync(listOf(shared)).map { it.name })
    }

    @Test
    fun favouritesAndListsStayPendingUntilSent(): Unit = runBlocking {
        cloud.activate()
        // Any PUT throws inside the stub, so every send fails, while GET requests still go
        // through.
        server.onRequest = { if (it.startsWith("PUT")) error("indisponible") }
        assertThrows(IllegalStateException::class.java) { runBlocking { cloud.favorites("S1", mapOf("101" to true, "102" to true)) } }
        assertThrows(IllegalStateException::class.java) { runBlocking { cloud.lists("S1", listOf("Favoris", "Sports")) } }
        server.onRequest = {}
        // The next call sends what was kept, and the other device sees it.
        assertEquals(setOf("101", "102"), cloud.favorites("s1"))
        assertEquals(listOf("Favoris", "Sports"), cloud.lists("S1"))
        // Once sent, the pending secrets are removed.
        assertNull(here.secret("favorites.pending.s1"))
        assertNull(here.secret("lists.pending.s1"))
        other.recover(cloud.recovery)
        // Unstarring 101 on the other device returns the set the account now holds.
        assertEquals(setOf("102"), other.favorites("S1", mapOf("101" to false)))
        // This device reads the other device's change back from the account.
        assertEquals(setOf("102"), cloud.favorites("S1"))
        assertEquals(listOf("Favoris", "Sports"), other.lists("S1"))
    }
}
