package com.example.usbconfig;

import static org.junit.jupiter.api.Assertions.fail;

import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.context.StageContext;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.standin.StandInLogger;
import com.example.usbconfig.util.LanguageUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The program as a user runs it, shared by every test in the run: started once the way {@code main}
 * starts it (under Xvfb), with stand-in loggers plugged in through {@link Launcher#deviceAttached}.
 */
public final class ProgramTestSupport {

    private static boolean started;

    private ProgramTestSupport() {
    }

    /** Starts the program once per test run and waits until its window shows. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        Thread program = new Thread(() -> Launcher.main(new String[0]), "program");
        program.setDaemon(true);
        program.start();
        waitUntil(() -> StageContext.getPrimaryStage() != null && fx(() -> StageContext.getPrimaryStage().isShowing()),
                60, "the main window to show");
        started = true;
    }

    /** Runs on the FX thread and waits for the result; exceptions are rethrown here. */
    public static <T> T fx(Callable<T> action) {
        FutureTask<T> task = new FutureTask<>(action);
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
        try {
            return task.get(60, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void fx(FxAction action) {
        fx(() -> {
            action.run();
            return null;
        });
    }

    /** An FX-thread action that may throw (handlers declare IOException and the like). */
    @FunctionalInterface
    public interface FxAction {
        void run() throws Exception;
    }

    public static void waitUntil(BooleanSupplier condition, int seconds, String what) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Plugs in a stand-in logger of the kind with readings from {@code stubs/<csv>} and waits until
     * the program has read it, downloaded its readings and stored them.
     */
    public static StandInLogger attach(ProtocolType kind, String csv) throws IOException {
        StandInLogger logger = new StandInLogger(kind, Path.of("stubs", csv));
        Launcher.deviceAttached(logger);
        waitForRead();
        return logger;
    }

    /** Waits until the read chain's loading dialog has come and gone. */
    public static void waitForRead() {
        // the pages and the loading dialog are queued on the FX thread before deviceAttached returns
        fx(() -> null);
        String title = LanguageUtils.getResourceBundle().getString("progressBar.showAlert.title");
        waitUntil(() -> fx(() -> Window.getWindows().stream()
                        .noneMatch(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()))),
                60, "the readings to be downloaded");
        fx(() -> null);
    }

    /**
     * Answers the next dialog (Alert) that shows by pressing the button the chooser picks; the future
     * gives the dialog's content text. Call it before the action that opens the dialog.
     */
    public static CompletableFuture<String> answerNextDialog(Predicate<ButtonType> chooser) {
        Set<Window> before = new HashSet<>(fx(() -> new ArrayList<>(Window.getWindows())));
        CompletableFuture<String> answered = new CompletableFuture<>();
        Thread answerer = new Thread(() -> {
            long end = System.currentTimeMillis() + 60_000;
            while (System.currentTimeMillis() < end && !answered.isDone()) {
                String text = fx(() -> {
                    for (Window window : Window.getWindows()) {
                        if (before.contains(window) || !window.isShowing() || window.getScene() == null
                                || !(window.getScene().getRoot() instanceof DialogPane pane)) {
                            continue;
                        }
                        for (ButtonType type : pane.getButtonTypes()) {
                            Node button = pane.lookupButton(type);
                            if (chooser.test(type) && button instanceof Button) {
                                String content = pane.getContentText();
                                ((Button) button).fire();
                                return content == null ? "" : content;
                            }
                        }
                    }
                    return null;
                });
                if (text != null) {
                    answered.complete(text);
                    return;
                }
                sleep(100);
            }
            answered.completeExceptionally(new AssertionError("no dialog showed"));
        }, "dialog-answerer");
        answerer.setDaemon(true);
        answerer.start();
        return answered;
    }

    /** Presses the dialog's OK/Yes-type button. */
    public static CompletableFuture<String> confirmNextDialog() {
        return answerNextDialog(type -> type.getButtonData().isDefaultButton() || type == ButtonType.OK);
    }

    /**
     * Answers the next native (GTK) file dialog: focuses it with xdotool, types the path and presses
     * Return. Call it before the action that opens the dialog.
     */
    public static CompletableFuture<Void> answerFileDialog(Path path) {
        Set<String> before = new HashSet<>(visibleWindows());
        return CompletableFuture.runAsync(() -> {
            String dialog = null;
            long end = System.currentTimeMillis() + 60_000;
            while (dialog == null && System.currentTimeMillis() < end) {
                sleep(200);
                for (String id : visibleWindows()) {
                    if (!before.contains(id)) {
                        dialog = id;
                    }
                }
            }
            if (dialog == null) {
                throw new AssertionError("no file dialog showed");
            }
            sleep(700);
            xdotool("windowfocus", "--sync", dialog);
            xdotool("key", "--window", dialog, "ctrl+a");
            xdotool("type", "--window", dialog, "--delay", "20", path.toAbsolutePath().toString());
            sleep(300);
            xdotool("key", "--window", dialog, "Return");
        });
    }

    private static List<String> visibleWindows() {
        return xdotool("search", "--onlyvisible", "--name", ".");
    }

    private static List<String> xdotool(String... args) {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            List<String> lines = new String(process.getInputStream().readAllBytes()).lines()
                    .filter(l -> !l.isBlank()).toList();
            process.waitFor(20, TimeUnit.SECONDS);
            return lines;
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The readings of a stand-in CSV in {@code stubs/}: {temperature, humidity or pressure} per line. */
    public static List<double[]> readings(String csv) throws IOException {
        List<double[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of("stubs", csv))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split(",");
            rows.add(new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())});
        }
        return rows;
    }

    /**
     * The first {@code count} readings of {@code stubs/<csv>} in a file of their own: a reading count
     * of its own, so that the program's fingerprint does not take the record for another read of the file.
     */
    public static Path firstReadings(String csv, int count) throws IOException {
        Path file = outputDir("readings").resolve(count + "-" + csv);
        Files.write(file, Files.readAllLines(Path.of("stubs", csv)).stream().filter(l -> !l.startsWith("#")).limit(count).toList());
        return file;
    }

    /** A private field of a controller (an injected node, say), read on the FX thread. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        return fx(() -> {
            Class<?> type = owner.getClass();
            while (type != null) {
                try {
                    java.lang.reflect.Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return (T) field.get(owner);
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                }
            }
            throw new IllegalArgumentException(name);
        });
    }

    /** Sets a private field (a stand-in logger's state before it is plugged in, say). */
    public static void setField(Object owner, String name, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** The text of a Label or text control injected into a controller. */
    public static String text(Object owner, String name) {
        Object node = field(owner, name);
        return fx(() -> node instanceof javafx.scene.control.Labeled labeled ? labeled.getText()
                : ((javafx.scene.control.TextInputControl) node).getText());
    }

    /** A user's mouse click on a node (for handlers bound with onMouseClicked). */
    public static void click(Node node) {
        fx(() -> node.fireEvent(new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED,
                0, 0, 0, 0, javafx.scene.input.MouseButton.PRIMARY, 1, false, false, false, false,
                true, false, false, true, false, true, null)));
    }

    /** A fresh folder under target/ for files a test writes. */
    public static Path outputDir(String name) throws IOException {
        Path dir = Path.of("target", "test-output", name);
        Files.createDirectories(dir);
        return dir;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The user's click on the History tab of the header; waits until the list is in the window. */
    public static void showHistoryTab() throws Exception {
        var handler = FxmlContext.getHeaderController().getClass().getDeclaredMethod("handleHistoryClick");
        handler.setAccessible(true);
        fx(() -> handler.invoke(FxmlContext.getHeaderController()));
        waitUntil(() -> fx(() -> FxmlContext.getWindowsView().getCenter() == FxmlContext.getHistoryView()), 10, "the history list");
        fx(() -> null);
    }

    /** A link of the history list's operation column ("view-label", "delete-label") in the row of a record. */
    public static Node historyRowLabel(int historyId, String styleClass) {
        Node table = field(FxmlContext.getHistoryController(), "tableView");
        Node[] label = new Node[1];
        waitUntil(() -> (label[0] = fx(() -> {
            table.applyCss();
            ((javafx.scene.Parent) table).layout();
            return table.lookupAll("." + styleClass).stream()
                    .filter(n -> n.getParent() != null && n.getParent().getParent() instanceof javafx.scene.control.TableCell<?, ?> cell
                            && cell.getTableRow() != null && cell.getTableRow().getItem() instanceof com.example.usbconfig.dto.HistoryInfoDTO h
                            && h.getId() == historyId)
                    .findFirst().orElse(null);
        })) != null, 10, "the row of record " + historyId);
        return label[0];
    }

    /** Opens a stored record from the History tab with its row's "view" label (the page loads in the background). */
    public static void openHistoryRecord(int historyId) throws Exception {
        showHistoryTab();
        click(historyRowLabel(historyId, "view-label"));
    }
}
