/*
 * Reads and writes a trip's code and description. Reading takes an 18-byte code and up to 100
 * description bytes, decoded as GBK. Writing splits the data over two packets that both use the
 * trip request command. The first carries the 18-byte code plus description bytes 0 to 40, and the
 * second carries bytes 41 to 99, so each payload is 59 bytes. The caller sends writeRequestPacket1
 * and then writeRequestPacket2. The single-packet writeRequest is not overridden, so calling it
 * throws the interface's not-implemented exception.
 */
package com.example.usbconfig.codec;

import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.packet.ProtocolCommand;
import com.example.usbconfig.packet.ProtocolConstant;
import com.example.usbconfig.packet.ProtocolPacket;
import com.example.usbconfig.util.LoggingUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.Charset;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TripInfoCodec implements UnitInfoCodec<TripInfoDTO> {
    // 固定长度常量
    private static final int CODE_LEN = 18;
    /**
     * The two description parts add up to 100 bytes, and 18 + 41 = 59 makes the first payload the
     * same size as the second.
     */
    private static final int DESC_PART1_LEN = 41;
    private static final int DESC_PART2_LEN = 59;

    @Override
    public ProtocolPacket readRequest() {
        ProtocolPacket packet=new ProtocolPacket();
        packet.setHeader(ProtocolConstant.HEADER);
        packet.setCommand(ProtocolCommand.TRIP_REQUEST);
        ByteBuf buf=Unpooled.buffer(0);
        packet.setLength(buf.writerIndex());
        packet.setRequestDataBuf(buf);
        packet.setTail(ProtocolConstant.TAIL);
        return packet;
    }

    @Override
    public TripInfoDTO readResponse(ProtocolPacket packet) {
        LoggingUtils.info("单元信息包为行程信息");
        TripInfoDTO dto = new TripInfoDTO();
        ByteBuf buf = packet.getResponseDataBuf();

        // 1. 检查总长度
        int totalLen = buf.readableBytes();
        LoggingUtils.info("接收到的数据总长度: {} 字节", totalLen);

        // 行程编码：读取固定18字节
        if (totalLen >= CODE_LEN) {
            byte[] codeBytes = new byte[CODE_LEN];
            buf.readBytes(codeBytes);
            dto.setTripCode(trimAscii(codeBytes));
        } else {
            // 数据长度不足，行程编码置空
            LoggingUtils.warn("数据长度不足，无法读取行程编码，当前长度: {}", totalLen);
            dto.setTripCode("");
        }

        // 行程描述：检查剩余数据长度
        int remainingLen = buf.readableBytes();
        if (remainingLen > 0) {
            // 读取剩余所有数据作为描述
            byte[] descBytes = new byte[Math.min(remainingLen, DESC_PART1_LEN + DESC_PART2_LEN)]; // 限制最大100字节
            buf.readBytes(descBytes);
            dto.setTripDesc(trimAscii(descBytes));
        } else {
            dto.setTripDesc("");
        }

        LoggingUtils.info("行程编码: {}, 行程描述: {}", dto.getTripCode(), dto.getTripDesc());

        // Released after both strings have been decoded, since the DTO holds only Strings.
        ReferenceCountUtil.release(buf);
        return dto;
    }

    // 发送第一包：18字节编码 + 41字节描述部分1
    public ProtocolPacket writeRequestPacket1(TripInfoDTO dto) {
        ProtocolPacket packet = createBasePacket();
        ByteBuf buf = Unpooled.buffer(CODE_LEN + DESC_PART1_LEN);

        // 行程编码：固定18字节
        buf.writeBytes(getFixedBytes(dto.getTripCode(), CODE_LEN));

        // 描述前41字节（自动截断或补0）
        byte[] descBytes = getBytes(dto.getTripDesc());
        byte[] part1 = new byte[DESC_PART1_LEN];
        // A 50-byte description puts bytes 0 to 40 here and the rest is zero-padded. The remaining
        // 9 bytes go into packet 2.
        System.arraycopy(descBytes, 0, part1, 0, Math.min(descBytes.length, DESC_PART1_LEN));
        buf.writeBytes(part1);

        packet.setLength(buf.writerIndex());
        packet.setRequestDataBuf(buf);
        return packet;
    }

    // 发送第二包：描述后 59 字节
    public ProtocolPacket writeRequestPacket2(TripInfoDTO dto) {
        ProtocolPacket packet = createBasePacket();
        ByteBuf buf = Unpooled.buffer(DESC_PART2_LEN);

        byte[] descBytes = getBytes(dto.getTripDesc());
        byte[] part2 = new byte[DESC_PART2_LEN];

        // 跳过前41字节
        if (descBytes.length > DESC_PART1_LEN) {
            System.arraycopy(descBytes, DESC_PART1_LEN, part2, 0,
                    Math.min(descBytes.length - DESC_PART1_LEN, DESC_PART2_LEN));
        }
        buf.writeBytes(part2);

        packet.setLength(buf.writerIndex());
        packet.setRequestDataBuf(buf);
        return packet;
    }

    /**
     * Sets only the header, command and tail. Each caller must set the length and payload itself.
     */
    private ProtocolPacket createBasePacket() {
        ProtocolPacket packet = new ProtocolPacket();
        packet.setHeader(ProtocolConstant.HEADER);
        packet.setCommand(ProtocolCommand.TRIP_REQUEST);
        packet.setTail(ProtocolConstant.TAIL);
        return packet;
    }

    private byte[] getBytes(String value) {
        // A null code or description encodes as nothing, which the fixed-size arrays turn into all
        // zeros.
        if (value == null) return new byte[0];
        return value.getBytes(Charset.forName("GBK"));
    }

    private byte[] getFixedBytes(String value, int length) {
        byte[] bytes = new byte[length];
        byte[] src = getBytes(value);
        System.arraycopy(src, 0, bytes, 0, Math.min(src.length, length));
        return bytes;
    }

    @Override
    public TripInfoDTO writeResponse(ProtocolPacket packet) {
        return new TripInfoDTO();
    }


    /** 裁剪无效的 ASCII 字节码（\0, 0xFF） */
    private String trimAscii(byte[] bytes) {
        // 1. 检查是否全是0xFF的填充字节
        boolean allFilled = true;
        // An empty array keeps allFilled true and so yields "".
        for (byte b : bytes) {
            if ((b & 0xFF) != 0xFF) {
                allFilled = false;
                break;
            }
        }

        // 2. 如果全是填充字节（或为空），返回空字符串
        if (allFilled) {
            return "";
        }
        // 3. 使用GBK解码（兼容中文）
        String trimmedStr = new String(bytes, Charset.forName("GBK"));

        // 4. 替换所有终止符
        return trimmedStr
                .replace("\0", "")
                .trim();
    }
}
