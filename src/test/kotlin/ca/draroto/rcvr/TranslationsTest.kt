package ca.draroto.rcvr

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TranslationsTest {
    @Test
    fun everyFrenchTextResolvesToItsOwnResource() {
        val context = RuntimeEnvironment.getApplication()
        val ids = R.string::class.java.fields.map { it.getInt(null) }
        assertEquals(111, ids.size)
        for (id in ids) {
            val text = context.getString(id)
            assertEquals(text, translated(context, text))
        }
        assertEquals("texte sans ressource", translated(context, "texte sans ressource"))
    }
}
