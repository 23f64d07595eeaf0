/*
 * Reads and writes trip settings through exchanges that expect TRIP_RESPONSE. Reads build the
 * request with TripInfoCodec and decode the reply with the factory's codec. On USB_V2, writes
 * split the settings into two frames sent in order with a pause between them; on other protocol
 * types one frame is built and its reply interpreted by the factory codec.
 */
package com.example.usbconfig.parser;

import com.example.usbconfig.codec.TripInfoCodec;
import com.example.usbconfig.codec.UnitInfoCodec;
import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.packet.ProtocolCommand;
import com.example.usbconfig.packet.ProtocolPacket;
import com.example.usbconfig.service.DeviceProtocolFactory;
import com.example.usbconfig.util.ConfigUtils;
import com.example.usbconfig.util.LoggingUtils;

public class TripParser extends BaseParser<TripInfoDTO> {
    @Override
    public TripInfoDTO read() {
        TripInfoCodec codec = new TripInfoCodec();
        ProtocolPacket requestPacket = codec.readRequest();
        ProtocolPacket responsePacket = ConfigUtils.handleData(requestPacket, ProtocolCommand.TRIP_RESPONSE);
        DeviceProtocolFactory protocolFactory = new DeviceProtocolFactory();
        UnitInfoCodec infoCodec = protocolFactory.getTripInfoCodec();
        return (TripInfoDTO) infoCodec.readResponse(responsePacket);
    }

    @Override
    public TripInfoDTO write(TripInfoDTO tripInfoDTO) {
        TripInfoCodec infoCodec = new TripInfoCodec();
        if (ConfigContext.getProtocolType() == ProtocolType.USB_V2) {
            ProtocolPacket requestPacket = infoCodec.writeRequestPacket1(tripInfoDTO);
            // Replies in the two-frame path are not decoded; completion of each frame is only
            // logged.
            ConfigUtils.handleData(requestPacket, ProtocolCommand.TRIP_RESPONSE);
            LoggingUtils.info("第1包发送完成");
            try {
                // The pause spaces the two frames 200 ms apart; an interrupt restores the thread's
                // flag and the second frame is still sent.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ProtocolPacket requestPacket1 = infoCodec.writeRequestPacket2(tripInfoDTO);
            ConfigUtils.handleData(requestPacket1, ProtocolCommand.TRIP_RESPONSE);
            LoggingUtils.info("第2包发送完成");
        } else {
            DeviceProtocolFactory protocolFactory = new DeviceProtocolFactory();
            UnitInfoCodec unitInfoCodec = protocolFactory.getTripInfoCodec();
            ProtocolPacket requestPacket = unitInfoCodec.writeRequest(tripInfoDTO);
            ProtocolPacket responsePacket = ConfigUtils.handleData(requestPacket, ProtocolCommand.TRIP_RESPONSE);
            unitInfoCodec.writeResponse(responsePacket);
        }

        // Both branches return the input DTO, not a decoded reply.
        return tripInfoDTO;
    }
}
