/*
 * Stores an int, a string and a long through sdk_common.localStorage and reads them back, with the
 * given default for absent keys. Reading the string through Android's SharedPreferences, opened
 * under configuration.settingsBoxName, shows where the values are kept.
 */
package dravoria.sdk.common

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Alone in its class, so that storage opens this test's application's SharedPreferences. */
@RunWith(RobolectricTestRunner::class)
class LocalStorageTest {
    @Test
    fun `values come back from SharedPreferences under the box name, absent keys give the default`() {
        val application = RuntimeEnvironment.getApplication()
        DravoriaSdkContextProvider.instance.init(application)
        val storage = sdk_common.localStorage

        storage.storeInt("int", 7)
        storage.storeString("string", "value")
        // 1L shl 40 is 1,099,511,627,776, beyond the Int range, so a value cut down to an int
        // would fail the read-back.
        storage.storeLong("long", 1L shl 40)

        assertEquals(7, storage.readInt("int", 0))
        assertEquals("value", storage.readString("string", ""))
        assertEquals(1L shl 40, storage.readLong("long", 0))
        assertEquals(-1, storage.readInt("absent", -1))
        assertEquals("default", storage.readString("absent", "default"))
        // Opened directly with Android's API rather than through the storage object.
        val preferences = application.getSharedPreferences(sdk_common.configuration.settingsBoxName, Context.MODE_PRIVATE)
        assertEquals("value", preferences.getString("string", null))
    }
}
