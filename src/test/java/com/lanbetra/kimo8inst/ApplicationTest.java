/*
 * Tests the SWT installer window end to end: the setup starts two virtual serial lines through
 * stubs/line.sh, builds Application by reflection on its own thread and keeps its Display. Each
 * test drives the controls through press() or browse() and waits with waitForEnd() for the window
 * to finish. It then checks the messages, the progress label, port ownership or the slot files
 * that the device program writes into dir. The static fields and the files in dir carry over from
 * test to test, so a test can depend on what an earlier one left behind.
 */
package com.lanbetra.kimo8inst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gnu.io.CommPortIdentifier;

/**
 * Runs the program as main builds it (constructor and process() by reflection, on a thread that
 * owns the Display) against the device stand-in in stubs/ on the virtual serial line /dev/ttyS90,
 * which takes every slot but knjrom, and /dev/ttyS91, where no device answers. Needs root, socat
 * and a display; the tests run in name order, one window for all, as a user would use it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ApplicationTest {
    /**
     * Temporary folder that serves two roles: line.sh writes each finished slot here as a file
     * named after the slot, and file() creates the test inputs here.
     */
    private static Path dir;
    private static Process line;
    private static Process silentLine;
    private static Application application;
    private static Display display;

    @BeforeClass
    public static void startLinesAndWindow() throws Exception {
        dir = Files.createTempDirectory("kimo8inst");
        // The slot list leaves out knjrom, which is why job6SlotRefusedByDevice expects the device
        // to refuse KNJROM.
        line = start("bash", "stubs/line.sh", "ttyS90", dir.toString(), "main", "sub", "knjdrv", "music", "scc1", "scc2");
        silentLine = start("bash", "stubs/line.sh", "ttyS91");
        // The application is built only after both device nodes exist, because job1 expects
        // /dev/ttyS90 in the port list.
        waitFor(() -> Files.exists(Paths.get("/dev/ttyS90")) && Files.exists(Paths.get("/dev/ttyS91")));
        // The future is completed before process() is invoked, so the test thread gets the
        // instance while process() keeps the new thread for its own work.
        CompletableFuture<Application> started = new CompletableFuture<>();
        new Thread(() -> {
            try {
                Constructor<Application> constructor = Application.class.getDeclaredConstructor(String[].class);
                constructor.setAccessible(true);
                // The cast to Object passes the empty array as the single String[] argument
                // instead of spreading it as varargs.
                Application created = constructor.newInstance((Object) new String[0]);
                Method process = Application.class.getDeclaredMethod("process");
                process.setAccessible(true);
                started.complete(created);
                process.invoke(created);
            } catch (Exception e) {
                // Catches failures from the constructor or lookups; once complete() has run, a
                // later exception from process() no longer changes the future.
                started.completeExceptionally(e);
            }
        }).start();
        application = started.get(30, TimeUnit.SECONDS);
        display = application.getDisplay();
    }

    @AfterClass
    public static void closeWindowAndLines() {
        // display stays null when setup failed, so there is no window to close.
        if (display != null) {
            // Index 0 is the main window, the only shell left open after the tests.
            display.syncExec(() -> display.getShells()[0].close());
        }
        for (Process process : new Process[] {line, silentLine}) {
            // Destroying bash alone would leave the processes the script started still running, so
            // its descendants are stopped first.
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
        }
    }

    @Test
    public void job1StartShowsPortsSlotsAndButtons() {
        assertEquals("kimo8inst v1.01", ui(() -> display.getShells()[0].getText()));
        // Indices used throughout: 0 port combo, 1 file field, 2 browse button, 3 slot combo, 4
        // erase check, 5 transfer button.
        Combo portCombo = (Combo) controls().get(0);
        assertTrue(ui(() -> Arrays.asList(portCombo.getItems()).contains("/dev/ttyS90")));
        assertEquals(0, (int) ui(portCombo::getSelectionIndex));
        Combo slotCombo = (Combo) controls().get(3);
        assertArrayEquals(new String[] {"MAIN", "SUB", "KNJDRV", "MUSIC", "SCC1", "SCC2", "KNJROM"},
                ui(slotCombo::getItems));
        assertEquals("MAIN", ui(slotCombo::getText));
        assertFalse(ui(((Button) controls().get(4))::getSelection));
        assertEquals("0%", ui(application.getProgressLabel()::getText));
        assertTrue(ui(controls().get(5)::isEnabled));
        // Cancel is enabled only while a job runs.
        assertFalse(ui(application.getCancelButton()::isEnabled));
    }

    @Test
    public void job2BrowseSeedsDialogAndPutsChosenPathInFileField() throws Exception {
        Path folder = Files.createTempDirectory("kimo8inst");
        String seeded = Files.write(folder.resolve("seeded.bin"), new byte[1]).toString();
        String chosen = Files.write(folder.resolve("chosen.bin"), new byte[1]).toString();
        // Return accepts the file the dialog opened on, so the field keeps the seeded path.
        assertEquals(seeded, browse(seeded, "key", "Return"));
        // Up moves the selection to chosen.bin, the entry the test expects above seeded.bin.
        assertEquals(chosen, browse(seeded, "key", "Up", "Return"));
        // Escape cancels the dialog and the field keeps the typed path.
        assertEquals(seeded, browse(seeded, "key", "Escape"));
    }

    @Test
    public void job3TransferSendsFileOverSegmentBoundaryIntoScc1() throws Exception {
        // 70000 bytes exceed 65536, so the last 4464 bytes need a type 02 record; with segment
        // 0x1000 the device computes base 0x1000 * 16 = 65536.
        Path file = file("data.bin", 70000);
        press("/dev/ttyS90", file.toString(), "SCC1", false);
        // While the transfer runs, cancel is enabled and transfer is disabled.
        waitFor(() -> ui(() -> application.getCancelButton().isEnabled() && !controls().get(5).isEnabled()));
        assertEquals("転送します…。(data.bin -> scc1)\n転送完了しました。\n", waitForEnd("転送完了しました。"));
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(dir.resolve("scc1")));
        assertEquals("100%", ui(() -> application.getProgressLabel().getText()));
    }

    @Test
    public void job3TransferCutsFileAtSlotSize() throws Exception {
        Path file = file("long.bin", 20000);
        press("/dev/ttyS90", file.toString(), "SUB", false);
        waitForEnd("転送完了しました。");
        // Only the first 16384 bytes of the 20000 arrive, which is the size expected for SUB.
        assertArrayEquals(Arrays.copyOf(Files.readAllBytes(file), 16384),
                Files.readAllBytes(dir.resolve("sub")));
    }

    @Test
    public void job4EraseFillsMainWithZeros() throws Exception {
        press("/dev/ttyS90", "", "MAIN", true);
        assertEquals("消去します…。(main)\n消去完了しました。\n", waitForEnd("消去完了しました。"));
        // MAIN is expected as 32768 zero bytes.
        assertArrayEquals(new byte[32768], Files.readAllBytes(dir.resolve("main")));
    }

    @Test
    public void job5CancelStopsEraseOfScc1() throws Exception {
        press("/dev/ttyS90", "", "SCC1", true);
        waitFor(() -> ui(() -> application.getInfoText().getText().contains("消去します…。(scc1)")));
        display.syncExec(() -> application.getCancelButton().notifyListeners(SWT.Selection, new Event()));
        assertEquals("消去します…。(scc1)\nキャンセルされました。\n", waitForEnd("キャンセルされました。"));
        // After cancelling, the serial port must have been released.
        assertFalse(CommPortIdentifier.getPortIdentifier("/dev/ttyS90").isCurrentlyOwned());
    }

    @Test
    public void job6EndRecordRefusedByDeviceFailsTransferAndErase() throws Exception {
        // The stand-in cannot write its file for music when a folder stands there, so it refuses the end-of-file record.
        Files.createDirectory(dir.resolve("music"));
        // The music folder stays in dir from here on, so both the transfer and the erase below
        // fail.
        press("/dev/ttyS90", file("tune.bin", 100).toString(), "MUSIC", false);
        assertEquals("転送します…。(tune.bin -> music)\n転送に失敗しました。\n", waitForEnd("転送に失敗しました。"));
        press("/dev/ttyS90", "", "MUSIC", true);
        assertEquals("消去します…。(music)\n転送に失敗しました。\n", waitForEnd("転送に失敗しました。"));
    }

    @Test
    public void job6SlotRefusedByDevice() throws Exception {
        press("/dev/ttyS90", file("rom.bin", 100).toString(), "KNJROM", false);
        assertEquals("対応していないスロットです。(knjrom)\n", waitForEnd("対応していないスロットです。"));
    }

    @Test
    public void job6NoDeviceAnswerTimesOut() throws Exception {
        // Nothing answers on ttyS91, so the application must give up with its timeout message.
        press("/dev/ttyS91", file("small.bin", 100).toString(), "MAIN", false);
        assertEquals("タイムアウトしました。\n", waitForEnd("タイムアウトしました。"));
    }

    @Test
    public void job6MissingFileShowsItsError() throws Exception {
        String missing = dir.resolve("missing.bin").toString();
        // The expected text comes from opening the same missing path, so it matches whatever
        // wording the JDK uses.
        String message = assertThrows(FileNotFoundException.class, () -> new FileInputStream(missing)).getMessage();
        press("/dev/ttyS90", missing, "MAIN", false);
        assertEquals(message + "\n", waitForEnd(message));
    }

    /** Sets the port, file, slot and erase check as a user would, clears the messages and presses 転送. */
    private static void press(String port, String path, String slot, boolean erase) {
        // Every step runs in one syncExec, so the whole setup is in place before the selection
        // event fires.
        display.syncExec(() -> {
            Combo portCombo = (Combo) controls().get(0);
            // indexOf gives -1 for an unknown entry, and Combo ignores an out-of-range select,
            // keeping the previous selection.
            portCombo.select(portCombo.indexOf(port));
            ((Text) controls().get(1)).setText(path);
            Combo slotCombo = (Combo) controls().get(3);
            slotCombo.select(slotCombo.indexOf(slot));
            ((Button) controls().get(4)).setSelection(erase);
            // Clearing first means waitForEnd returns only this job's messages.
            application.getInfoText().setText("");
            // notifyListeners runs the listeners directly and does not check whether the button is
            // enabled.
            controls().get(5).notifyListeners(SWT.Selection, new Event());
        });
    }

    /** Types a path, presses 参照, answers its dialog with keys; returns the file field once the dialog has closed. */
    private static String browse(String path, String... keys) throws Exception {
        CompletableFuture<String> closed = new CompletableFuture<>();
        // asyncExec is needed because the dialog blocks the UI thread until it closes; with
        // syncExec the test thread could never send the keys.
        display.asyncExec(() -> {
            ((Text) controls().get(1)).setText(path);
            controls().get(2).notifyListeners(SWT.Selection, new Event());
            // Runs only after the dialog has closed, so it reads the field the dialog left behind.
            closed.complete(((Text) controls().get(1)).getText());
        });
        answerDialog(keys);
        try {
            return closed.get(10, TimeUnit.SECONDS);
        } finally {
            // A dialog still open after 10 seconds would block every later UI call, so it is
            // closed with Escape.
            if (!closed.isDone()) {
                answerDialog("key", "Escape");
            }
        }
    }

    /** Waits for the file dialog, the second SWT window on the screen, focuses it and sends it xdotool's key commands. */
    private static void answerDialog(String... keys) throws Exception {
        List<String> windows = new ArrayList<>();
        // Polls up to 100 times, sleeping 100 ms after each try, until the main window and the
        // dialog both show; empty output splits into one blank entry.
        for (int tries = 0; tries < 100 && windows.size() < 2; ++tries, Thread.sleep(100)) {
            Process search = new ProcessBuilder("xdotool", "search", "--onlyvisible", "--class", "SWT").start();
            windows = Arrays.asList(new String(search.getInputStream().readAllBytes()).split("\\s+"));
        }
        // The last window found is taken as the dialog. The one-second sleep gives it time to take
        // input, and each key argument is an xdotool subcommand such as "key Return".
        List<String> command = new ArrayList<>(Arrays.asList("xdotool", "windowfocus", "--sync", windows.get(windows.size() - 1), "sleep", "1"));
        command.addAll(Arrays.asList(keys));
        start(command.toArray(new String[0])).waitFor(20, TimeUnit.SECONDS);
    }

    /** Waits until the messages hold the last one and the controls are enabled again; returns the messages. */
    private static String waitForEnd(String last) throws InterruptedException {
        // The message alone can appear before the job finishes, so re-enabled controls and a
        // disabled cancel button mark the end.
        waitFor(() -> ui(() -> application.getInfoText().getText().contains(last)
                && controls().stream().allMatch(Control::isEnabled) && !application.getCancelButton().isEnabled()));
        return ui(() -> application.getInfoText().getText());
    }

    /** Starts a helper process; its output is dropped (the test runner owns standard output) and its errors shown. */
    private static Process start(String... command) throws IOException {
        return new ProcessBuilder(command).redirectOutput(Redirect.DISCARD).redirectError(Redirect.INHERIT).start();
    }

    private static Path file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes each input the same on every run.
        new Random(size).nextBytes(bytes);
        return Files.write(dir.resolve(name), bytes);
    }

    private static List<Control> controls() {
        return application.getControlList();
    }

    private static <T> T ui(Supplier<T> supplier) {
        AtomicReference<T> result = new AtomicReference<>();
        // syncExec blocks until the supplier has run on the UI thread, and the AtomicReference
        // carries its value back.
        display.syncExec(() -> result.set(supplier.get()));
        return result.get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 100 ms for up to 60 seconds; fail() then throws an AssertionError.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60); System.nanoTime() < end; Thread.sleep(100)) {
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting");
    }
}
