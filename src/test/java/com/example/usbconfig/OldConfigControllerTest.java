package com.example.usbconfig;

import static com.example.usbconfig.ProgramTestSupport.attach;
import static com.example.usbconfig.ProgramTestSupport.field;
import static com.example.usbconfig.ProgramTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.controller.OldConfigController;
import com.example.usbconfig.core.CommonResult;
import com.example.usbconfig.dto.AlarmInfoDTO;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.transfer.PageLoad;

import java.util.List;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextInputControl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The USB_V1 config page (issue 3): device DTOs in, edited page, DTOs in USB_V1's units and codes out. */
class OldConfigControllerTest {

    @BeforeAll
    static void start() {
        ProgramTestSupport.start();
    }

    /**
     * Attaching waits until the read has finished, so the page already holds the device's values
     * when the assertions run.
     */
    @Test
    void builtDtosUseUsbV1UnitsAndCodes() throws Exception {
        attach(ProtocolType.USB_V1, "usb-v1.csv");
        // the same device with a 10-second interval step: OldDeviceInfoCodec gives the interval in seconds
        DeviceSetDTO set = ConfigContext.getDeviceSetDTO();
        set.setSecondInterval(1);
        DeviceInfoDTO info = ConfigContext.getDeviceInfoDTO();
        // 600 s shows as 0 h 10 min 0 s, which is what the combo box check below expects.
        info.setCollectInterval(600);
        // Page nodes change here, so the update runs on the FX thread.
        fx(() -> PageLoad.updateConfigContent(CommonResult.success(set), CommonResult.success(info),
                CommonResult.success(ConfigContext.getAlarmInfoDTO()), CommonResult.success(ConfigContext.getTripInfoDTO())));
        OldConfigController page = FxmlContext.getOldConfigController();
        assertEquals(List.of(0, 10, 0), List.of(value(page, "hoursOld"), value(page, "minutesOld"), value(page, "seconds")));

        // 2 min 30 s, 20 min delay; row 2 (temperature low 2.0) to -5; row 3 (humidity high 70.0) to a
        // cumulative humidity low of 120, out of range; a new trip text
        set(page, "minutesOld", 2);
        set(page, "seconds", 30);
        set(page, "startMinutesOld", 20);
        type(page, "alarmThresholdOld2", "-5");
        // Row 3 is switched to a low alarm, then to cumulative, before its threshold is typed.
        fx(((ButtonBase) field(page, "alarmLow3"))::fire);
        fx(((ButtonBase) field(page, "cumulative3"))::fire);
        type(page, "alarmThresholdOld3", "120");
        type(page, "tripDescriptionOld", "Issue 3 trip");
        // Runs before building: the expected row-3 threshold below is 100, not the 120 typed
        // above.
        fx(page::validateAllAlarmThresholds);
        DeviceInfoDTO built = fx(page::buildDeviceInfoDTO);
        AlarmInfoDTO alarms = fx(page::buildAlarmInfoDTO);

        // 150 s in 10-second steps, delay in minutes, the device's property (2 = T+H) kept
        assertEquals(List.of(15, 20, 2), List.of(built.getCollectInterval(), built.getStartDelay(), built.getDeviceProperty()));
        // temperature high 8 and low -5: sign 1 (high positive, low negative), magnitudes
        assertEquals(List.of(1, 8, 5), List.of(built.getAlarmSign(), built.getAlarmHigh(), built.getAlarmLow()));
        // highs, then lows from the highest: {property 0 T / 1 H, type 1 high / 0 low, way 1 single / 2 cumulative}
        assertEquals(List.of("0 1 1 8", "1 0 2 100", "0 0 1 -5"),
                alarms.getAlarmPointList().subList(0, 3).stream().map(OldConfigControllerTest::codes).toList());
        // The fourth point is expected with alarm status 0.
        assertEquals(0, alarms.getAlarmPointList().get(3).getAlarmStatus());
        assertEquals("Issue 3 trip", fx(page::buildTripInfoDTO).getTripDesc());
    }

    /**
     * Gives "property type way threshold". toPlainString keeps 100 as "100" rather than "1E+2".
     */
    private static String codes(AlarmPointDTO point) {
        return point.getAlarmProperty() + " " + point.getAlarmType() + " " + point.getAlarmWay() + " "
                + point.getAlarmThreshold().toPlainString();
    }

    /**
     * setValue fires the page's listeners, so it runs on the FX thread like every other node
     * access.
     */
    private static void set(Object page, String name, Integer value) {
        ComboBox<Integer> box = field(page, name);
        fx(() -> box.setValue(value));
    }

    private static Object value(Object page, String name) {
        ComboBox<?> box = field(page, name);
        return fx(box::getValue);
    }

    private static void type(Object page, String name, String text) {
        TextInputControl input = field(page, name);
        fx(() -> input.setText(text));
    }
}
