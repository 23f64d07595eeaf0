/*
 * Sends the stop-data-collection request and waits for the matching reply, with command codes
 * chosen from the protocol type in ConfigContext: USB_V2 devices get STOP_REQUEST_NEW and answer
 * 0xE6, every other type keeps the codec's command and answers 0xE5. Read and write follow the
 * same path; write returns the DTO it was given rather than a decoded one.
 */
package com.example.usbconfig.parser;

import com.example.usbconfig.codec.StopCodec;
import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.StopDTO;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.packet.ProtocolCommand;
import com.example.usbconfig.packet.ProtocolPacket;
import com.example.usbconfig.util.ConfigUtils;

public class StopParser extends BaseParser<StopDTO>{


    @Override
    public StopDTO read() {
        StopCodec codec = new StopCodec();
        ProtocolPacket requestPacket = codec.readRequest();
        ProtocolType type = ConfigContext.getProtocolType();

        // Only USB_V2 overrides the codec's command, so the protocol type must already be set, for
        // example by a DeviceSetParser read.
        if (type == ProtocolType.USB_V2) {
            requestPacket.setCommand(ProtocolCommand.STOP_REQUEST_NEW);
        }

        ProtocolPacket responsePacket;
        if (type == ProtocolType.USB_V2) {
            responsePacket = ConfigUtils.handleData(requestPacket, 0xE6);
        }else {
            responsePacket = ConfigUtils.handleData(requestPacket, 0xE5);
        }
        return codec.readResponse(responsePacket);
    }

    @Override
    public StopDTO write(StopDTO stopDTO) {
        StopCodec codec = new StopCodec();
        ProtocolPacket requestPacket = codec.writeRequest(stopDTO);
        ProtocolType type = ConfigContext.getProtocolType();

        if (type == ProtocolType.USB_V2) {
            requestPacket.setCommand(ProtocolCommand.STOP_REQUEST_NEW);
        }

        ProtocolPacket responsePacket;
        if (type == ProtocolType.USB_V2) {
            responsePacket = ConfigUtils.handleData(requestPacket, 0xE6);
        }else {
            responsePacket = ConfigUtils.handleData(requestPacket, 0xE5);
        }
        // The codec's interpretation of the reply is discarded; the caller gets back its own DTO.
        codec.writeResponse(responsePacket);
        return stopDTO;
    }
}
