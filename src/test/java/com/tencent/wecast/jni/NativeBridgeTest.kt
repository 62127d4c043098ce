/*
 * Drives CppBridge by call name and records what comes back. recorder turns each callback
 * invocation into the list of values its reader holds and appends that list. The runOnUIThread
 * callback sends the id it receives back as runMainLooper on the main looper, so some events only
 * arrive once that looper is idled. leaveNoSession runs around every test because a name that is
 * already registered keeps its first callback.
 */
package com.tencent.wecast.jni

import android.os.Handler
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Calls through CppBridge reach the native library (the stand-in for the core, built from stubs/native)
 * and its callbacks come back through CCallJavaMgr. All Robolectric tests share one sandbox
 * (robolectric.properties), since a JNI library loads in one class loader only.
 */
@RunWith(RobolectricTestRunner::class)
class NativeBridgeTest {
    private val events = mutableListOf<List<Any?>>()

    private fun recorder(into: MutableList<List<Any?>>) = object : CppBridge.CppCallback() {
        override fun handle(reader: MessageCodec.MessageReader): MessageCodec.MessageWriter? {
            // Reads until the reader is empty, so one invocation becomes one list, such as
            // [0x2002, true].
            into += generateSequence { if (reader.isEmpty) null else reader.readValue() }.toList()
            return null
        }
    }

    /** What J2CppService registers for "runOnUIThread": echo the id back on the main thread. */
    private val runOnUiThread = object : CppBridge.CppCallback() {
        override fun handle(reader: MessageCodec.MessageReader): MessageCodec.MessageWriter? {
            // The id must arrive as a Long; the cast throws for any other type.
            val id = reader.readValue() as Long
            Handler(Looper.getMainLooper()).post { CppBridge.callJni("runMainLooper", id) }
            return null
        }
    }

    /** J2CppService, started by tests that run before these, may hold the names these tests register. */
    @Before
    @After
    fun leaveNoSession() {
        CppBridge.callJni("unInitSender")
        CppBridge.callJni("resetLocalCache")
        CppBridge.unregisterCallback("postEvent")
        CppBridge.unregisterCallback("runOnUIThread")
    }

    @Test
    fun callsReachTheCoreAndItsEventsComeBackComputedFromTheArguments() {
        CppBridge.init(RuntimeEnvironment.getApplication())
        CppBridge.registerCallback("postEvent", recorder(events))
        CppBridge.registerCallback("runOnUIThread", runOnUiThread)
        assertTrue(CppBridge.isUsingXCast())

        CppBridge.callJni("initSender", 4, 6, "corp-7", "auth-7", 0, 1, 0, "", false)
        CppBridge.callJni("login", 0, "Alice")
        CppBridge.callJni("enterCast", "4321")
        // Before the main looper runs, only the first event has arrived. The rest come only after
        // idling, which also runs the posted runMainLooper calls.
        assertEquals(listOf(listOf(0x2002, true)), events)

        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(
            listOf(0x2002, true),
            listOf(0x2000, """{"template_id":1,"template_config":[]}""", 1),
            listOf(0x2001),
            listOf(0x2002, false),
            listOf(0x2006),
            listOf(0x2106, """[{"device_name":"Receiver 4321"}]"""),
        ), events)
    }

    @Test
    fun anUnknownCallNameAnswersNull() {
        assertNull(CppBridge.callJni("noSuchCall", 1, "x"))
    }

    @Test
    fun aCallWithoutReplyAnswersTheEmptyMessage() {
        // A known call with nothing to return answers with an empty reader rather than null, and
        // reading from that reader gives null.
        val answer = CppBridge.callJni("resetLocalCache")
        assertTrue(answer.isEmpty)
        assertNull(answer.readValue())
    }

    @Test
    fun theFirstRegistrationOfACallbackNameWins() {
        val later = mutableListOf<List<Any?>>()
        CppBridge.registerCallback("postEvent", recorder(events))
        // The second registration under the same name is ignored, so only the first list sees the
        // enterCast event.
        CppBridge.registerCallback("postEvent", recorder(later))
        CppBridge.callJni("enterCast", "1234")
        assertEquals(listOf(listOf(0x2002, true)), events)
        assertEquals(emptyList<Any>(), later)
    }

    @Test
    fun aMainThreadCallbackRunsOnTheMainLooper() {
        val ranOn = mutableListOf<Looper?>()
        CppBridge.registerCallback("postEvent", object : CppBridge.MainThreadCallback() {
            override fun handle(reader: MessageCodec.MessageReader): MessageCodec.MessageWriter? {
                ranOn += Looper.myLooper()
                return null
            }
        })
        // The call is made on another thread and joined. The MainThreadCallback's handle does not
        // run until the main looper is idled, and it then runs on that looper.
        Thread { CppBridge.callJni("enterCast", "1234") }.apply { start(); join() }
        assertEquals(emptyList<Any>(), ranOn)

        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ranOn.size)
        assertSame(Looper.getMainLooper(), ranOn[0])
    }
}
