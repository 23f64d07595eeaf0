/*
 * Reads probe information with a single request/response exchange and decodes the reply with
 * ProbeInfoCodec.
 */
package com.example.usbconfig.parser;

import com.example.usbconfig.codec.ProbeInfoCodec;
import com.example.usbconfig.dto.ProbeInfoDTO;
import com.example.usbconfig.packet.ProtocolCommand;
import com.example.usbconfig.packet.ProtocolPacket;
import com.example.usbconfig.util.ConfigUtils;

public class ProbeParser extends BaseParser<ProbeInfoDTO>  {


    @Override
    public ProbeInfoDTO read() {
        ProbeInfoCodec probeInfoCodec = new ProbeInfoCodec();
        ProtocolPacket requestPacket = probeInfoCodec.readRequest();
        // The expected reply is DATA_RESPONSE (0xE4); the probe request shares 0xD4 with
        // DATA_REQUEST.
        ProtocolPacket responsePacket = ConfigUtils.handleData(requestPacket, ProtocolCommand.DATA_RESPONSE);
        return probeInfoCodec.readResponse(responsePacket);
    }

    @Override
    public ProbeInfoDTO write(ProbeInfoDTO probeInfoDTO) {
        return null;
    }

}
