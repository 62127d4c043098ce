/*
 * Encodes and decodes the byte messages exchanged with native code. A message starts with the
 * marker byte 0xef and a 4-byte big-endian length that counts all bytes after those first five.
 * Then comes a sequence of values, each led by a one-byte type tag, and last a 4-byte big-endian
 * value count. MessageWriter appends values and fills in the length and count in toBytes;
 * MessageReader takes the count from the end and then reads values in order. Example: a single
 * writeInt(7) produces ef 00 00 00 09 04 00 00 00 07 00 00 00 01, 14 bytes.
 */
package com.tencent.wecast.jni;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 此类用于进行 CodeC 数据编解码
 */
public class MessageCodec {

    /**
     * Message with a zero value count, returned by getEmptyMessage; every caller receives this
     * same array instance.
     */
    private static byte[] EMPTY_MESSAGE = {
            (byte) 0xef, // 标志头
            0, 0, 0, 0,  // 报文长度,大端序
            0, 0, 0, 0   // 变量个数,大端序
    };

    public static MessageReader parse(byte[] msg) throws IOException {
        // Anything without the leading marker is not a message and gives null rather than an
        // exception.
        if (msg == null || msg[0] != (byte) 0xef) {
            return null;
        }

        return new MessageReader(msg);
    }

    public static byte[] getEmptyMessage() {
        return EMPTY_MESSAGE;
    }

    /**
     * byte数组消息解析器
     */
    public static class MessageReader {
        /**
         * Taken from the trailing count, so reads stop there even though the count bytes are still
         * in the stream.
         */
        private int remaining;              // 剩余变量个数

        private DataInputStream dataIn;

        private ByteArrayInputStream input;

        public MessageReader(byte[] msg) throws IOException {
            // The count is in the last four bytes; the stream then skips the marker and length,
            // leaving it at the first type tag.
            remaining = readBigEndianInt(msg, msg.length - 4);
            input = new ByteArrayInputStream(msg);
            dataIn = new DataInputStream(input);
            dataIn.readByte();
            dataIn.readInt();
        }

        private void close() throws IOException {
            if (input != null) {
                dataIn.close();
                input.close();
                dataIn = null;
                input = null;
            }
        }

        // 大端序读取,高位在低地址,低位在高地址
        private int readBigEndianInt(byte[] bytes, int offset) {
            // Each byte is masked after shifting so a negative byte cannot spread sign bits into
            // higher positions; for example, bytes 00 00 01 02 give 258.
            return (bytes[offset] << 24) & 0xff000000
                 | (bytes[offset + 1] << 16) & 0x00ff0000
                 | (bytes[offset + 2] << 8) & 0x0000ff00
                 | (bytes[offset + 3]) & 0x000000ff;
        }

        // 判断剩余变量个数是否为0(是非空判断)
        public boolean isEmpty() {
            return remaining == 0;
        }

        // 读取 "变量类型"，并读取对应的"变量值"
        public Object readValue() {
            // Returns the next value boxed according to its tag, or null once the count is used up
            // or on an unknown tag; both cases close the stream.
            Object value = null;
            try {
                if (remaining > 0) {
                    remaining--;
                    byte type = dataIn.readByte();
                    switch (type) {
                        case VALUE_BOOL: {
                            // Booleans travel as the ASCII characters '1' and '0', not as the
                            // numbers 1 and 0.
                            value = dataIn.readByte() == '1';
                            break;
                        }
                        case VALUE_INT8: {
                            value = dataIn.readByte();
                            break;
                        }
                        case VALUE_INT16: {
                            value = dataIn.readShort();
                            break;
                        }
                        case VALUE_INT32: {
                            value = dataIn.readInt();
                            break;
                        }
                        case VALUE_INT64: {
                            value = dataIn.readLong();
                            break;
                        }
                        case VALUE_FLOAT32: {
                            value = dataIn.readFloat();
                            break;
                        }
                        case VALUE_FLOAT64: {
                            value = dataIn.readDouble();
                            break;
                        }
                        case VALUE_STRING: {
                            // Strings carry a 4-byte byte-length prefix; the bytes are decoded
                            // with the platform default charset, which on Android is UTF-8,
                            // matching the writer.
                            byte[] buf = new byte[dataIn.readInt()];
                            dataIn.read(buf,0, buf.length);
                            value = new String(buf);
                            break;
                        }
                        default:
                            close();
                            break;
                    }
                } else {
                    close();
                }
                return value;
            } catch (Throwable e) {
                // Stream errors leave this method as unchecked throws of the original exception,
                // so callers catch Exception and test for IOException.
                throw rethrowUnchecked(e);
            }
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }

    /**
     * Each written value is preceded by one of these tags as a single byte; the writer methods and
     * the reader's switch use the same values.
     */
    private static final byte VALUE_BOOL    = 0;
    private static final byte VALUE_INT8    = 1;
    private static final byte VALUE_INT16   = 3;
    private static final byte VALUE_INT32   = 4;
    private static final byte VALUE_FLOAT32 = 5;
    private static final byte VALUE_INT64   = 6;
    private static final byte VALUE_FLOAT64 = 7;
    private static final byte VALUE_STRING  = 8;

    public static class MessageWriter {
        /**
         * Counts values written; toBytes appends it as the trailing count the reader depends on.
         */
        private int count = 0;              // 成员变量个数

        private DataOutputStream out;

        private ByteArrayOutputStream buffer;

        public MessageWriter() throws IOException {
            buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);
            out.writeByte(0xef);// 16 进制编码的 239
            // Placeholder length, overwritten by patchLength once the final size is known.
            out.writeInt(0);          // 临时存储报文长度,大端序模式编码
        }

        // 向报文中填充报文长度
        // 使用大端序模式编码：高位在低地址，低位在高地址。 java中写入的整形也是大端模式
        private void patchLength(byte[] bytes) {
            // For the 14-byte writeInt(7) message, 14 - 5 = 9, written as 00 00 00 09.
            int msgSize = bytes.length - 4 - 1;  // 头部(1) + 报文长度(4)
            bytes[1] = (byte)((msgSize >> 24) & 0xff);
            bytes[2] = (byte)((msgSize >> 16) & 0xff);
            bytes[3] = (byte)((msgSize >> 8) & 0xff);
            bytes[4] = (byte)(msgSize & 0xff);
        }

        public MessageWriter writeBoolean(boolean value) throws IOException {
            count++;
            out.writeByte(VALUE_BOOL);
            out.writeByte(value ? '1' : '0');
            return this;
        }

        public MessageWriter writeByte(byte value) throws IOException {
            count++;
            out.writeByte(VALUE_INT8);
            out.writeByte(value);
            return this;
        }

        public MessageWriter writeShort(short value) throws IOException {
            count++;
            out.writeByte(VALUE_INT16);
            out.writeShort(value);
            return this;
        }

        public MessageWriter writeInt(int value) throws IOException {
            count++;
            out.writeByte(VALUE_INT32);
            out.writeInt(value);
            return this;
        }

        public MessageWriter writeLong(long value) throws IOException {
            count++;
            out.writeByte(VALUE_INT64);
            out.writeLong(value);
            return this;
        }

        public MessageWriter writeFloat(float value) throws IOException {
            count++;
            out.writeByte(VALUE_FLOAT32);
            out.writeFloat(value);
            return this;
        }

        public MessageWriter writeDouble(double value) throws IOException {
            count++;
            out.writeByte(VALUE_FLOAT64);
            out.writeDouble(value);
            return this;
        }

        public MessageWriter writeString(String value) throws IOException {
            count++;
            out.writeByte(VALUE_STRING);
            // The length prefix counts UTF-8 bytes, not characters, so "é" writes 2.
            byte[] buf = value.getBytes("UTF-8");
            out.writeInt(buf.length);
            out.write(buf);
            return this;
        }

        /**
         * Call once, after all writes: it appends the count, and a second call would append
         * another count.
         */
        public byte[] toBytes() throws IOException {
            out.writeInt(count);
            out.flush();
            byte[] bytes = this.buffer.toByteArray();
            patchLength(bytes);
            out.close();
            buffer.close();
            return bytes;
        }
    }
}
