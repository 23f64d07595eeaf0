/*
 * Checks PacketCodeC against hand-built frames. Encode must lay out header, command, length, data,
 * checksum and tail in that order. Decode must split a zero-padded 64-byte HID report back into
 * those fields.
 */
package com.example.usbconfig.packet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import org.junit.jupiter.api.Test;

class PacketCodeCTest {

    private final PacketCodeC codec = new PacketCodeC();

    @Test
    void encodeFramesRequestWithLengthAndChecksum() {
        ProtocolPacket packet = new ProtocolPacket();
        packet.setHeader(ProtocolConstant.HEADER);
        packet.setCommand(0xD1);
        packet.setTail(ProtocolConstant.TAIL);
        packet.setRequestDataBuf(Unpooled.wrappedBuffer(new byte[]{0x10, (byte) 0xF0}));

        byte[] frame = ByteBufUtil.getBytes(codec.encode(packet));

        // crc = (0xAA + 0xD1 + 2 + 0x10 + 0xF0) & 0xFF = 0x7D
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xD1, 0x02, 0x10, (byte) 0xF0, 0x7D, (byte) 0xEE}, frame);
    }

    @Test
    void decodeSplitsReplyAndIgnoresPaddingAfterTail() {
        // The reply fills the first 8 bytes of a 64-byte report and the rest stays zero. Decode
        // must therefore take the data extent from the length byte (3) and ignore the padding.
        byte[] report = new byte[64];
        // Checksum traced: (0xAA + 0xE1 + 3 + 1 + 2 + 3) & 0xFF = 404 & 0xFF = 0x94.
        byte[] reply = {(byte) 0xAA, (byte) 0xE1, 0x03, 0x01, 0x02, 0x03, (byte) 0x94, (byte) 0xEE};
        System.arraycopy(reply, 0, report, 0, reply.length);

        ProtocolPacket packet = codec.decode(Unpooled.wrappedBuffer(report));

        assertEquals(0xE1, packet.getCommand());
        assertEquals(3, packet.getLength());
        assertEquals(0x94, packet.getCrc());
        assertEquals(0xEE, packet.getTail());
        ByteBuf data = packet.getResponseDataBuf();
        assertArrayEquals(new byte[]{1, 2, 3}, ByteBufUtil.getBytes(data));
    }
}
