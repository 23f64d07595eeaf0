/*
 * Reads and writes device information: a request frame is exchanged through ConfigUtils.handleData
 * expecting DEVICE_RESPONSE and decoded by the codec from DeviceProtocolFactory.
 */
package com.example.usbconfig.parser;

import com.example.usbconfig.codec.DeviceInfoCodec;
import com.example.usbconfig.codec.UnitInfoCodec;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.packet.ProtocolCommand;
import com.example.usbconfig.packet.ProtocolPacket;
import com.example.usbconfig.service.DeviceProtocolFactory;
import com.example.usbconfig.util.ConfigUtils;

public class DeviceParser extends BaseParser<DeviceInfoDTO> {

    @Override
    public DeviceInfoDTO read() {
        // The read request always comes from DeviceInfoCodec; the factory picks only the codec
        // that decodes the reply.
        UnitInfoCodec deviceInfoCodec = new DeviceInfoCodec();
        ProtocolPacket requestPacket = deviceInfoCodec.readRequest();
        ProtocolPacket responsePacket = ConfigUtils.handleData(requestPacket, ProtocolCommand.DEVICE_RESPONSE);
        DeviceProtocolFactory protocolFactory = new DeviceProtocolFactory();
        deviceInfoCodec = protocolFactory.getDeviceInfoCodec();
        return (DeviceInfoDTO) deviceInfoCodec.readResponse(responsePacket);
    }

    @Override
    public DeviceInfoDTO write(DeviceInfoDTO deviceInfoDTO) {
        DeviceProtocolFactory protocolFactory = new DeviceProtocolFactory();
        // For writes the same factory codec builds the request and interprets the reply.
        UnitInfoCodec deviceInfoCodec = protocolFactory.getDeviceInfoCodec();
        ProtocolPacket requestPacket = deviceInfoCodec.writeRequest(deviceInfoDTO);
        ProtocolPacket responsePacket = ConfigUtils.handleData(requestPacket, ProtocolCommand.DEVICE_RESPONSE);
        return (DeviceInfoDTO) deviceInfoCodec.writeResponse(responsePacket);
    }
}
