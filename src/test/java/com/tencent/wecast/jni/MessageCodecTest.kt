/*
 * Checks MessageCodec's round trip and wire layout. Values written by MessageWriter must read back
 * in order with their Java types, and a double must not shift the values after it. Null or
 * too-short input must parse to null.
 */
package com.tencent.wecast.jni

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageCodecTest {
    @Test
    fun valuesComeBackInOrderWithTheirTypes() {
        val bytes = MessageCodec.MessageWriter().writeBoolean(true).writeInt(7).writeLong(9L)
            .writeString("中文 pin").writeShort(3).toBytes()
        val reader = MessageCodec.parse(bytes)
        assertEquals(true, reader.readValue())
        assertEquals(7, reader.readValue())
        assertEquals(9L, reader.readValue())
        assertEquals("中文 pin", reader.readValue())
        assertEquals(3.toShort(), reader.readValue())
        assertTrue(reader.isEmpty)
    }

    @Test
    fun aDoubleAndTheValuesAfterItComeBack() {
        val reader = MessageCodec.parse(MessageCodec.MessageWriter().writeDouble(2.5).writeInt(7).toBytes())
        assertEquals(2.5, reader.readValue())
        assertEquals(7, reader.readValue())
    }

    @Test
    fun wireFormatIsBigEndianWithCountAtTheEnd() {
        val bytes = MessageCodec.MessageWriter().writeInt(5).toBytes()
        // Per the expected bytes, the int 5 is stored big-endian as 0, 0, 0, 5, and the count of
        // one value closes the message in four big-endian bytes.
        assertArrayEquals(byteArrayOf(0xEF.toByte(), 0, 0, 0, 9, 4, 0, 0, 0, 5, 0, 0, 0, 1), bytes)
    }

    @Test
    fun aMessageWithoutHeaderOrValuesReadsAsNothing() {
        assertNull(MessageCodec.parse(null))
        assertNull(MessageCodec.parse(byteArrayOf(1, 2, 3)))
        assertTrue(MessageCodec.parse(MessageCodec.getEmptyMessage()).isEmpty)
    }
}
