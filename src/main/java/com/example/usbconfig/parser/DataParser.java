/*
 * Reads stored data points from the device in batches. One read request is sent, then replies are
 * pulled repeatedly with ConfigUtils.readData, each decoded by DataInfoCodec for USB_V2 or
 * OldDataInfoCodec otherwise, and their points are gathered into one DTO. ConfigContext carries
 * the shared state: startNum is reset to 1 before the request and dataCount gives the total to
 * read.
 */
package com.example.usbconfig.parser;

import com.example.usbconfig.codec.DataInfoCodec;
import com.example.usbconfig.codec.OldDataInfoCodec;
import com.example.usbconfig.codec.UnitInfoCodec;
import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.DataInfoDTO;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.packet.ProtocolPacket;
import com.example.usbconfig.util.ConfigUtils;
import com.example.usbconfig.util.LoggingUtils;

import java.util.ArrayList;
import java.util.List;

public class DataParser extends BaseParser<DataInfoDTO> {

    @Override
    public DataInfoDTO read() {
        OldDataInfoCodec dataInfoCodec = new OldDataInfoCodec();
        DataInfoCodec dataInfowithTimeCodec = new DataInfoCodec();
        // The no-argument loops never update startNum themselves, so they end only once the
        // codec's readResponse moves ConfigContext.startNum past the total count.
        ConfigContext.setStartNum(1);
        DataInfoDTO resultDTO = new DataInfoDTO();
        List dataPointList = new ArrayList<>();
        if (ConfigContext.getProtocolType()==ProtocolType.USB_V2){
            ProtocolPacket requestPacket = dataInfowithTimeCodec.readRequest();
            ConfigUtils.writeData(requestPacket);
            Integer totalDataCount = ConfigContext.getDataCount();
            while (totalDataCount >= ConfigContext.getStartNum()) {
                ProtocolPacket responsePacket = ConfigUtils.readData();
                resultDTO = dataInfowithTimeCodec.readResponse(responsePacket);
                dataPointList.addAll(resultDTO.getDataPointList());
            }
        } else {
            ProtocolPacket requestPacket = dataInfoCodec.readRequest();
            ConfigUtils.writeData(requestPacket);
            Integer totalDataCount = ConfigContext.getDataCount();
            while (totalDataCount >= ConfigContext.getStartNum()) {
                ProtocolPacket responsePacket = ConfigUtils.readData();
                resultDTO = dataInfoCodec.readResponse(responsePacket);
                dataPointList.addAll(resultDTO.getDataPointList());
            }
        }
        // resultDTO is now the last batch's DTO with its list replaced by every collected point;
        // if no batch was read it is a fresh empty DTO.
        resultDTO.setDataPointList(dataPointList);
        return resultDTO;
    }




    /**
     * - 外部把回调函数传进来，专门给这个方法用
     * - 每读一批数据，就更新一次进度
     */
    public DataInfoDTO read(ProgressCallback callback) {
        ConfigContext.setStartNum(1); //Set the startNum configuration to 1.
        // The codec is chosen once from the protocol type and used for both the request and every
        // batch.
        UnitInfoCodec dataInfoCodec = (ConfigContext.getProtocolType() == ProtocolType.USB_V2)
                ? new DataInfoCodec() : new OldDataInfoCodec();

        // 发送读取数据请求
        ProtocolPacket requestPacket = dataInfoCodec.readRequest();
        ConfigUtils.writeData(requestPacket);

        DataInfoDTO resultDTO = new DataInfoDTO();
        List dataPointList = new ArrayList<>();

        int totalDataCount = ConfigContext.getDataCount();
        int startNumCount = ConfigContext.getStartNum();
        int receivedCount = 0;         // 本轮累计读到的点数
        int lastReceivedCount;         // 本次读到的点数

        long startTime = System.currentTimeMillis();
        // The 30-second budget covers the whole transfer but is checked only at the top of each
        // pass, so one slow readData can run past it.
        long timeoutMillis = 30000;       // 超时控制（ms）

        // A batch with no points makes no progress, so such replies keep the loop going until the
        // timeout.
        while (receivedCount < totalDataCount) {
            // 超时检查
            if (System.currentTimeMillis() - startTime > timeoutMillis) {
                LoggingUtils.warn(true, "数据读取超时 {}ms，已读取 {}/{} 条", timeoutMillis, receivedCount, totalDataCount);
                break;
            }

            // The total is re-read each pass so a count updated during the transfer is used for
            // both the loop test and the progress text.
            totalDataCount = ConfigContext.getDataCount();
            ProtocolPacket responsePacket = ConfigUtils.readData();

            // 解析数据体
            DataInfoDTO batchDTO = (DataInfoDTO) dataInfoCodec.readResponse(responsePacket);

            List batchList = batchDTO.getDataPointList();
            lastReceivedCount = batchList.size();
            dataPointList.addAll(batchList);

            receivedCount += lastReceivedCount;
            // startNumCount begins at ConfigContext's startNum of 1; after batches of 10 and 10
            // the next start number is 21.
            startNumCount += lastReceivedCount;      // 推动下一批号

            // 用 totalDataCount 作为总数，receivedCount 作为当前进度
            double percent = (double) receivedCount / (double) totalDataCount;
            if (totalDataCount==0) {
                percent = 1;
            }
            // 限制范围在 0~1 之间
            if (percent > 1) {
                percent = 1;
            }
            String text = receivedCount + " / " + totalDataCount;
            // 每读完一批，把进度交给外面更新 UI
            callback.update(percent, text);

            // 更新下一批请求的起始号
            ConfigContext.setStartNum(startNumCount);
        }
        resultDTO.setDataPointList(dataPointList);
        // Completion is reported even when the loop ended by timeout.
        callback.update(1, " ");
        return resultDTO;
    }

    @Override
    public DataInfoDTO write(DataInfoDTO dataInfoDTO) {
       return null;
    }
}
