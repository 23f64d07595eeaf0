/*
 * Checks the history side panel against records stored in the repository. The first test attaches
 * USB_V1 and USB_V2 devices, opens each record in turn, and compares the panel's count,
 * temperature and humidity extremes, and alarm thresholds with that record's HistoryInfoDTO. The
 * second test attaches a USB_V2 device with the readings from alarmCsv, and checks the over-limit
 * time and count shown on the high and low alarm rows.
 */
package com.example.usbconfig;

import static com.example.usbconfig.ProgramTestSupport.attach;
import static com.example.usbconfig.ProgramTestSupport.fx;
import static com.example.usbconfig.ProgramTestSupport.openHistoryRecord;
import static com.example.usbconfig.ProgramTestSupport.text;
import static com.example.usbconfig.ProgramTestSupport.waitUntil;
import static com.example.usbconfig.UsbV2LiveReadingsTest.alarmCsv;
import static com.example.usbconfig.UsbV2LiveReadingsTest.alarmRow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.controller.HistorySideContentController;
import com.example.usbconfig.dto.HistoryInfoDTO;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.util.sql.DeviceDataRepository;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The history side panel shows the opened record's own statistics and alarm thresholds. */
class HistorySideContentControllerTest {

    @BeforeAll
    static void start() {
        ProgramTestSupport.start();
    }

    @Test
    void showsEachRecordsOwnStatisticsAndThresholds() throws Exception {
        attach(ProtocolType.USB_V1, "usb-v1.csv");
        int v1 = DeviceDataRepository.getCurrentHistoryId();
        attach(ProtocolType.USB_V2, "usb-v2.csv");
        int v2 = DeviceDataRepository.getCurrentHistoryId();
        HistorySideContentController side = FxmlContext.getHistorySideContentController();
        // Both records are checked one after another, so the panel must replace the first record's
        // values with the second's rather than keep them.
        for (int id : new int[]{v1, v2}) {
            HistoryInfoDTO record = DeviceDataRepository.getHistoryInfo(id);
            String count = String.valueOf(record.getDataNum());
            openHistoryRecord(id);
            // The wait needs both the expected count and the window leaving the list view, so
            // labels are not read before the record has opened; 20 is the bound passed to
            // waitUntil.
            waitUntil(() -> count.equals(text(side, "dataCount")) && fx(() -> FxmlContext.getWindowsView().getCenter()
                    != FxmlContext.getHistoryView()), 20, "record " + id + " in the side panel");
            // Labels carry one decimal under %.1f with half-up rounding; for example, a maximum of
            // 5.25 shows as 5.3°C.
            assertEquals(String.format("%.1f°C", record.getTemMax()), text(side, "maxT"));
            assertEquals(String.format("%.1f°C", record.getTemMin()), text(side, "minT"));
            assertEquals(String.format("%.1f%%RH", record.getHumMax()), text(side, "maxH"));
            assertEquals(String.format("%.1f%%RH", record.getHumMin()), text(side, "minH"));
            // the stand-ins' alarms: high 8 °C, low 2 °C, high 70 %RH
            assertEquals(Set.of("8.0°C", "2.0°C", "70.0%RH"), Set.of(text(side, "data1"), text(side, "data2"), text(side, "data3")));
        }
    }

    @Test
    void usbV2RecordCountsOverLimitTimeInSecondsOfInterval() throws Exception {
        attach(ProtocolType.USB_V2, alarmCsv());
        int id = DeviceDataRepository.getCurrentHistoryId();
        HistorySideContentController side = FxmlContext.getHistorySideContentController();
        openHistoryRecord(id);
        // Seven readings come from alarmCsv, so the count label reading 7 marks this record as
        // loaded.
        waitUntil(() -> "7".equals(text(side, "dataCount")) && fx(() -> FxmlContext.getWindowsView().getCenter()
                != FxmlContext.getHistoryView()), 20, "the record in the side panel");
        // alarmRow returns the row index whose threshold label matches, and limitTime and
        // limitCount fields are addressed by that index as a suffix. Over-limit time is readings
        // times interval: 3 × 600 s = 1800 s shows as 00D00H30M, and 1 × 600 s shows as 00D00H10M.
        int h1 = alarmRow(side, "8.0°C"), l1 = alarmRow(side, "2.0°C");
        // three readings 600 s apart over H1, one under L1
        assertEquals(List.of("00D00H30M", "1"), List.of(text(side, "limitTime" + h1), text(side, "limitCount" + h1)), "H1");
        assertEquals(List.of("00D00H10M", "1"), List.of(text(side, "limitTime" + l1), text(side, "limitCount" + l1)), "L1");
    }
}
