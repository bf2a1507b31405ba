/*
 * Tests film downloads through the Télécharger button and DownloadService. The demo provider is
 * altered so Rires en ville streams slowly and La dernière marée is an avi file, and a temporary
 * folder is served through FolderProvider. download() opens a film, answers the folder-picker
 * request with that folder, and then builds and starts the service from the intent the app issued.
 * Progress and results are read from DownloadService.transfers and from the files in the folder.
 * Because transfers is shared, it is emptied before each test.
 */
package ca.draroto.rcvr

import android.app.Activity
import android.content.Intent
import ca.draroto.rcvr.stubs.FolderProvider
import ca.draroto.rcvr.testing.createAndroidComposeRule
import java.io.File
import java.net.URL
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** "Télécharger", DownloadService and Réglages › "Téléchargements", with the folder stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class DownloadTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(autoStart = false)
    // Rires en ville trickles in; La dernière marée is an .avi file.
    private val provider = demoProvider {
        // Index 1 of the vod array is flagged to stream slowly, which gives the cancel test time
        // to act mid-transfer.
        getJSONArray("vod").getJSONObject(1).put("slow", true)
        getJSONArray("vod").getJSONObject(2).put("container_extension", "avi")
    }
    private val folder = Files.createTempDirectory("downloads").toFile()
    private lateinit var service: ServiceController<DownloadService>

    @Before
    fun openCatalogue() {
        // transfers outlives a single test, so it is emptied before the app starts.
        DownloadService.transfers.value = emptyMap()
        rule.openCatalogue(provider)
    }

    @After
    fun stop() {
        // The service exists only in tests that reached download().
        if (::service.isInitialized) service.destroy()
        provider.close()
    }

    // Opens a film, asks to download it, answers the folder picker and runs the started service as the system would.
    private fun download(open: String) {
        rule.click(open)
        rule.waitUntil { rule.enabled("Télécharger") }
        rule.click("Télécharger")
        // The next activity started for a result must be the document-tree picker.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // The picker's answer is the folder's URI from FolderProvider, delivered as RESULT_OK.
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(FolderProvider.register(folder)))
        rule.waitForIdle()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // Start flags 0 and start id 1; the cancel test later delivers start id 2 to the same
        // instance.
        service = Robolectric.buildService(DownloadService::class.java, started).create().startCommand(0, 1)
    }

    /**
     * single() also asserts that exactly one transfer is tracked.
     */
    private fun transfer() = DownloadService.transfers.value.values.single()

    @Test
    fun filmLandsInTheFolderAndPlaysOffline() {
        download("Voir les détails")
        rule.waitUntil { transfer().state == "Terminé" }
        val saved = File(folder, "Le long hiver.mkv")
        // The saved file matches the provider's 201.mkv byte for byte.
        assertArrayEquals(URL(provider.address + "/movie/demo/demo/201.mkv").readBytes(), saved.readBytes())

        // Kept across a restart of the app.
        DownloadService.transfers.value = emptyMap()
        rule.restart()
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.click("Réglages")
        rule.click("Téléchargements")
        rule.waitUntil { rule.exists("Terminé", substring = true) }
        rule.click("Lire hors ligne")
        // Either label is accepted, since the player may open paused or playing.
        rule.waitUntil { rule.exists("À LA DEMANDE") || rule.exists("EN PAUSE") }
        assertTrue(rule.exists("Le long hiver"))
    }

    @Test
    fun downloadInProgressCanBeCancelled() {
        download("Rires en ville")
        // Waiting for some bytes ensures the cancel below lands during the transfer, not before
        // it.
        rule.waitUntil { transfer().bytes > 0 }
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.click("Réglages")
        rule.click("Téléchargements")
        rule.waitUntil { rule.exists("Téléchargement", substring = true) }
        rule.click("Annuler")
        // "Annuler" starts the service with a new intent, which is handed to the running instance
        // as start id 2.
        service.get().onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService, 0, 2)
        rule.waitUntil { transfer().state == "Annulé" }
        // The cancelled partial file is removed from the folder.
        assertEquals(emptyList<String>(), folder.list()!!.toList())
        rule.waitUntil { rule.exists("Annulé", substring = true) }
    }

    @Test
    fun nonVideoFileIsRefused() {
        download("La dernière marée")
        rule.waitUntil { transfer().state.startsWith("Échec") }
        assertEquals("Échec : Téléchargement disponible pour les fichiers vidéo directs uniquement", transfer().state)
        // Nothing is written for the refused avi file.
        assertTrue(folder.list()!!.isEmpty())
    }
}
