/*
 * Drives the PRE_V1 pressure graph controller on the running program. Each test attaches a logger
 * from a CSV, reaches private controls through field, fires buttons and mouse or wheel events, and
 * checks the chart series, the data table, or files written through the save dialog. Ranges are
 * picked by index: reading i is taken to lie i × STEP_MINUTES after the first picker time. The
 * export helper walks the report popup from its button to the saved file. Tests that change
 * SettingsManager units restore them in finally so later tests see the previous settings.
 */
package com.example.usbconfig;

import static com.example.usbconfig.ProgramTestSupport.answerFileDialog;
import static com.example.usbconfig.ProgramTestSupport.attach;
import static com.example.usbconfig.ProgramTestSupport.field;
import static com.example.usbconfig.ProgramTestSupport.fx;
import static com.example.usbconfig.ProgramTestSupport.outputDir;
import static com.example.usbconfig.ProgramTestSupport.readings;
import static com.example.usbconfig.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.controller.Pressure.PressureGraphController;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.util.DateTimePicker;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.util.TablePaginationHelper;
import com.example.usbconfig.util.sql.DeviceDataRepository;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javax.imageio.ImageIO;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The PRE_V1 overview page's jobs on a read logger: graph, list, PNG, and PDF/CSV/TXT reports. */
class PressureLiveReadingsTest {

    /**
     * Default readings file. The list test's page-2 count, the 29-point PDF count and the 41.6 psi
     * maximum all depend on its contents.
     */
    private static final String CSV = "pre-v1.csv";
    /**
     * Minutes between consecutive readings. For example, reading 10 is 50 minutes after the first.
     */
    private static final int STEP_MINUTES = 5;

    /**
     * Set once in start and shared by every test. Each test attaches its own logger data before
     * using it.
     */
    private static PressureGraphController graph;

    @BeforeAll
    static void start() {
        ProgramTestSupport.start();
        graph = FxmlContext.getPressureGraphController();
    }

    @Test
    void graphShowsCrosshairZoomsDragsQueriesResetsAndMarks() throws Exception {
        // more than 50 readings, so the wheel can zoom in; marks at readings 30 and 90
        Path dir = outputDir("pressure-live");
        List<String> lines = new ArrayList<>();
        // Builds 120 rows of two values with smooth sine and cosine shapes. Locale.ROOT keeps the
        // decimal point a dot, so row 0 is 20.0,290.0. Rows 30 and 90 get a third column M, which
        // the graph must show as two domain markers.
        for (int i = 0; i < 120; i++) {
            lines.add(String.format(Locale.ROOT, "%.1f,%.1f%s", 20 + 10 * Math.sin(i / 10.0),
                    250 + 40 * Math.cos(i / 15.0), i == 30 || i == 90 ? ",M" : ""));
        }
        Files.write(dir.resolve("pre-v1-long.csv"), lines);
        String csv = "../" + dir.resolve("pre-v1-long.csv");
        List<double[]> rows = readings(csv);
        attach(ProtocolType.PRE_V1, csv);

        XYPlot plot = fx(() -> graph.getChart().getXYPlot());
        XYSeries temps = fx(() -> ((XYSeriesCollection) plot.getDataset(0)).getSeries(0));
        // One series item per row, and one foreground domain marker per M row.
        assertEquals(120, fx(temps::getItemCount));
        assertEquals(2, fx(() -> plot.getDomainMarkers(Layer.FOREGROUND).size()), "mark lines");

        // crosshair over reading 40
        ChartViewer viewer = field(graph, "viewer");
        ChartCanvas canvas = viewer.getCanvas();
        // An empty call on the FX thread before the rendering info is read. The data area used
        // below comes from the canvas's last paint.
        fx(() -> null);
        // Converts reading 40's x value to canvas pixels using the domain axis and the painted
        // data area, and takes the area's vertical center so the move lands inside the plot over
        // that reading.
        double[] at = fx(() -> {
            Rectangle2D area = canvas.getRenderingInfo().getPlotInfo().getDataArea();
            return new double[]{plot.getDomainAxis().valueToJava2D(temps.getX(40).doubleValue(), area, RectangleEdge.BOTTOM),
                    area.getCenterY()};
        });
        mouse(viewer, MouseEvent.MOUSE_MOVED, at[0], at[1]);
        Label hover = field(graph, "hoverLabel");
        assertTrue(fx(hover::isVisible));
        // The hover text must contain reading 40's temperature, formatted with the current
        // language's chart.label.temperatureC pattern.
        String expected = String.format(LanguageUtils.getResourceBundle().getString("chart.label.temperatureC"), rows.get(40)[0]);
        assertTrue(fx(hover::getText).contains(expected), fx(hover::getText));

        // the wheel zooms in keeping the left edge, a drag to the left shows later readings
        ValueAxis axis = fx(() -> plot.getDomainAxis());
        double lower = fx(axis::getLowerBound);
        double length = fx(() -> axis.getRange().getLength());
        // A wheel event with deltaY 40 at (300, 200). The checks below expect one notch to keep
        // the lower bound and cut the span to 90%, so a span of 100 becomes 90, within 1.
        fx(() -> Event.fireEvent(canvas, new ScrollEvent(ScrollEvent.SCROLL, 300, 200, 300, 200, false, false, false,
                false, false, false, 0, 40, 0, 40, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null)));
        assertEquals(lower, fx(axis::getLowerBound), 1);
        assertEquals(length * 0.9, fx(() -> axis.getRange().getLength()), 1);
        // Pressing at x = 400 and releasing at 300 moves the pointer 100 pixels left, which must
        // shift the visible window toward later readings.
        mouse(canvas, MouseEvent.MOUSE_PRESSED, 400, 200);
        mouse(canvas, MouseEvent.MOUSE_DRAGGED, 300, 200);
        mouse(canvas, MouseEvent.MOUSE_RELEASED, 300, 200);
        assertTrue(fx(axis::getLowerBound) > lower, "dragged to later readings");

        // date range query: readings 10..29
        DateTimePicker from = field(graph, "startDatePicker");
        DateTimePicker to = field(graph, "endDatePicker");
        // After attach, the pickers hold the first and last reading times. These are kept to check
        // the reset.
        LocalDateTime first = fx(from::getDateTimeValue);
        LocalDateTime last = fx(to::getDateTimeValue);
        fx(() -> {
            // Reading 10 is 50 minutes after the first and reading 29 is 145 minutes after, so the
            // inclusive query must return 20 readings.
            from.setDateTimeValue(first.plusMinutes(10 * STEP_MINUTES));
            to.setDateTimeValue(first.plusMinutes(29 * STEP_MINUTES));
        });
        fire(graph, "inquireButton1");
        // The count is polled until the query's result reaches the series. The first item must
        // then be reading 10.
        waitUntil(() -> fx(temps::getItemCount) == 20, 20, "the queried readings on the graph");
        assertEquals(rows.get(10)[0], fx(() -> temps.getY(0).doubleValue()), 1e-9);

        // reset: every reading, the whole time span and the first range in the pickers
        fire(graph, "resetButtonGraph");
        assertEquals(120, fx(temps::getItemCount));
        // After reset, the domain axis spans exactly from the first to the last reading's x value,
        // within 1.
        assertEquals(fx(() -> temps.getX(119).doubleValue() - temps.getX(0).doubleValue()),
                fx(() -> plot.getDomainAxis().getRange().getLength()), 1);
        assertEquals(first, fx(from::getDateTimeValue));
        assertEquals(last, fx(to::getDateTimeValue));
    }

    @Test
    void listPagesQueriesFiltersMarksAndResets() throws Exception {
        List<double[]> rows = readings(CSV);
        attach(ProtocolType.PRE_V1, CSV);
        // The table tab is selected and an empty FX call follows before the table's rows are read.
        TabPane tabs = field(graph, "tabPane");
        Tab tableTab = field(graph, "tableTab");
        fx(() -> tabs.getSelectionModel().select(tableTab));
        fx(() -> null);
        TableView<DataPointDTO> table = field(graph, "dataPointTable");
        // The table shows 30 rows per page.
        assertEquals(30, fx(() -> table.getItems().size()));

        // page 2 through the page field and the jump button
        HBox pager = fx(() -> ((TablePaginationHelper<?>) field(graph, "paginationHelper")).getContainer());
        // The page field is set to 2, then every Button in the pager is fired, and the test
        // expects this to land on page 2. For page 2 to hold rows.size() - 30 rows, the file must
        // hold between 31 and 60 readings.
        fx(() -> {
            for (Node node : pager.getChildren()) {
                if (node instanceof TextField page) {
                    page.setText("2");
                }
            }
            for (Node node : pager.getChildren()) {
                if (node instanceof Button jump) {
                    jump.fire();
                }
            }
        });
        assertEquals(rows.size() - 30, fx(() -> table.getItems().size()), "second page");

        // query readings 5..14
        DateTimePicker from = field(graph, "startDateListPicker");
        DateTimePicker to = field(graph, "endDateListPicker");
        LocalDateTime first = fx(from::getDateTimeValue);
        fx(() -> {
            // Readings 5 through 14, at 25 and 70 minutes, give 10 rows. They are compared in
            // order with the CSV's first column and with its second column, which is read through
            // getHumidity.
            from.setDateTimeValue(first.plusMinutes(5 * STEP_MINUTES));
            to.setDateTimeValue(first.plusMinutes(14 * STEP_MINUTES));
        });
        fire(graph, "inquireButton2");
        List<DataPointDTO> shown = fx(() -> new ArrayList<>(table.getItems()));
        assertEquals(10, shown.size());
        for (int i = 0; i < 10; i++) {
            assertEquals(rows.get(5 + i)[0], shown.get(i).getTemperature().doubleValue(), 1e-9);
            assertEquals(rows.get(5 + i)[1], shown.get(i).getHumidity().doubleValue(), 1e-9);
        }

        // reset, then only the marked reading (the 26th)
        fire(graph, "resetButtonList");
        // Reset brings back the full first page of 30 rows.
        assertEquals(30, fx(() -> table.getItems().size()));
        CheckBox marks = field(graph, "markFilter");
        fx(() -> marks.setSelected(true));
        // With the mark filter on, one row remains and it equals reading index 25, so the file
        // marks exactly that row.
        assertEquals(1, fx(() -> table.getItems().size()));
        assertEquals(rows.get(25)[0], fx(() -> table.getItems().get(0).getTemperature().doubleValue()), 1e-9);
        fx(() -> marks.setSelected(false));
        // The filter is cleared and the first tab selected again so later tests start from the
        // graph.
        fx(() -> tabs.getSelectionModel().select(0));
    }

    @Test
    void chartExportsAsPng() throws Exception {
        attach(ProtocolType.PRE_V1, CSV);
        Path png = outputDir("pressure-live").resolve("chart.png");
        Files.deleteIfExists(png);
        // The save dialog's answer is set up before the export button opens it. get waits up to 30
        // seconds for the save and throws on timeout.
        var saved = answerFileDialog(png);
        fire(graph, "exportPicture");
        saved.get(30, TimeUnit.SECONDS);
        BufferedImage image = ImageIO.read(png.toFile());
        ChartViewer viewer = field(graph, "viewer");
        // The PNG's pixel width equals the viewer's width cut to an int, so the chart is saved at
        // its on-screen width.
        assertEquals((int) (double) fx(viewer::getWidth), image.getWidth());
    }

    @Test
    void pdfReportHoldsTheSerialAndTheReadingsCount() throws Exception {
        attach(ProtocolType.PRE_V1, CSV);
        // Readings 2 through 30 inclusive make 29 points, the count the report must print.
        Path pdf = export("pdfRadioButton", "repoLangChinese", 2, 30, "report.pdf");
        try (PDDocument document = PDDocument.load(pdf.toFile())) {
            // Loading succeeds with no password, yet the document is encrypted and must deny
            // modification.
            assertTrue(document.isEncrypted(), "owner password");
            assertFalse(document.getCurrentAccessPermission().canModify());
            // The first page must carry at least one XObject, such as an image.
            assertTrue(document.getPage(0).getResources().getXObjectNames().iterator().hasNext(), "logo");
            String text = new PDFTextStripper().getText(document);
            String serial = DeviceDataRepository.getHistoryInfo(DeviceDataRepository.getCurrentHistoryId()).getDeviceSn();
            assertTrue(text.contains(serial), text);
            // The label comes from the Simplified Chinese messages bundle because repoLangChinese
            // was chosen in the popup.
            String count = ResourceBundle.getBundle("messages", Locale.SIMPLIFIED_CHINESE).getString("pdf.dataPoints") + " 29";
            assertTrue(text.contains(count), text);
        }
    }

    @Test
    void csvReportHoldsTheReadingsOfTheRange() throws Exception {
        List<double[]> rows = readings(CSV);
        attach(ProtocolType.PRE_V1, CSV);
        Path csv = export("csvRadioButton", "repoLangEnglish", 3, 12, "report.csv");
        List<String> lines = Files.readAllLines(csv, StandardCharsets.UTF_8);
        // Data rows run from the line after the header containing TemperatureStatus to the end.
        // Readings 3 through 12 give 10 rows, with the first reading value in comma column 2 and
        // the second in column 4.
        List<String> data = lines.subList(indexOf(lines, "TemperatureStatus") + 1, lines.size());
        assertEquals(10, data.size(), String.join("\n", lines));
        for (int i = 0; i < 10; i++) {
            String[] cells = data.get(i).split(",");
            assertEquals(rows.get(3 + i)[0], Double.parseDouble(cells[2]), 1e-9);
            assertEquals(rows.get(3 + i)[1], Double.parseDouble(cells[4]), 1e-9);
        }
    }

    @Test
    void txtReportHoldsTheReadingsOfTheRangeInTheSettingsUnit() throws Exception {
        List<double[]> rows = readings(CSV);
        attach(ProtocolType.PRE_V1, CSV);
        // The pressure unit is switched to psi before the export, and the finally block returns it
        // to automatic.
        fx(() -> SettingsManager.getInstance().setPressureUnit("psi"));
        try {
            Path txt = export("txtRadioButton", "repoLangEnglish", 20, 35, "report.txt");
            List<String> lines = Files.readAllLines(txt);
            assertTrue(lines.get(indexOf(lines, "Highest Pressure")).endsWith("psi"));
            List<String> data = lines.subList(indexOf(lines, "TemperatureStatus") + 1, lines.size());
            assertEquals(16, data.size(), String.join("\n", lines));
            for (int i = 0; i < 16; i++) {
                // TXT columns are aligned with spaces, so each line is trimmed and split on runs
                // of whitespace.
                String[] cells = data.get(i).trim().split("\\s+");
                assertEquals(rows.get(20 + i)[0], Double.parseDouble(cells[2]), 1e-9);
                // The second value is compared after applying the factor 0.145, within 0.1. For
                // example, 250.0 becomes 36.25.
                assertEquals(rows.get(20 + i)[1] * 0.145, Double.parseDouble(cells[4]), 0.1, "psi");
            }
        } finally {
            fx(() -> SettingsManager.getInstance().resetPressureToAuto());
        }
    }

    @Test
    void reportsGiveThePressureStatisticsInTheSettingsUnitUnderEitherTemperatureUnit() throws Exception {
        // readings 3..12: highest pressure 286.9 kPa = 41.6 psi
        attach(ProtocolType.PRE_V1, CSV);
        SettingsManager settings = SettingsManager.getInstance();
        // The temperature mode and unit are saved so the finally block can put back a manual unit
        // or return to automatic.
        boolean tempManual = settings.isTempManual();
        String tempBefore = settings.getEffectiveTempUnit();
        fx(() -> settings.setPressureUnit("psi"));
        try {
            // The pressure maximum must read 41.6psi under both temperature units, since 286.9 ×
            // 0.145 = 41.6005. A temperature unit change must not alter the pressure statistics.
            for (String temperature : List.of("°C", "°F")) {
                fx(() -> settings.setTempUnit(temperature));
                // Separate file names per temperature unit keep the exports from overwriting each
                // other.
                String name = "°F".equals(temperature) ? "stats-f" : "stats-c";
                List<String> csv = Files.readAllLines(export("csvRadioButton", "repoLangEnglish", 3, 12, name + ".csv"), StandardCharsets.UTF_8);
                assertTrue(csv.get(indexOf(csv, "Highest Pressure")).contains("41.6psi"), temperature + " CSV: " + String.join("\n", csv));
                List<String> txt = Files.readAllLines(export("txtRadioButton", "repoLangEnglish", 3, 12, name + ".txt"));
                assertTrue(txt.get(indexOf(txt, "Highest Pressure")).contains("41.6psi"), temperature + " TXT: " + String.join("\n", txt));
                Path pdf = export("pdfRadioButton", "repoLangEnglish", 3, 12, name + ".pdf");
                try (PDDocument document = PDDocument.load(pdf.toFile())) {
                    String text = new PDFTextStripper().getText(document);
                    assertTrue(text.contains("41.6psi"), temperature + " PDF: " + text);
                }
            }
        } finally {
            fx(() -> {
                settings.resetPressureToAuto();
                if (tempManual) {
                    settings.setTempUnit(tempBefore);
                } else {
                    settings.resetToAuto();
                }
            });
        }
    }

    /** Export button → Popup.fxml: format, language, readings from..to → confirm → the save dialog. */
    private static Path export(String format, String language, int from, int to, String name) throws Exception {
        // Deleting the file first means the file read later was written by this export.
        Path file = outputDir("pressure-live").resolve(name);
        Files.deleteIfExists(file);
        fire(graph, "reportButton1");
        DateTimePicker graphStart = field(graph, "startDatePicker");
        // Popup times are derived from the graph's start picker, which holds the first reading's
        // time after attach.
        LocalDateTime first = fx(graphStart::getDateTimeValue);
        // The format and language radio buttons are fired and the popup range is set in one block
        // on the FX thread, before confirming.
        fx(() -> {
            ((ButtonBase) popup(format)).fire();
            ((ButtonBase) popup(language)).fire();
            ((DateTimePicker) popup("startDatePickerPopup")).setDateTimeValue(first.plusMinutes((long) from * STEP_MINUTES));
            ((DateTimePicker) popup("endDatePickerPopup")).setDateTimeValue(first.plusMinutes((long) to * STEP_MINUTES));
        });
        // The dialog answer is set up before confirm, because confirm opens the save dialog.
        var saved = answerFileDialog(file);
        fx(() -> ((ButtonBase) popup("confirmButton")).fire());
        saved.get(30, TimeUnit.SECONDS);
        // After saving, no confirmButton can be found under the windows root, meaning the popup
        // was removed.
        assertTrue(fx(() -> popup("confirmButton") == null), "the popup closes");
        return file;
    }

    private static Node popup(String id) {
        // Popup nodes are found by CSS id from the windows root. The lookup returns null when no
        // node has that id.
        return FxmlContext.getWindowsRoot().lookup("#" + id);
    }

    /**
     * Returns the index of the first line containing part. On failure it throws with every line so
     * the report contents show in the test output.
     */
    private static int indexOf(List<String> lines, String part) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).contains(part)) {
                return i;
            }
        }
        throw new AssertionError(part + " not in " + lines);
    }

    private static void fire(Object controller, String button) {
        ButtonBase node = field(controller, button);
        fx(node::fire);
    }

    /** A mouse event at (x, y) in the node's own coordinates. */
    private static void mouse(Node node, EventType<MouseEvent> type, double x, double y) {
        fx(() -> {
            javafx.geometry.Point2D scene = node.localToScene(x, y);
            // Coordinates are converted with localToScene and screen coordinates are left at 0.
            // The primary button is marked down for every type except MOUSE_MOVED, so presses,
            // drags and releases look like a held left button.
            Event.fireEvent(node, new MouseEvent(type, scene.getX(), scene.getY(), 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, type != MouseEvent.MOUSE_MOVED, false, false, false, false, false, null));
        });
    }
}
