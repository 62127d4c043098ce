/*
 * Feeds three message codes to EventDispatcher and uses two Recorders on the default EventBus to
 * check which event each code becomes and which is kept sticky. 0x2001 gives LoginSuccessEvent,
 * 0x2000 gives ConfigUpdateEvent, and 0x2008 gives nothing.
 */
package com.tencent.wecast.service.message

import com.tencent.wecast.jni.MessageCodec
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventDispatcherTest {
    class Recorder {
        val got = mutableListOf<Class<*>>()
        /**
         * Subscribing to Any with sticky = true records every posted event and, on register, any
         * sticky events already held.
         */
        @Subscribe(sticky = true) fun on(e: Any) { got += e.javaClass }
    }

    private val early = Recorder()
    private val late = Recorder()

    /**
     * Without this, sticky events left by earlier tests would be replayed to late.
     */
    @Before
    fun noStickyEvents() = EventBus.getDefault().removeAllStickyEvents()

    @After
    fun unregister() = listOf(early, late).forEach { EventBus.getDefault().unregister(it) }

    @Test
    fun aStickyCodeStaysForALateSubscriberAPlainOneDoesNotAnUnlistedOneIsDropped() {
        EventBus.getDefault().register(early)
        val dispatcher = EventDispatcher()
        dispatcher.onEvent(0x2001, MessageCodec.parse(MessageCodec.getEmptyMessage()))
        dispatcher.onEvent(0x2000, MessageCodec.parse(MessageCodec.MessageWriter().writeString("{}").writeInt(2).toBytes()))
        dispatcher.onEvent(0x2008, MessageCodec.parse(MessageCodec.MessageWriter().writeInt(7).toBytes()))
        assertEquals(listOf(LoginSuccessEvent::class.java, ConfigUpdateEvent::class.java), early.got)

        EventBus.getDefault().register(late)
        // Registered after all the posts, late sees only what was kept sticky.
        assertEquals(listOf(ConfigUpdateEvent::class.java), late.got)
    }
}
