/*
 * Contract shared by the unit-info codecs, split into a read pair (build the request, then parse
 * the response) and a write pair. Each of the four methods throws a NOT_IMPLEMENTED service
 * exception by default. Implementations override only the operations their command supports, and a
 * call to an unsupported one fails at runtime.
 */
package com.example.usbconfig.codec;

import com.example.usbconfig.exception.GlobalErrorCodeConstants;
import com.example.usbconfig.exception.ServiceExceptionUtil;
import com.example.usbconfig.packet.ProtocolPacket;

/**
 * USB 单元信息（如行程、探头）的编解码器。
 *
 *
 * @param <T> 具体的 DTO 类型
 */
public interface UnitInfoCodec<T> {

    /**
     * 构建读取该信息的请求包，默认未实现。
     */
    default ProtocolPacket readRequest(){
        throw ServiceExceptionUtil.exception(GlobalErrorCodeConstants.NOT_IMPLEMENTED);
    }

    /**
     * 解析响应包为 DTO，默认未实现。
     */
    default T readResponse(ProtocolPacket packet) {
        throw ServiceExceptionUtil.exception(GlobalErrorCodeConstants.NOT_IMPLEMENTED);
    }

    /**
     * 构建写入数据的请求包，默认未实现。
     */
    default ProtocolPacket writeRequest(T dto) {
        throw ServiceExceptionUtil.exception(GlobalErrorCodeConstants.NOT_IMPLEMENTED);
    }

    /**
     * Parses the device's reply to a write request. Like the other methods, it throws unless
     * overridden.
     */
    default T writeResponse(ProtocolPacket packet){
        throw ServiceExceptionUtil.exception(GlobalErrorCodeConstants.NOT_IMPLEMENTED);
    }
}
