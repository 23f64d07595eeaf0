/*
 * Attaches a USB_V1 logger from usb-v1.csv and compares the live side panel with values computed
 * here from the same file: capacity, temperature and humidity statistics, and the time of the
 * first alarm. Each parsed row holds temperature at index 0 and humidity at index 1.
 */
package com.example.usbconfig;

import static com.example.usbconfig.ProgramTestSupport.attach;
import static com.example.usbconfig.ProgramTestSupport.readings;
import static com.example.usbconfig.ProgramTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.sql.DeviceDataRepository;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.ToDoubleFunction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The USB_V1 live side panel after a read of a temperature/humidity logger. */
class OldSideContentTest {

    @BeforeAll
    static void start() {
        ProgramTestSupport.start();
    }

    @Test
    void sidePanelShowsCapacityStatisticsAndFirstAlarm() throws Exception {
        // The file is parsed before attaching so expected values come from the CSV itself, not
        // from what the panel computed.
        List<double[]> rows = readings("usb-v1.csv");
        attach(ProtocolType.USB_V1, "usb-v1.csv");
        Object side = FxmlContext.getOldSideContentController();

        // Capacity is shown as the device set's capacityMax, printed with String.valueOf.
        assertEquals(String.valueOf(ConfigContext.getDeviceSetDTO().getCapacityMax()), text(side, "capacityMax"));
        ToDoubleFunction<double[]> t = r -> r[0];
        ToDoubleFunction<double[]> h = r -> r[1];
        // Minimums and maximums use ordinary %.1f formatting, while averages are truncated.
        assertEquals(String.format("%.1f°C", rows.stream().mapToDouble(t).min().orElseThrow()), text(side, "minT"));
        // averages are cut to one decimal, not rounded
        assertEquals(String.format("%.1f°C", Math.floor(rows.stream().mapToDouble(t).average().orElseThrow() * 10) / 10), text(side, "avgT"));
        assertEquals(String.format("%.1f%%RH", rows.stream().mapToDouble(h).min().orElseThrow()), text(side, "minH"));
        assertEquals(String.format("%.1f%%RH", rows.stream().mapToDouble(h).max().orElseThrow()), text(side, "maxH"));
        // For example, a humidity average of 55.68 gives floor(556.8) / 10 = 55.6, shown as
        // 55.6%RH. The %% in the pattern prints a literal percent sign.
        assertEquals(String.format("%.1f%%RH", Math.floor(rows.stream().mapToDouble(h).average().orElseThrow() * 10) / 10), text(side, "avgH"));

        // the stand-in's high temperature alarm is 8.0 °C: the first reading over it
        int first = 0;
        // A reading counts only when strictly above 8.0, so a value equal to 8.0 is skipped. The
        // file must hold at least one higher reading, or get throws past the end.
        while (rows.get(first)[0] <= 8.0) {
            first++;
        }
        // The CSV index selects the stored data point of the current history record, which relies
        // on stored points keeping file order. Its time is formatted with DateFormatManager's
        // pattern for comparison with the panel text.
        assertEquals(DeviceDataRepository.getFullDataPointInfo(DeviceDataRepository.getCurrentHistoryId()).get(first).getDataTime()
                        .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString())),
                text(side, "firstAlarmTime"));
    }
}
