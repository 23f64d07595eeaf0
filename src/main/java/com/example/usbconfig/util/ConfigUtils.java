/*
 * Sends protocol packets to the HID device held in ConfigContext and reads its replies. Each I/O
 * method opens the device if it is closed, encodes the request with the shared codec, and writes
 * it with report ID 0. It logs hex dumps, releases its Netty buffers, and decodes the reply bytes.
 * handleData polls until a reply with the wanted command arrives. writeData and readData split
 * sending and receiving, so the caller must call writeData first. handleDataMulti writes once,
 * then joins several reads before one decode.
 */
package com.example.usbconfig.util;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.packet.PacketCodeC;
import com.example.usbconfig.packet.ProtocolPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.io.ByteArrayOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.hid4java.HidDevice;

/**
 * @description: 配置工具类
 **/
@Slf4j
public class ConfigUtils {


    private static final byte REPORT_ID = (byte) 0x00;

    /**
     * Size of every read buffer; handleDataMulti appends at most this many bytes per packet.
     */
    private static final int PACKET_LENGTH = 64;

    /**
     * Milliseconds: the whole polling window in handleData, and the wait of each single read in
     * readData and handleDataMulti.
     */
    private static final int HID_TIMEOUT = 3000;

    /**
     * Two accepted vendor/product pairs; a device matches only when both IDs of one pair agree.
     */
    private static final int VENDOR_ID_1 = 0x464D;
    private static final int PRODUCT_ID_1 = 0x0402;
    private static final int VENDOR_ID_2 = 0x246C;
    private static final int PRODUCT_ID_2 = 0x2022;

    /**
     * Shared codec used here both to encode requests and to decode replies.
     */
    public static final PacketCodeC packetCodeC = new PacketCodeC();

    public static boolean isTargetDevice(HidDevice device) {
        if (device.getVendorId() == VENDOR_ID_1 && device.getProductId() == PRODUCT_ID_1) {
            return true;
        }
        if (device.getVendorId() == VENDOR_ID_2 && device.getProductId() == PRODUCT_ID_2) {
            return true;
        }
        return false;
    }


    /**
     * Writes req once, then reads until a decoded packet's command equals cmd, dropping every
     * other packet. Throws RuntimeException if none arrives in time. A failed write is only
     * logged, so the method still waits for a reply.
     */
    public static ProtocolPacket handleData(ProtocolPacket req,int cmd) {
        HidDevice device = ConfigContext.getDevice();
        if (device.isClosed()) {
            device.open();
        }
        ByteBuf buf = packetCodeC.encode(req);

        byte[] writeData = buf.array();
        int writeResult = device.write(writeData, writeData.length, REPORT_ID);
        // write = 64 表示成功，= 0 也表示成功
        if (writeResult >= 0) {
            LoggingUtils.info(true, "> [{}], writeData: {}", writeResult, ByteBufUtil.hexDump(buf).toUpperCase());
        } else {
            LoggingUtils.info(true, "> [{}], errorMessage: {}", writeResult, device.getLastErrorMessage());
        }
        // The encoded buffer is released only after its bytes are written and logged.
        ReferenceCountUtil.release(buf);
        ProtocolPacket protocolPacket = null;
        long start = System.currentTimeMillis();
        byte[] readData = new byte[PACKET_LENGTH];
        while (true) {
            // The deadline is checked before each 500 ms read, so a read that starts at 2999 ms
            // can stretch the call to about 3.5 s.
            if (System.currentTimeMillis() - start >= HID_TIMEOUT) {
                break;
            }
            int readResult = device.read(readData, 500);
            // Zero or negative means nothing arrived in this slice; retry until the deadline.
            if (readResult <= 0) {
                continue;
            }
            ByteBuf readBuf = Unpooled.wrappedBuffer(readData);
            LoggingUtils.info(true, "< [{}], readData: {}", readResult, ByteBufUtil.hexDump(readBuf).toUpperCase());
            protocolPacket = packetCodeC.decode(readBuf);
            ReferenceCountUtil.release(readBuf);
            if (protocolPacket != null && protocolPacket.getCommand() == cmd) {
                break;
            }
            // Clear a non-matching packet so that hitting the deadline right after it still ends
            // in the exception.
            protocolPacket = null;
        }
        if (protocolPacket == null) {
            throw new RuntimeException("在超时时间内未收到 command = " + cmd + " 的回应");
        }
        return protocolPacket;
    }


    /**
     * Sends req without waiting and returns the raw write result, which is negative on failure;
     * follow it with readData to fetch the answer.
     */
    public static int writeData(ProtocolPacket req) {
        HidDevice device = ConfigContext.getDevice();
        if (device.isClosed()) {
            device.open();
        }
        ByteBuf buf = packetCodeC.encode(req);
        byte[] writeData = buf.array();
        int writeResult = device.write(writeData, writeData.length, REPORT_ID);
        if (writeResult >= 0) {
            LoggingUtils.info(true, "> [{}],writeData:{}", writeResult, ByteBufUtil.hexDump(buf).toUpperCase());
        } else {
            LoggingUtils.info(true, "> [{}],errorMessage:{}", writeResult, device.getLastErrorMessage());
        }
        ReferenceCountUtil.release(buf);
        return writeResult;
    }

    /**
     * One blocking read of up to HID_TIMEOUT ms; the read result is only logged, and the buffer is
     * decoded whatever it returned.
     */
    public static ProtocolPacket readData() {
        HidDevice device = ConfigContext.getDevice();
        if (device.isClosed()) {
            device.open();
        }
        byte[] readData = new byte[PACKET_LENGTH];
        int readResult = device.read(readData, HID_TIMEOUT);
        ByteBuf readBuf = Unpooled.wrappedBuffer(readData);
        if (readResult >= 0) {
            LoggingUtils.info(true, "< [{}],readData:{}", readResult, ByteBufUtil.hexDump(readBuf).toUpperCase());
        } else {
            LoggingUtils.info(true, "< [{}],errorMessage:{}", readResult, device.getLastErrorMessage());
        }
        ProtocolPacket resp = packetCodeC.decode(readBuf);
        ReferenceCountUtil.release(readBuf);
        return resp;
    }


    /**
     * 一次写请求 + 连续读多包
     *
     * @param req          请求协议包
     * @param expectedPackets 预期收到的包数
     * @return 合并后的协议包
     */
    public static ProtocolPacket handleDataMulti(ProtocolPacket req, int expectedPackets) {
        HidDevice device = ConfigContext.getDevice();
        if (device.isClosed()) {
            device.open();
        }

        // 只写一次
        ByteBuf buf = packetCodeC.encode(req);
        byte[] writeData = buf.array();
        int writeResult = device.write(writeData, writeData.length, REPORT_ID);

        // Unlike handleData, a failed write here releases the buffer and throws instead of waiting
        // for a reply.
        if (writeResult < 0) {
            LoggingUtils.info(true, "> [{}], errorMessage: {}",writeResult, device.getLastErrorMessage());
            ReferenceCountUtil.release(buf);
            throw new RuntimeException("写入失败: " + device.getLastErrorMessage());
        }
        LoggingUtils.info(true, "> [{}], writeData: {}",writeResult, ByteBufUtil.hexDump(buf).toUpperCase());
        ReferenceCountUtil.release(buf);

        // 连续读 expectedPackets 包，拼装数据
        // 使用临时缓冲区存储所有包的数据
        ByteArrayOutputStream allData = new ByteArrayOutputStream();
        // Each of the expectedPackets reads must return data within HID_TIMEOUT, or the call
        // throws. With 3 packets of 64 bytes, 192 bytes reach the decoder together.
        for (int p = 0; p < expectedPackets; p++) {
            byte[] readData = new byte[PACKET_LENGTH];
            int readResult = device.read(readData, HID_TIMEOUT);

            if (readResult <= 0) {
                throw new RuntimeException("接收第 " + (p + 1) + " 个包超时或失败");
            }
            LoggingUtils.info(true, "< [{}], readData: {}", readResult, ByteBufUtil.hexDump(Unpooled.wrappedBuffer(readData)).toUpperCase());
            // 追加到累积数据（保留原始 readResult 长度）
            allData.write(readData, 0, readResult);
        }

        // Only the bytes actually read are joined, so the decoder sees one contiguous message
        // built from all reports.
        ByteBuf fullBuf = Unpooled.wrappedBuffer(allData.toByteArray());
        ProtocolPacket resp = packetCodeC.decode(fullBuf);
        ReferenceCountUtil.release(fullBuf);
        return resp;
    }


}
