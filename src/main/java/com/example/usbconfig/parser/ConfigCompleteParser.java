/*
 * Sends the configuration-complete command, expects reply command 0xE8, and accepts the result
 * only when the reply payload contains a 0xBC byte anywhere; otherwise a RuntimeException reaches
 * the caller before the codec interprets anything. Read and write differ only in how the request
 * is built and how the payload is scanned.
 */
package com.example.usbconfig.parser;

import com.example.usbconfig.codec.ConfigCompleteCodec;
import com.example.usbconfig.dto.ConfigCompleteDTO;
import com.example.usbconfig.packet.ProtocolPacket;
import com.example.usbconfig.util.ConfigUtils;

import io.netty.buffer.ByteBuf;

/**
 * 专门负责“配置终止（CONFIG_COMPLETE_REQUEST）”的解析器，流程与其它 Parser 对齐：
 *  1) 复用 ConfigCompleteCodec 生成请求帧(写成功或者读)
 *  2) 通过 ConfigUtils.handleData(..) 发送并收帧
 *  3) 再交给 ConfigCompleteCodec 做语义解释，得到 DTO
 */
public class ConfigCompleteParser extends BaseParser<ConfigCompleteDTO> {

    @Override
    public ConfigCompleteDTO read() {
        ConfigCompleteCodec codec = new ConfigCompleteCodec();
        // 1) 构建读命令请求帧
        ProtocolPacket requestPacket = codec.readRequest();

        // 2) 发送并接收，期望返回命令码为 0xE8
        ProtocolPacket response = ConfigUtils.handleData(requestPacket, 0xE8);

        // 3) 在 Parser 层校验配置完成响应中是否包含 0xBC
        ByteBuf resp = response.getResponseDataBuf();
        boolean hasBcByte = false;
        if (resp != null) {
            // Copies readableBytes bytes starting at absolute index 0 without moving the reader
            // index, so the codec below still sees the whole payload.
            byte[] bytes = new byte[resp.readableBytes()];
            resp.getBytes(0, bytes);
            for (byte b : bytes) {
                // Masking makes the comparison unsigned: the signed byte for 0xBC is -68 and would
                // never equal the int 0xBC.
                if ((b & 0xFF) == 0xBC) {
                    hasBcByte = true;
                    break;
                }
            }
        }
        if (!hasBcByte) {
            // 未收到期望的 0xBC，抛出异常给业务层处理/展示
            throw new RuntimeException("配置未成功，设备未返回 BC");
        }

        // 4) 交给 codec 解释语义
        return codec.readResponse(response);
    }

    /**
     * 发送配置终止请求，期望返回命令码为 0xE8。
     */
    @Override
    public ConfigCompleteDTO write(ConfigCompleteDTO configCompleteDTO) {
        ConfigCompleteCodec codec = new ConfigCompleteCodec();

        // 使用传入的 DTO 构造写请求帧
        ProtocolPacket requestPacket = codec.writeRequest(configCompleteDTO);

        // 发送 + 收包，期望返回命令码为 0xE8
        ProtocolPacket responsePacket = ConfigUtils.handleData(requestPacket, 0xE8);

        // 与读取相同：回复中没有 0xBC 即配置未成功，抛出异常给业务层处理/展示
        ByteBuf resp = responsePacket.getResponseDataBuf();
        // Same check as in read, done with indexOf between the reader and writer indices without
        // moving them; a null payload counts as failure.
        if (resp == null || resp.indexOf(resp.readerIndex(), resp.writerIndex(), (byte) 0xBC) < 0) {
            throw new RuntimeException("配置未成功，设备未返回 BC");
        }
        return codec.writeResponse(responsePacket);
    }
}
