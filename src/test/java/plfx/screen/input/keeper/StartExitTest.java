/*
 * Checks the module's start and how a visit ends. A fresh module on a temporary folder shows
 * keeper/init before the login screen and stores its reference version in refs/ver.json. It
 * downloads the references again when the server's version changes, and starts from the stored
 * ones when the server cannot be reached. exit and timeout then step back from home to the login
 * screen and on to the kiosk.
 */
package plfx.screen.input.keeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plfx.kiosk.ConsoleKiosk;

/** Start and references, exit, logout and timeout. */
class StartExitTest extends KioskTest {

    @TempDir
    static File work;

    /** A new module on a work folder, as the kiosk starts it; it becomes the class's kiosk. Returns what it printed. */
    private static String startOn(File dir) {
        // Output goes to a null stream, because the returned text comes from the kiosk's own
        // buffer. The method waits up to 30 seconds for the login screen.
        kiosk = new ConsoleKiosk(new PrintStream(OutputStream.nullOutputStream()));
        kiosk.setServer(server);
        kiosk.startModule(dir);
        return kiosk.waitFor("== SCREEN keeper/auth/login", 30_000);
    }

    @Test
    void referencesStoredUpdatedOnDemandAndReloaded() throws Exception {
        File ver = new File(work, "refs/ver.json");
        String out = startOn(work);
        int init = out.indexOf("== SCREEN keeper/init");
        assertTrue(init >= 0 && init < out.indexOf("== SCREEN keeper/auth/login"), out);
        assertEquals("1", Files.readString(ver.toPath()).trim());
        server.setReferenceVersion(7);
        // After the version is raised to 7, the next server call notices the difference and
        // rewrites ver.json.
        run("next login=" + PLAIN);              // any call: the server's version differs -> download again
        assertEquals("7", Files.readString(ver.toPath()).trim());
        String url = System.getProperty("keeper.url");
        // With keeper.url pointed at port 1 a new module cannot reach the server. The finally
        // block restores the URL and starts once more, so the class's kiosk is again one that
        // reaches the server.
        System.setProperty("keeper.url", "http://127.0.0.1:1");
        try {                                     // server unreachable: the stored references must do
            assertTrue(startOn(work).contains("== SCREEN keeper/auth/login"));
        } finally {
            System.setProperty("keeper.url", url);
            startOn(work);
        }
    }

    @Test
    void exitLogsOutThenHandsBackAndTimeoutGoesToCurrentModule() {
        run("start");
        assertTrue(login(PLAIN, "1111").contains("== SCREEN keeper/home"));
        assertTrue(run("exit").contains("== SCREEN keeper/auth/login"));
        login(PLAIN, "1111");
        // From home, timeout lands on the login screen. From the password screen it does the same,
        // and only from the login screen does it hand back to the kiosk.
        assertTrue(run("timeout").contains("== SCREEN keeper/auth/login"));
        run("next login=" + PLAIN);
        assertTrue(run("timeout").contains("== SCREEN keeper/auth/login"));
        assertTrue(run("timeout").contains("== KIOSK"));
        run("start");
        // exit at the login screen hands back to the kiosk at once.
        assertTrue(run("exit").contains("== KIOSK"));
    }
}
