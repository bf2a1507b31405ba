package ca.draroto.rcvr

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import ca.draroto.rcvr.stubs.CloudStub
import ca.draroto.rcvr.testing.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command, not a test (its name keeps it out of the test run): starts the
 * provider and cloud stand-ins on their demo data, saves the demo server (unless -Drcvr.welcome),
 * runs MainActivity in Robolectric and prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class RcvrStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(autoStart = false)

    @Test
    fun start() = demoProvider().use { provider ->
        CloudStub().use { cloud ->
            System.setProperty("rcvr.cloud", cloud.address)
            if (System.getProperty("rcvr.welcome") == null) saveDemoSource(provider)
            rule.start()
            rule.waitUntil(30_000) { rule.exists("Bienvenue dans RCVR") || rule.exists("Le point") }
            println("== RCVR: the provider stand-in is at ${provider.address}, the cloud stand-in at ${cloud.address}")
            println("== What the screen shows:")
            rule.allNodes().forEach { node ->
                val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
                if (texts.isNotEmpty()) println("   " + texts.joinToString(" "))
            }
            println("== The provider was asked for:")
            provider.requests.forEach { println("   $it") }
        }
    }
}
