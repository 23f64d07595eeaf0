/*
 * Checks the jobs of a live overview page once a logger has been read: browsing readings on the
 * Graph and List tabs, and exporting PNG, PDF, CSV and TXT files through native file dialogs.
 * Subclasses supply the protocol kind, the CSV under stubs and the graph controller. Every test
 * reaches the controller's injected nodes by reflection and acts on them on the FX thread through
 * ProgramTestSupport. Each export arms answerFileDialog before firing the button that opens the
 * dialog, and written files land in a target/test-output folder named after the subclass.
 */
package com.example.usbconfig;

import static com.example.usbconfig.ProgramTestSupport.answerFileDialog;
import static com.example.usbconfig.ProgramTestSupport.attach;
import static com.example.usbconfig.ProgramTestSupport.field;
import static com.example.usbconfig.ProgramTestSupport.fx;
import static com.example.usbconfig.ProgramTestSupport.outputDir;
import static com.example.usbconfig.ProgramTestSupport.readings;
import static com.example.usbconfig.ProgramTestSupport.setField;
import static com.example.usbconfig.ProgramTestSupport.text;
import static com.example.usbconfig.ProgramTestSupport.waitForRead;
import static com.example.usbconfig.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.standin.StandInLogger;
import com.example.usbconfig.util.DateTimePicker;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.sql.DeviceDataRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javax.imageio.ImageIO;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.Layer;
import org.jfree.data.xy.XYSeries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of a live overview page after a logger is read: browse the readings on the Graph and List
 * tabs, export the chart as PNG and the report as PDF, CSV or TXT through the export popup. Each
 * family's subclass names its logger and its graph controller.
 */
abstract class LiveReadingsTestBase {

    /**
     * The protocol kind of the logger every test of the subclass plugs in.
     */
    abstract ProtocolType kind();

    /**
     * A file name under stubs; readings and attach both resolve it there.
     */
    abstract String csv();

    /**
     * The graph controller of the kind's page family, whose private fields the tests read.
     */
    abstract Object graph();

    /**
     * Starts the shared program once; a subclass in the same run finds it running.
     */
    @BeforeAll
    static void start() {
        ProgramTestSupport.start();
    }

    /**
     * One long test because the list, mark-filter and query checks rely on the same long read that
     * the chart checks set up.
     */
    @Test
    void browseTheReadings() throws Exception {
        // the wheel zooms only while more than 50 readings are in view: the example readings three times over
        Path dir = outputDir(getClass().getSimpleName());
        // The first copy keeps the file as it is, header lines and ",M" marks included, so every
        // mark comes from it.
        List<String> lines = new ArrayList<>(Files.readAllLines(Path.of("stubs", csv())));
        // Two more copies of the data lines follow with ",M" removed, so a 30-reading file becomes
        // 90 readings while the mark count stays that of the original.
        for (int copy = 0; copy < 2; copy++) {
            Files.readAllLines(Path.of("stubs", csv())).stream().filter(l -> !l.startsWith("#"))
                    .map(l -> l.replace(",M", "")).forEach(lines::add);
        }
        Files.write(dir.resolve("long.csv"), lines);
        // readings and attach prefix "stubs/", so "../" climbs out of it: the path becomes
        // stubs/../target/test-output/<class>/long.csv.
        String csv = "../" + dir.resolve("long.csv");
        List<double[]> rows = readings(csv);
        attach(kind(), csv);
        Object g = graph();
        TabPane tabs = showGraphTab();
        ChartCanvas canvas = field(g, "canvas");
        // Waits until the canvas is laid out wider than 100 pixels and has rendering info, so the
        // mouse and wheel events below land on a drawn chart.
        waitUntil(() -> fx(() -> canvas.getWidth() > 100 && canvas.getRenderingInfo() != null), 20, "the chart drawn");
        XYSeries temps = field(g, "tempSeries");
        assertEquals(rows.size(), fx(temps::getItemCount));
        long marked = lines.stream().filter(l -> l.trim().endsWith(",M")).count();
        // Each marked reading draws one domain marker in the plot's foreground layer.
        assertEquals((int) marked, fx(() -> ((XYPlot) field(g, "plot")).getDomainMarkers(Layer.FOREGROUND).size()), "mark lines");

        // crosshair label
        ChartViewer viewer = field(g, "viewer");
        // A mouse move at the viewer's centre is enough to show the crosshair label, whose text
        // carries the localized time caption.
        fx(() -> viewer.fireEvent(mouse(MouseEvent.MOUSE_MOVED, viewer, viewer.getWidth() / 2, viewer.getHeight() / 2)));
        Label hover = field(g, "hoverLabel");
        assertTrue(fx(hover::isVisible), "crosshair label shows");
        assertTrue(fx(hover::getText).contains(LanguageUtils.getResourceBundle().getString("chart.label.time")), fx(hover::getText));

        // wheel zoom, drag, reset
        ValueAxis axis = fx(() -> ((XYPlot) field(g, "plot")).getDomainAxis());
        double fullLower = fx(axis::getLowerBound), fullUpper = fx(axis::getUpperBound);
        // A wheel step of 40 at the canvas centre must shrink the visible time range.
        fx(() -> canvas.fireEvent(scroll(canvas, 40)));
        double zoomedRange = fx(() -> axis.getRange().getLength());
        assertTrue(zoomedRange < fullUpper - fullLower, "zoomed in");
        double w = fx(canvas::getWidth);
        // The drag runs from half to a quarter of the width, pulling the chart left, so later
        // readings come into view and the lower bound rises.
        fx(() -> canvas.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, canvas, w / 2, 100)));
        fx(() -> canvas.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, canvas, w / 4, 100)));
        fx(() -> canvas.fireEvent(mouse(MouseEvent.MOUSE_RELEASED, canvas, w / 4, 100)));
        assertTrue(fx(axis::getLowerBound) > fullLower, "dragged to later readings");
        // Dragging pans without zooming: the range length stays within 1 of the zoomed length.
        assertEquals(zoomedRange, fx(() -> axis.getRange().getLength()), 1, "drag keeps the zoom");
        fx(((Button) field(g, "resetButtonGraph"))::fire);
        ValueAxis reset = fx(() -> ((XYPlot) field(g, "plot")).getDomainAxis());
        // Reset must show at least the full range again, allowing 1 unit of slack at each end.
        assertTrue(fx(reset::getLowerBound) <= fullLower + 1 && fx(reset::getUpperBound) >= fullUpper - 1, "reset shows all");

        // date-range query on the graph: readings 10..19, then reset
        DateTimePicker start = field(g, "startDatePicker"), end = field(g, "endDatePicker");
        LocalDateTime first = fx(start::getDateTimeValue);
        // The range runs from minute 100 to minute 190 after the first reading; with readings ten
        // minutes apart that is readings 10 to 19, ten points.
        LocalDateTime from = first.plusMinutes(100), to = first.plusMinutes(190);
        fx(() -> {
            start.setDateTimeValue(from);
            end.setDateTimeValue(to);
        });
        fx(((Button) field(g, "inquireButton1"))::fire);
        // USB_V1 queries on a background thread
        waitUntil(() -> fx(temps::getItemCount) == 10, 10, "the graph query");
        fx(((Button) field(g, "resetButtonGraph"))::fire);
        waitUntil(() -> fx(temps::getItemCount) == rows.size(), 10, "the graph reset");

        // List tab: query, pages, mark filter, reset
        fx(() -> tabs.getSelectionModel().select(1));
        // The List tab has its own date pickers and buttons, separate from the Graph tab's.
        DateTimePicker listStart = field(g, "startDateListPicker"), listEnd = field(g, "endDateListPicker");
        TableView<DataPointDTO> table = field(g, "dataPointTable");
        fx(() -> {
            listStart.setDateTimeValue(from);
            listEnd.setDateTimeValue(to);
        });
        fx(((Button) field(g, "inquireButton2"))::fire);
        // The list query runs to completion within the fire, so the count is read directly.
        assertEquals(10, fx(() -> table.getItems().size()), "list query");
        // The first listed row must be the stored reading at index 10, the same start the graph
        // query used.
        assertEquals(DeviceDataRepository.getFullDataPointInfo(DeviceDataRepository.getCurrentHistoryId()).get(10).getDataNum(),
                fx(() -> table.getItems().get(0).getDataNum()));
        fx(((Button) field(g, "resetButtonList"))::fire);
        // After reset the pagination helper holds every reading while the table shows only the
        // first 30.
        assertEquals(rows.size(), ((List<?>) field(field(g, "paginationHelper"), "allData")).size(), "list reset");
        assertEquals(30, fx(() -> table.getItems().size()), "first page");
        Pagination pages = field(field(g, "paginationHelper"), "pagination");
        fx(() -> pages.setCurrentPageIndex(1));
        // Page index 1 starts at data number 31, following a first page of numbers 1 to 30.
        assertEquals(31, fx(() -> table.getItems().get(0).getDataNum()), "second page");
        fx(() -> pages.setCurrentPageIndex(0));
        CheckBox marks = field(g, "markFilter");
        fx(() -> marks.setSelected(true));
        // With the filter on, every listed row is marked and their number equals the marks of the
        // file's first copy.
        assertEquals(marked, fx(() -> table.getItems().stream().filter(DataPointDTO::isMark).count()));
        assertEquals(marked, fx(() -> (long) table.getItems().size()), "mark filter");
        fx(() -> marks.setSelected(false));
        // Clearing the filter restores the unfiltered first page of 30 rows.
        assertEquals(30, fx(() -> table.getItems().size()));
    }

    /** A humidity-only logger, then a temperature-only one: the list shows the column of each one's sensor. */
    @Test
    void oneSensorLoggersShowTheirOwnColumn() throws Exception {
        // device property of humidity only, then of temperature only
        int[] properties = kind() == ProtocolType.USB_V1 ? new int[]{1, 0} : new int[]{2, 1};
        TableColumn<?, ?> temperature = field(graph(), "temperature");
        TableColumn<?, ?> humidity = field(graph(), "humidity");
        for (int property : properties) {
            // Each logger gets 10 + property readings, e.g. 12 and 11 for USB_V2, so the two reads
            // have different reading counts and are not taken for one record.
            StandInLogger logger = new StandInLogger(kind(), ProgramTestSupport.firstReadings(csv(), 10 + property));
            // The device property is set on the logger before it is plugged in, since the read
            // chain picks it up on attach.
            setField(logger, "deviceProperty", property);
            Launcher.deviceAttached(logger);
            waitForRead();
            // Only the second pass is temperature only; the first must show humidity and hide
            // temperature.
            boolean temperatureOnly = property == properties[1];
            assertEquals(List.of(temperatureOnly, !temperatureOnly),
                    fx(() -> List.of(temperature.isVisible(), humidity.isVisible())), "columns of property " + property);
        }
    }

    /**
     * The PNG is deleted first so that only a file written by this export passes the check.
     */
    @Test
    void exportTheChartAsPng() throws Exception {
        attach(kind(), csv());
        Path png = outputDir(getClass().getSimpleName()).resolve("chart.png");
        Files.deleteIfExists(png);
        showGraphTab();
        Node icon = field(graph(), "exportPicture");
        // The export icon sits inside a button; its parents are walked up to the first ButtonBase,
        // which is what takes fire.
        ButtonBase button = (ButtonBase) fx(() -> {
            Node n = icon;
            while (!(n instanceof ButtonBase)) {
                n = n.getParent();
            }
            return n;
        });
        // Armed before the click because the answerer ignores windows already visible when it
        // starts.
        var answered = answerFileDialog(png);
        fx(button::fire);
        answered.get(60, TimeUnit.SECONDS);
        // Reading the file back as an image proves it is a decodable picture, not just a non-empty
        // file.
        assertTrue(ImageIO.read(png.toFile()).getWidth() > 100, "chart image written");
    }

    @Test
    void exportTheReportAsPdf() throws Exception {
        List<double[]> rows = readings(csv());
        attach(kind(), csv());
        String serial = DeviceDataRepository.getHistoryInfo(DeviceDataRepository.getCurrentHistoryId()).getDeviceSn();
        // Each pair is the radio button that picks the report language and the language tag of the
        // bundle used to check its text.
        for (String[] language : new String[][]{{"repoLangEnglish", "en"}, {"repoLangChinese", "zh-CN"}, {"repoLangRussian", "ru"}}) {
            Path pdf = export("pdfRadioButton", language[0], null, null, "report-" + language[1] + ".pdf");
            ResourceBundle bundle = ResourceBundle.getBundle("messages", Locale.forLanguageTag(language[1]));
            try (PDDocument doc = PDDocument.load(pdf.toFile(), "")) {
                String text = new PDFTextStripper().getText(doc);
                // The serial follows its localized label after one space, as extracted from the
                // PDF text.
                assertTrue(text.contains(bundle.getString("pdf.serialNumber") + " " + serial), language[1] + " serial");
                assertTrue(text.contains(bundle.getString("pdf.dataPoints") + " " + rows.size()), language[1] + " readings' count");
                // The report must be encrypted and its access permission must deny modification.
                assertTrue(doc.isEncrypted() && !doc.getCurrentAccessPermission().canModify(), "owner-password protected");
            }
        }
    }

    @Test
    void exportTheReadingsOfARangeAsCsvAndTxt() throws Exception {
        List<double[]> rows = readings(csv());
        attach(kind(), csv());
        Object g = graph();
        LocalDateTime first = fx(((DateTimePicker) field(g, "startDatePicker"))::getDateTimeValue);
        // Readings 10 to 19 of the file; subList's end index 20 is exclusive.
        List<Double> expected = rows.subList(10, 20).stream().map(r -> r[0]).toList();
        // The model shown on the overview page must also appear in both exported files.
        String model = text(kind() == ProtocolType.USB_V2 ? FxmlContext.getMainContentController()
                : FxmlContext.getOldMainContentController(), "deviceType");
        for (String format : new String[]{"csvRadioButton", "txtRadioButton"}) {
            // The file extension is taken from the radio id's first three letters, giving
            // range.csv and range.txt.
            Path file = export(format, "repoLangEnglish", first.plusMinutes(100), first.plusMinutes(190), "range." + format.substring(0, 3));
            assertEquals(expected, temperatures(Files.readAllLines(file)), format);
            assertTrue(Files.readString(file).contains(model), format + " names the logger's model");
        }
    }

    /** Opens the export popup from the Graph tab, picks format, language and range, confirms and saves to a file. */
    Path export(String format, String language, LocalDateTime from, LocalDateTime to, String name) throws Exception {
        // The target is deleted first so that the size check at the end sees only this export's
        // file.
        Path file = outputDir(getClass().getSimpleName()).resolve(name);
        Files.deleteIfExists(file);
        showGraphTab();
        fx(((Button) field(graph(), "reportButton1"))::fire);
        // The export popup is taken as the last child of the window root, the one most recently
        // added.
        Parent popup = fx(() -> (Parent) FxmlContext.getWindowsRoot().getChildren().get(FxmlContext.getWindowsRoot().getChildren().size() - 1));
        // Format and language radio buttons are found by id inside the popup and fired as a click
        // would.
        fx(((ButtonBase) popup.lookup("#" + format))::fire);
        fx(((ButtonBase) popup.lookup("#" + language))::fire);
        // Without a range the popup's own date pickers are left as they are.
        if (from != null) {
            fx(() -> {
                ((DateTimePicker) popup.lookup("#startDatePickerPopup")).setDateTimeValue(from);
                ((DateTimePicker) popup.lookup("#endDatePickerPopup")).setDateTimeValue(to);
            });
        }
        // Armed before confirming, since confirming is what opens the native save dialog.
        var answered = answerFileDialog(file);
        fx(((Button) popup.lookup("#confirmButton"))::fire);
        answered.get(60, TimeUnit.SECONDS);
        // A confirmed export removes the popup from the scene.
        assertTrue(fx(() -> popup.getScene() == null), "popup closed");
        assertTrue(Files.size(file) > 0, name + " written");
        return file;
    }

    /**
     * Selects the first tab, the Graph tab, and returns the pane so callers can switch to the List
     * tab later.
     */
    private TabPane showGraphTab() {
        TabPane tabs = field(graph(), "tabPane");
        fx(() -> tabs.getSelectionModel().select(0));
        return tabs;
    }

    /** The temperature of each reading row (a time hh:mm:ss followed by a number) of a CSV or TXT report. */
    private static List<Double> temperatures(List<String> lines) {
        // Lines without a time followed by a number, such as headers, add nothing.
        List<Double> values = new ArrayList<>();
        for (String line : lines) {
            // Splits on commas or whitespace so both report formats give the same tokens:
            // "12:30:00,23.5,60" gives 12:30:00, 23.5 and 60.
            String[] t = line.trim().split("[,\\s]+");
            for (int i = 0; i + 1 < t.length; i++) {
                // The first number after the first time token is taken, 23.5 in that example;
                // break keeps one value per line even if later columns match.
                if (t[i].matches("\\d\\d:\\d\\d:\\d\\d") && t[i + 1].matches("-?\\d+(\\.\\d+)?")) {
                    values.add(Double.parseDouble(t[i + 1]));
                    break;
                }
            }
        }
        return values;
    }

    /**
     * Converts node-local coordinates to the scene and uses them as screen coordinates too.
     */
    private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, Node node, double x, double y) {
        Point2D p = node.localToScene(x, y);
        // The primary button counts as held for every type but MOUSE_MOVED, so press, drag and
        // release form a drag the chart accepts.
        return new MouseEvent(type, p.getX(), p.getY(), p.getX(), p.getY(), MouseButton.PRIMARY, 1,
                false, false, false, false, type != MouseEvent.MOUSE_MOVED, false, false, true, false, true, null);
    }

    /**
     * Aims at the centre of the node's local bounds, the same point as the test's chart centre.
     */
    private static ScrollEvent scroll(Node node, double deltaY) {
        Point2D p = node.localToScene(node.getBoundsInLocal().getWidth() / 2, node.getBoundsInLocal().getHeight() / 2);
        // The same deltaY is given as delta and total delta, with no text units, so the handler
        // sees one plain wheel step.
        return new ScrollEvent(ScrollEvent.SCROLL, p.getX(), p.getY(), p.getX(), p.getY(), false, false, false, false,
                false, false, 0, deltaY, 0, deltaY, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null);
    }
}
