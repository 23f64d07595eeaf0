/*
 * Reads and writes alarm settings: a request frame is built by a codec, exchanged through
 * ConfigUtils.handleData expecting ALARM_RESPONSE, and the reply is decoded by the codec that
 * DeviceProtocolFactory supplies.
 */
package com.example.usbconfig.parser;

import com.example.usbconfig.codec.OldAlarmInfoCodec;
import com.example.usbconfig.codec.UnitInfoCodec;
import com.example.usbconfig.dto.AlarmInfoDTO;
import com.example.usbconfig.packet.ProtocolCommand;
import com.example.usbconfig.packet.ProtocolPacket;
import com.example.usbconfig.service.DeviceProtocolFactory;
import com.example.usbconfig.util.ConfigUtils;

public class AlarmParser extends BaseParser<AlarmInfoDTO> {

    @Override
    public AlarmInfoDTO read() {
        // The read request is always built by OldAlarmInfoCodec whatever the protocol; only
        // decoding of the reply goes through the factory's codec.
        UnitInfoCodec alarmInfoCodec = new OldAlarmInfoCodec();
        ProtocolPacket requestPacket = alarmInfoCodec.readRequest();
        ProtocolPacket responsePacket = ConfigUtils.handleData(requestPacket, ProtocolCommand.ALARM_RESPONSE);
        DeviceProtocolFactory protocolFactory = new DeviceProtocolFactory();
        alarmInfoCodec = protocolFactory.getAlarmInfoCodec();
        return (AlarmInfoDTO) alarmInfoCodec.readResponse(responsePacket);
    }

    @Override
    public AlarmInfoDTO write(AlarmInfoDTO alarmInfoDTO) {
        DeviceProtocolFactory protocolFactory = new DeviceProtocolFactory();
        // For writes one factory codec both builds the request and interprets the reply.
        UnitInfoCodec alarmInfoCodec = protocolFactory.getAlarmInfoCodec();
        ProtocolPacket requestPacket = alarmInfoCodec.writeRequest(alarmInfoDTO);
        ProtocolPacket responsePacket = ConfigUtils.handleData(requestPacket, ProtocolCommand.ALARM_RESPONSE);
        return (AlarmInfoDTO) alarmInfoCodec.writeResponse(responsePacket);
    }
}
