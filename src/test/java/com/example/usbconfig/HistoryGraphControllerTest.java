/*
 * Drives the history graph page end to end against the running program. It attaches a USB_V2
 * device with usb-v2.csv, loads the newest stored record's points from the repository, and hands
 * them to the graph controller and to the side panel on the FX thread. It then checks that the
 * window shows the graph view, and that the chart's first series and the table's first page match
 * the stored temperatures. Finally it checks that the CSV export writes one row per reading, with
 * temperature and humidity.
 */
package com.example.usbconfig;

import static com.example.usbconfig.ProgramTestSupport.answerFileDialog;
import static com.example.usbconfig.ProgramTestSupport.attach;
import static com.example.usbconfig.ProgramTestSupport.field;
import static com.example.usbconfig.ProgramTestSupport.fx;
import static com.example.usbconfig.ProgramTestSupport.outputDir;
import static com.example.usbconfig.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.controller.HistoryGraphController;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.util.sql.DeviceDataRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.TableView;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The USB_V2 history graph page on a stored record, and its CSV export. */
class HistoryGraphControllerTest {

    /**
     * Starts the program once for the class, so each test here works against the same running
     * window.
     */
    @BeforeAll
    static void start() {
        ProgramTestSupport.start();
    }

    @Test
    void showsAStoredRecordAndExportsItAsCsv() throws Exception {
        attach(ProtocolType.USB_V2, "usb-v2.csv");
        int id = DeviceDataRepository.getCurrentHistoryId();
        List<DataPointDTO> points = DeviceDataRepository.getFullDataPointInfo(id);
        HistoryGraphController graph = FxmlContext.getHistoryGraphController();
        fx(() -> graph.setHistoryId(id, points));
        // as the History tab does: the page's side panel gets the record too
        fx(() -> FxmlContext.getHistorySideContentController().setHistoryId(id));
        // The redraw runs after both setters, so it sees the record id and its points.
        fx(HistoryGraphController::updateHistoryData);
        // A no-op round trip on the FX thread, so anything the previous calls queued there has run
        // before the checks below read the page.
        fx(() -> null);

        assertSame(FxmlContext.getHistoryMainContentView(), fx(FxmlContext.getWindowsView()::getCenter));
        assertSame(FxmlContext.getHistoryGraphView(), fx(FxmlContext.getHistoryMainContentView()::getCenter));
        XYDataset temperatures = fx(() -> graph.getChart().getXYPlot().getDataset(0));
        List<Double> expected = points.stream().map(p -> p.getTemperature().doubleValue()).toList();
        assertEquals(expected, fx(() -> java.util.stream.IntStream.range(0, temperatures.getItemCount(0))
                .mapToObj(i -> temperatures.getYValue(0, i)).toList()), "chart series");
        TableView<DataPointDTO> table = field(graph, "dataPointTableHistory");
        // Only the first 30 points are in the table, one 30-row page; this needs the record to
        // hold at least 30 readings, or subList throws.
        assertEquals(expected.subList(0, 30), fx(() -> table.getItems().stream().map(p -> p.getTemperature().doubleValue()).toList()));

        Path file = outputDir("history-graph").resolve("record.csv");
        Files.deleteIfExists(file);
        // The file dialog answer is armed before the export starts, so the export's save dialog
        // gets this path; the returned future is awaited for up to 60 seconds below.
        var saved = answerFileDialog(file);
        fx(() -> graph.exportCSVHistory(points));
        saved.get(60, TimeUnit.SECONDS);
        // Only lines whose second field looks like HH:mm:ss count as readings, which drops header
        // and summary lines; fields 2 and 4 are taken as temperature and humidity.
        List<String> rows = Files.readAllLines(file).stream().map(l -> l.split(","))
                .filter(f -> f.length > 4 && f[1].matches("\\d\\d:\\d\\d:\\d\\d")).map(f -> f[2] + "," + f[4]).toList();
        // This compares against the toString of the stored values, so the CSV must keep the same
        // scale: a stored 4.50 must appear as 4.50, not 4.5.
        assertEquals(points.stream().map(p -> p.getTemperature() + "," + p.getHumidity()).toList(), rows, "one row per reading");
    }
}
