/*
 * Drives the running program through each protocol's config page the way a user would, then checks
 * the result on both sides. The attached StandInLogger shows what the save wrote, and a Reload
 * shows what the program reads back. Each test attaches a logger, opens the Config tab with
 * openConfig, fills the Basic tab with fill and the Alarm tab with alarm, then runs save. The
 * later asserts go through reload, which clicks the overview's Reload and compares the overview
 * and config page. Every widget change goes through fx, so all UI state is touched only on the FX
 * thread.
 */
package com.example.usbconfig;

import static com.example.usbconfig.ProgramTestSupport.answerNextDialog;
import static com.example.usbconfig.ProgramTestSupport.attach;
import static com.example.usbconfig.ProgramTestSupport.click;
import static com.example.usbconfig.ProgramTestSupport.field;
import static com.example.usbconfig.ProgramTestSupport.fx;
import static com.example.usbconfig.ProgramTestSupport.setField;
import static com.example.usbconfig.ProgramTestSupport.text;
import static com.example.usbconfig.ProgramTestSupport.waitForRead;
import static com.example.usbconfig.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.controller.PasswordController;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.standin.StandInLogger;
import com.example.usbconfig.util.LanguageUtils;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Configure a logger of each kind on its config page (Config tab, Save, the confirm popup) and read it
 * back with Reload: the stand-in holds the values, the config page and the overview show them.
 */
class ConfigureLoggerTest {

    /**
     * Resource key of the software start mode. fill selects this entry and reload expects it back,
     * so every saved configuration except the timed one uses a software start.
     */
    private static final String SOFTWARE_START = "config.basic.startMode.content.software";

    @BeforeAll
    static void start() {
        // Launches the program once for the whole class. Each test then attaches its own logger to
        // the same running window.
        ProgramTestSupport.start();
    }

    @Test
    void usbV2ConfigurationReachesTheLogger() throws Exception {
        // The test starts from the readings and settings of the usb-v2.csv stub.
        StandInLogger logger = attach(ProtocolType.USB_V2, "usb-v2.csv");
        Object page = openConfig();
        // Interval 0 h 5 min and start delay 1 h 30 min. The asserts below expect 300 and 5400,
        // that is 5·60 and 90·60 seconds, so this protocol's logger holds seconds.
        fill(page, 0, 5, 1, 30, "V2 cold chain 42");
        // a software password would hold back the USB_V2 download on reload; the report password does not
        password(page, "reportPasswordController", "rp42");
        // Moves to the alarm rows. The alarm helper's fields are only used after this step.
        click((Node) field(page, "nextButtonOld"));
        // row 1 was temperature high 8: now temperature low 5, cumulative, 15 min
        alarm(page, 1, "5", 15);
        // save returns the text of the alert that follows the confirm, so this check shows the
        // write went through and did not fail.
        assertEquals(string("config.success.content"), save(page));

        // The three values are the interval, the start mode (2 for the software start) and the
        // start delay, all read from the logger itself.
        assertEquals(List.of(300, 2, 5400), List.of(logger.getCollectInterval(), logger.getStartMode(), logger.getStartDelay()));
        // USB_V2 codes: property 1 temperature, type 2 low; lows follow the highs, highest first
        assertPoint(logger.getAlarmPoints().get(1), 1, 2, "5", 15);
        assertEquals("rp42", logger.getReportPassword());
        // No software password was typed, so none may reach the logger.
        assertNull(logger.getSoftwarePassword());
        assertEquals("V2 cold chain 42", logger.getTripDescription());

        // USB_V2 shows its data on the main overview. The other protocols use the old and pressure
        // overviews.
        reload(FxmlContext.getMainContentController(), page, "V2 cold chain 42", 5, 1, 30);
        assertEquals(300, ConfigContext.getDeviceInfoDTO().getCollectInterval());
        assertPoint(ConfigContext.getAlarmInfoDTO().getAlarmPointList().get(1), 1, 2, "5", 15);
        // The threshold typed in row 1 comes back in row 2 after the reload, the same place it
        // holds at index 1 of the context's list.
        assertEquals("5", text(page, "alarmThresholdOld2"));
        // The reloaded report password appears again in the page's password control.
        assertEquals("rp42", fx(((PasswordController) field(page, "reportPasswordController"))::getPassword));
    }

    @Test
    void usbV1ConfigurationReachesTheLogger() throws Exception {
        // A USB_V1 logger reports minutes, so 15 and 45 below are the typed values unchanged.
        StandInLogger logger = attach(ProtocolType.USB_V1, "usb-v1.csv");
        Object page = openConfig();
        fill(page, 0, 15, 0, 45, "V1 cold chain 7");
        password(page, "devicePasswordController", "dp1234");
        // Firing the button directly does the same as the click used in the other tests.
        fx(((Button) field(page, "nextButtonOld"))::fire);
        // The 60-minute delay goes in as 1 h 0 min, through the split that alarm does.
        alarm(page, 3, "40.5", 60);
        assertEquals(string("config.success.content"), save(page));

        // minutes (the stand-in has no second interval)
        assertEquals(List.of(15, 2, 45), List.of(logger.getCollectInterval(), logger.getStartMode(), logger.getStartDelay()));
        // USB_V1 codes: property 1 humidity, type 0 low
        assertPoint(logger.getAlarmPoints().get(1), 1, 0, "40.5", 60);
        assertEquals("dp1234", logger.getSoftwarePassword());
        assertEquals("V1 cold chain 7", logger.getTripDescription());

        // The row-3 alarm is read back at list index 1 and shown in row 2 of the page.
        reload(FxmlContext.getOldMainContentController(), page, "V1 cold chain 7", 15, 0, 45);
        assertEquals(15, ConfigContext.getDeviceInfoDTO().getCollectInterval());
        assertPoint(ConfigContext.getAlarmInfoDTO().getAlarmPointList().get(1), 1, 0, "40.5", 60);
        assertEquals("40.5", text(page, "alarmThresholdOld2"));
        assertEquals("dp1234", fx(((PasswordController) field(page, "devicePasswordController"))::getPassword));

        // the logger now has a software password: the Config tab asks for it first
        fx(FxmlContext.getHeaderController()::handleOverviewClick);
        // The prompt answer is set up before the tab is opened, so it is already polling when the
        // prompt shows up. The future fails if no prompt appears within 20 seconds.
        var prompted = answerPasswordPrompt("dp1234");
        openConfig();
        // Waiting on the future shows the prompt was found and answered with the password that was
        // saved.
        prompted.get(30, TimeUnit.SECONDS);
    }

    /** A USB_V2 temperature and pressure logger set to kPa: its config page shows kPa, and a save keeps it. */
    @Test
    void usbV2PressureUnitIsShownAndKept() throws Exception {
        // The logger is built by hand because two private fields must be changed before the
        // program reads it.
        StandInLogger logger = new StandInLogger(ProtocolType.USB_V2, ProgramTestSupport.firstReadings("usb-v2.csv", 9));
        setField(logger, "deviceProperty", 5);
        setField(logger, "unit", 0x08);
        // Attaching directly replaces the attach helper. That is why waitForRead is called by hand
        // next.
        Launcher.deviceAttached(logger);
        waitForRead();
        Object page = openConfig();
        assertEquals("kPa", value(page, "pressureUnits"));
        assertEquals(string("config.success.content"), save(page));
        int unit = field(logger, "unit");
        // Only the mask 0xC, bits 2 and 3, is compared. Other unit bits may change on save without
        // failing the test.
        assertEquals(0x08, unit & 0xC, "pressure unit bits");
    }

    @Test
    void preV1ConfigurationReachesTheLogger() throws Exception {
        StandInLogger logger = attach(ProtocolType.PRE_V1, "pre-v1.csv");
        Object page = openConfig();
        // Delay 2 h 0 min must reach the logger as 120, since this protocol counts minutes.
        fill(page, 0, 20, 2, 0, "PRE tank 3");
        password(page, "devicePasswordController", "pw77");
        click((Node) field(page, "nextButtonOld"));
        // row 2 was pressure high 300 kPa: now pressure low 150, below row 3's low 200
        alarm(page, 2, "150", 5);
        assertEquals(string("config.success.content"), save(page));

        assertEquals(List.of(20, 2, 120), List.of(logger.getCollectInterval(), logger.getStartMode(), logger.getStartDelay()));
        // PRE_V1 codes: property 1 pressure, type 0 low
        assertPoint(logger.getAlarmPoints().get(2), 1, 0, "150", 5);
        assertEquals("pw77", logger.getSoftwarePassword());
        assertEquals("PRE tank 3", logger.getTripDescription());

        // The reload expects minutes 20, delay 2 h and 0 min in the page's combo boxes.
        reload(FxmlContext.getPressureMainContentController(), page, "PRE tank 3", 20, 2, 0);
        assertEquals(20, ConfigContext.getDeviceInfoDTO().getCollectInterval());
        assertPoint(ConfigContext.getAlarmInfoDTO().getAlarmPointList().get(2), 1, 0, "150", 5);
        // The new low of 150 is read back in row 3, after row 3's own low of 200.
        assertEquals("150", text(page, "alarmThresholdOld3"));
        assertEquals("pw77", fx(((PasswordController) field(page, "devicePasswordController"))::getPassword));
    }

    /** A PRE_V1 timed start on the first of next month: the logger starts after the minutes until then. */
    @Test
    void preV1TimedStartNextMonthReachesTheLogger() throws Exception {
        StandInLogger logger = attach(ProtocolType.PRE_V1, "pre-v1.csv");
        Object page = openConfig();
        fill(page, 0, 20, 0, 0, "PRE timed");
        set(page, "startModeOld", string("config.basic.startMode.content.timeStart"));
        // The target time is computed in the zone the page itself shows, so it matches what the
        // program converts.
        ZoneId zone = ZoneId.of((String) value(page, "utcOld"));
        // This is midnight on the 1st of the next month. For example, on the 15th of a month it
        // gives the 1st of the following month at 00:00.
        LocalDateTime target = LocalDate.now(zone).withDayOfMonth(1).plusMonths(1).atStartOfDay();
        DatePicker date = field(page, "startModeDateOld");
        fx(() -> date.setValue(target.toLocalDate()));
        set(page, "startModeHourOld", 0);
        set(page, "startModeMinutesOld", 0);
        assertEquals(string("config.success.content"), save(page));
        // 4 is the start mode the logger receives for a timed start.
        assertEquals(4, logger.getStartMode());
        // The logger gets the minutes from now until the target. A 2-minute tolerance covers the
        // time between the save and this check.
        assertEquals(Duration.between(LocalDateTime.now(zone), target).toMinutes(), logger.getStartDelay(), 2);
    }

    @Test
    void anEnabledAlarmWithoutThresholdIsRefusedAndNothingIsWritten() throws Exception {
        StandInLogger logger = attach(ProtocolType.USB_V2, "usb-v2.csv");
        Object page = openConfig();
        fill(page, 0, 7, 0, 0, "never written");
        // Enabling row 4 without typing a threshold is what the save must refuse.
        fx(((ButtonBase) field(page, "alarmEnabledOld4"))::fire);
        // The dialog answer is registered before the save, so the refusal alert is answered and
        // its text captured.
        var alert = answerNextDialog(type -> true);
        fx(((Button) field(page, "saveButtonOld"))::fire);
        assertEquals(string("config.alarm.settingsRequired"), alert.get(30, TimeUnit.SECONDS));
        assertNull(fx(() -> FxmlContext.getWindowsRoot().lookup("#confirm")), "no confirm popup");
        // The interval is still the value the logger had before, not the 420 seconds that 7
        // minutes would give. So nothing was written.
        assertEquals(600, logger.getCollectInterval());
        assertEquals("Stand-in usb-v2.csv", logger.getTripDescription());
    }

    /** The Config header tab, as a user clicks it; gives the protocol's config page controller. */
    private static Object openConfig() throws Exception {
        // The tab handler is private, so it is called by reflection, as the header's click would
        // do.
        var handler = FxmlContext.getHeaderController().getClass().getDeclaredMethod("handleConfigIconClick");
        handler.setAccessible(true);
        fx(() -> handler.invoke(FxmlContext.getHeaderController()));
        // An empty fx call lets the tasks that the click queued on the FX thread run before the
        // page is checked.
        fx(() -> null);
        ProtocolType kind = ConfigContext.getProtocolType();
        // USB_V1 uses the old page, USB_V2 the main one, and every other protocol the pressure
        // page. The controller is picked the same way below.
        Node view = kind == ProtocolType.USB_V1 ? FxmlContext.getOldConfigView()
                : kind == ProtocolType.USB_V2 ? FxmlContext.getConfigView() : FxmlContext.getPressureConfigView();
        assertSame(view, fx(() -> ((BorderPane) FxmlContext.getWindowsView().getCenter()).getCenter()), "config page shown");
        return kind == ProtocolType.USB_V1 ? FxmlContext.getOldConfigController()
                : kind == ProtocolType.USB_V2 ? FxmlContext.getConfigController() : FxmlContext.getPressureConfigController();
    }

    /** Types the password into the software-password prompt that the next action shows, and confirms it. */
    private static CompletableFuture<Void> answerPasswordPrompt(String password) {
        return CompletableFuture.runAsync(() -> {
            // The prompt is polled for up to 20 seconds. Reading windows happens inside fx,
            // because window lists belong to the FX thread.
            waitUntil(() -> fx(() -> passwordPrompt() != null), 20, "the password prompt");
            fx(() -> {
                // Button type 0 is the one fired to confirm the typed password.
                DialogPane prompt = passwordPrompt();
                ((PasswordField) prompt.lookup(".password-field")).setText(password);
                ((Button) prompt.lookupButton(prompt.getButtonTypes().get(0))).fire();
            });
        });
    }

    private static DialogPane passwordPrompt() {
        // The prompt is the first showing window whose root is a DialogPane holding a password
        // field. null means none is open yet.
        return Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
                .filter(root -> root instanceof DialogPane && root.lookup(".password-field") != null)
                .map(DialogPane.class::cast).findFirst().orElse(null);
    }

    /** Basic tab: interval, software start with a delay, trip description. */
    private static void fill(Object page, int hours, int minutes, int delayHours, int delayMinutes, String trip) {
        set(page, "hoursOld", hours);
        set(page, "minutesOld", minutes);
        set(page, "startModeOld", string(SOFTWARE_START));
        set(page, "startHoursOld", delayHours);
        set(page, "startMinutesOld", delayMinutes);
        TextInputControl description = field(page, "tripDescriptionOld");
        // The description is set on the FX thread, like every other widget change.
        fx(() -> description.setText(trip));
    }

    private static void password(Object page, String controller, String password) {
        PasswordController field = field(page, controller);
        // The hidden field is where the page reads the password from.
        fx(() -> field.getHiddenField().setText(password));
    }

    /** Alarm tab: an enabled row becomes a low alarm with a new threshold, cumulative, with a delay. */
    private static void alarm(Object page, int row, String threshold, int delayMinutes) {
        // Each button is fired once, so a row already set to low or cumulative would be toggled
        // again. The helper assumes a row that is neither.
        fx(((ButtonBase) field(page, "alarmLow" + row))::fire);
        fx(((ButtonBase) field(page, "cumulative" + row))::fire);
        TextInputControl input = field(page, "alarmThresholdOld" + row);
        fx(() -> input.setText(threshold));
        set(page, "alarmHoursOld" + row, delayMinutes / 60);
        set(page, "alarmMinutesOld" + row, delayMinutes % 60);
    }

    /** Save, then the confirm popup's button; answers the alert that follows and gives its text. */
    private static String save(Object page) throws Exception {
        // The save only opens the confirm popup, whose button lives in the windows root under id
        // confirm.
        fx(((Button) field(page, "saveButtonOld"))::fire);
        Button confirm = fx(() -> (Button) FxmlContext.getWindowsRoot().lookup("#confirm"));
        // The answer must be registered before confirm fires, or the alert that follows would
        // block with no one to answer it.
        var alert = answerNextDialog(type -> true);
        fx(confirm::fire);
        return alert.get(30, TimeUnit.SECONDS);
    }

    /** Reload on the overview; the overview and the config page show what was written. */
    private static void reload(Object overview, Object page, String trip, int minutes, int delayHours, int delayMinutes) {
        // The overview's Reload is clicked as a user would. waitForRead then blocks until the
        // logger has been read again.
        click((Node) field(overview, "reloading"));
        waitForRead();
        fx(() -> null);
        // The interval shows as hours and minutes, e.g. 5 min gives "00H05M". Hours are fixed at
        // 00 because every test uses 0 hours.
        assertEquals(List.of(trip, string(SOFTWARE_START), String.format("00H%02dM", minutes)),
                List.of(text(overview, "tripDescription"), text(overview, "startMode"), text(overview, "collectInterval")));
        assertEquals(trip, text(page, "tripDescriptionOld"));
        assertEquals(List.of(string(SOFTWARE_START), minutes, delayHours, delayMinutes),
                List.of(value(page, "startModeOld"), value(page, "minutesOld"), value(page, "startHoursOld"),
                        value(page, "startMinutesOld")));
    }

    private static void assertPoint(AlarmPointDTO point, int property, int type, String threshold, int delay) {
        // Status 1 and way 2 are expected for every point the alarm helper set. Trailing zeros are
        // stripped so that 150 and 150.0, or 40.5 and 40.50, compare equal under
        // BigDecimal.equals.
        assertEquals(List.of(1, property, type, 2, new BigDecimal(threshold).stripTrailingZeros(), delay),
                List.of(point.getAlarmStatus(), point.getAlarmProperty(), point.getAlarmType(), point.getAlarmWay(),
                        point.getAlarmThreshold().stripTrailingZeros(), point.getAlarmDelay()), point.toString());
    }

    private static <T> void set(Object page, String name, T value) {
        // The field is cast to the type of the value given. The caller must pass an item the combo
        // box actually holds.
        ComboBox<T> box = field(page, name);
        fx(() -> box.setValue(value));
    }

    private static Object value(Object page, String name) {
        ComboBox<?> box = field(page, name);
        return fx(box::getValue);
    }

    private static String string(String key) {
        // Texts are looked up in the program's own resource bundle, so the asserts hold whichever
        // language is active.
        return LanguageUtils.getResourceBundle().getString(key);
    }
}
