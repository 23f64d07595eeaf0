/*
 * Starts the program once and checks what a running instance holds: the main window's layout, the
 * SQLite tables created at start, and the single-instance lock on Launcher.INSTANCE_PORT. The
 * second test launches a separate JVM on the same classes and expects it to hit the held lock,
 * print a warning and exit on its own, while the first instance keeps its one window.
 */
package com.example.usbconfig;

import static com.example.usbconfig.ProgramTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.context.StageContext;
import com.example.usbconfig.util.SingleInstanceCheckerUtils;
import com.example.usbconfig.util.sql.SQLiteUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.layout.BorderPane;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * Ranks this class first among test classes when JUnit orders classes by this annotation.
 */
@Order(1)
class LauncherTest {

    @Test
    void startShowsHeaderAndGuideCreatesTablesAndHoldsTheInstanceLock() {
        ProgramTestSupport.start();

        BorderPane window = FxmlContext.getWindowsView();
        assertSame(FxmlContext.getHeaderView(), fx(window::getTop));
        assertSame(FxmlContext.getGuideView(), fx(window::getCenter));
        assertSame(FxmlContext.getWindowsRoot(), fx(() -> StageContext.getPrimaryStage().getScene().getRoot()));
        assertTrue(fx(() -> FxmlContext.getSwitchButtonView().getScene() != null), "language/settings buttons in the header");

        // sqlite_master lists every schema object, and type = 'table' keeps only tables.
        // containsAll lets extra tables exist but requires each listed one, and the full list
        // becomes the failure message.
        List<String> tables = SQLiteUtils.executeQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name", rs -> rs.getString("name"));
        assertTrue(tables.containsAll(List.of("history_info", "device_set", "device_info", "alarm_info", "alarm_point",
                "trip_info", "trip_code_info", "data_point", "data_limit_point", "data_compare", "data_compare_detail")), tables.toString());

        // The running instance already holds the lock on this port, so taking it again from inside
        // the same JVM must return false.
        assertFalse(SingleInstanceCheckerUtils.lockInstance(Launcher.INSTANCE_PORT), "a second start must be refused");
        // Exactly one JavaFX window is open, so the refused lock attempt opened nothing.
        assertEquals(1, fx(() -> javafx.stage.Window.getWindows().size()));
    }

    @Test
    void aSecondStartEndsByItselfWithAWarning() throws Exception {
        ProgramTestSupport.start();
        // The child's stdout and stderr are merged into this log so the warning can be checked and
        // shown in failure messages.
        Path log = ProgramTestSupport.outputDir("launcher").resolve("second-start.log");
        // as javafx:run starts it: JavaFX on the module path, the rest on the class path
        List<String> modules = new ArrayList<>(), classes = new ArrayList<>();
        // Entries are sorted by file name. Names shaped like
        // javafx-controls-<version>-<classifier>.jar go to the module path, and every other entry,
        // the program's own classes included, stays on the class path.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            boolean javafx = Path.of(entry).getFileName().toString().matches("javafx-\\w+-[\\d.]+-.+\\.jar");
            (javafx ? modules : classes).add(entry);
        }
        // The child runs the java binary of the same JDK with Launcher as its main class, so it
        // tries the same port lock as the running instance.
        Process second = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--module-path", String.join(File.pathSeparator, modules), "--add-modules", "javafx.controls,javafx.fxml,javafx.swing",
                "-cp", String.join(File.pathSeparator, classes), Launcher.class.getName())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // The test waits up to 15 seconds for the child to exit. destroyForcibly then ends it
        // either way so no process outlives the test, and ended records whether it quit by itself.
        boolean ended = second.waitFor(15, TimeUnit.SECONDS);
        second.destroyForcibly();
        String output = Files.readString(log);
        assertTrue(ended, "the refused start ends by itself: " + output);
        assertTrue(output.contains("Another instance is already running, exiting."), output);
        assertEquals(1, fx(() -> javafx.stage.Window.getWindows().size()), "the first instance keeps its window");
    }
}
