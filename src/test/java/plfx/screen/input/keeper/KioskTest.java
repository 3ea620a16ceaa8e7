package plfx.screen.input.keeper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import plfx.kiosk.ConsoleKiosk;

import ru.softlogic.smartkeeper.server.KeeperServer;

/**
 * The module as the kiosk runs it: a server stand-in on an ephemeral port, the console kiosk driven by calls,
 * KeeperModuleImpl created by the kiosk. Each test class gets a fresh server and module.
 */
abstract class KioskTest {

    static final String PLAIN = "79001112233";
    static final String PIN_CLIENT = "79002223344";
    static final String NO_SECRET = "79003334455";

    /**
     * Shared by all tests of a class, so balances and other server state carry over between tests
     * in one class.
     */
    static KeeperServer server;
    static ConsoleKiosk kiosk;

    @BeforeAll
    static void startKiosk() throws IOException {
        ConsoleKiosk.startToolkit();
        // Port 0 takes a free ephemeral port.
        server = KeeperServer.start(0);
        // Set before the module starts, so KeeperModuleImpl takes this URL over keeper.properties.
        System.setProperty("keeper.url", "http://127.0.0.1:" + server.getPort());
        kiosk = new ConsoleKiosk(new PrintStream(OutputStream.nullOutputStream()));
        kiosk.setServer(server);
        // A new temporary work folder, so references and images start empty for each class.
        kiosk.startModule(Files.createTempDirectory("kiosk").toFile());
        // Waits up to 30 s for references to load and the login screen to appear.
        kiosk.waitFor("== SCREEN keeper/auth/login", 30_000);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    static String run(String line) {
        return kiosk.run(line);
    }

    /** From the login screen to the screen after the password; returns what that printed. */
    static String login(String login, String password) {
        assertTrue(run("next login=" + login).contains("keeper/auth/password"));
        return run("next password=" + password);
    }

    /** The PIN or password in the last SMS or e-mail sent to a phone or address. */
    static String code(String to) {
        // Takes the first run of digits after "code " or "password " in the last message.
        Matcher m = Pattern.compile("(?:code|password) (\\d+)").matcher(server.lastMessage(to));
        assertTrue(m.find(), "no code in " + server.lastMessage(to));
        return m.group(1);
    }
}
