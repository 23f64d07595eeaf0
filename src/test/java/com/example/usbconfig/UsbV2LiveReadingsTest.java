package com.example.usbconfig;

import static com.example.usbconfig.ProgramTestSupport.attach;
import static com.example.usbconfig.ProgramTestSupport.field;
import static com.example.usbconfig.ProgramTestSupport.fx;
import static com.example.usbconfig.ProgramTestSupport.outputDir;
import static com.example.usbconfig.ProgramTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.sql.DeviceDataRepository;

import java.awt.Color;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.jfree.chart.plot.XYPlot;
import org.junit.jupiter.api.Test;

/** Live readings of a USB_V2 logger: GraphController with SideContentController. */
class UsbV2LiveReadingsTest extends LiveReadingsTestBase {

    /** Readings 600 s apart: three in a row over the high temperature alarm (8 °C), later one under the low one (2 °C). */
    static final double[][] ALARM_READINGS = {{5.0, 60}, {9.0, 61}, {9.5, 62}, {9.1, 63}, {5.0, 60}, {1.5, 60}, {5.0, 60}};

    @Override
    ProtocolType kind() {
        return ProtocolType.USB_V2;
    }

    @Override
    String csv() {
        return "usb-v2.csv";
    }

    @Override
    Object graph() {
        return FxmlContext.getGraphController();
    }

    @Test
    void alarmsOfConsecutiveAndLowReadingsOnTheFirstRead() throws Exception {
        // as after a fresh start: no record saved yet in this run
        Field current = DeviceDataRepository.class.getDeclaredField("currentHistoryId");
        // currentHistoryId is set to 0 through reflection, so the read behaves as the first one in
        // a run.
        current.setAccessible(true);
        current.setInt(null, 0);
        attach(kind(), alarmCsv());
        Object side = FxmlContext.getSideContentController();
        int h1 = alarmRow(side, "8.0°C"), l1 = alarmRow(side, "2.0°C");
        // Three consecutive readings over 8 °C, 600 s apart, give 3 × 10 min = 30 min in one
        // violation.
        assertEquals(List.of("00D00H30M", "1"), List.of(text(side, "limitTime" + h1), text(side, "limitCount" + h1)), "H1");
        // The single 1.5 °C reading gives 10 min in one violation.
        assertEquals(List.of("00D00H10M", "1"), List.of(text(side, "limitTime" + l1), text(side, "limitCount" + l1)), "L1");
        // Data point 1 (9.0 °C) is the first reading over the high alarm.
        String firstAlarm = DeviceDataRepository.getFullDataPointInfo(DeviceDataRepository.getCurrentHistoryId()).get(1).getDataTime()
                .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));
        assertEquals(firstAlarm, text(side, "firstAlarmTime"));

        // Item 5 is the 1.5 °C reading, which is below the low alarm.
        assertEquals(Color.RED, fx(() -> ((XYPlot) field(graph(), "plot")).getRenderer(0).getItemPaint(0, 5)), "low reading on the chart");
        List<String> csv = Files.readAllLines(export("csvRadioButton", "repoLangEnglish", null, null, "alarms.csv"));
        // The log interval of 600 s shows as 00H10M.
        assertTrue(csv.contains("Device ID:," + DeviceDataRepository.getHistoryInfo(DeviceDataRepository.getCurrentHistoryId()).getDeviceSn()
                + ",,,Log Interval/cycle:,00H10M"), "CSV log interval");
        // Data rows are the ones whose second field is a time; the fourth field holds the
        // temperature status.
        List<String> statuses = csv.stream().map(l -> l.split(","))
                .filter(f -> f.length > 3 && f[1].matches("\\d\\d:\\d\\d:\\d\\d")).map(f -> f[3]).toList();
        // 5.0 Normal, 9.0/9.5/9.1 Alarm, 5.0 Normal, 1.5 Alarm, 5.0 Normal.
        assertEquals(List.of("Normal", "Alarm", "Alarm", "Alarm", "Normal", "Alarm", "Normal"), statuses, "CSV temperature status");
        // Opened with an empty password; whitespace is collapsed so the phrases match across line
        // breaks.
        try (PDDocument doc = PDDocument.load(export("pdfRadioButton", "repoLangEnglish", null, null, "alarms.pdf").toFile(), "")) {
            String text = new PDFTextStripper().getText(doc).replaceAll("\\s+", " ");
            assertTrue(text.contains("Log interval 00H10M"), "PDF log interval");
            assertTrue(text.contains("Last alarm " + firstAlarm + " Data points 7 Humidity"), "PDF temperature alarm time");
            // zones H2, H1, ideal, L1: times, violations, status
            assertTrue(text.contains("Total time 00D00H30M 00D00H20M 00D00H10M Violations 1 1 Status OK ALARM OK"), text);
        }
    }

    /** Writes {@link #ALARM_READINGS} as a stand-in CSV and gives its path relative to {@code stubs/}. */
    static String alarmCsv() throws IOException {
        Path file = outputDir("usb-v2-alarms").resolve("alarms.csv");
        Files.write(file, Arrays.stream(ALARM_READINGS).map(r -> r[0] + "," + r[1]).toList());
        // attach resolves the name under stubs/, so "../" + the path leads from stubs/ to
        // target/test-output/usb-v2-alarms/alarms.csv. Each line reads like "9.5,62.0".
        return "../" + file;
    }

    /** The side panel's alarm row (1..6) whose threshold reads so. */
    static int alarmRow(Object side, String threshold) {
        // The panel has six alarm rows, whose threshold labels are data1 to data6.
        for (int i = 1; i <= 6; i++) {
            if (threshold.equals(text(side, "data" + i))) {
                return i;
            }
        }
        throw new AssertionError("no alarm row of " + threshold);
    }
}
