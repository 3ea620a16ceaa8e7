/*
 * Drives sign-in through the console kiosk: password login, SMS PIN, registration under each of
 * the server's registration logics, password recovery and the first secret word. It also checks
 * the no-connection dialog when the server cannot be reached. kioskLoginApi uses the session
 * command instead of screens, with its own pending PIN state. Each screen test begins with start
 * or goes on from the screen the previous step left.
 */
package plfx.screen.input.keeper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Sign-in from the login screen to keeper/home, and its error paths. */
class SignInTest extends KioskTest {

    static final String RECOVER = "79004445566";   // secret word owl; recovery changes its password

    @Test
    void passwordLoginShowsServerMessageOnWrongPassword() {
        run("start");
        // 0000 is a wrong password for the plain client. After ok the password screen returns, so
        // only the password is typed again.
        String fail = login(PLAIN, "0000");
        assertTrue(fail.contains("== DIALOG login/fail") && fail.contains("Wrong login or password"), fail);
        assertTrue(run("ok").contains("== SCREEN keeper/auth/password"));
        assertTrue(run("next password=1111").contains("== SCREEN keeper/home"));
    }

    @Test
    void serverDownShowsNoConnect() {
        run("start");
        // Nothing listens on port 1 of the loopback address, so the first server call fails to
        // connect. The finally block points the module back at the server's real port so later
        // tests still reach it.
        Global.getInstance().setKeeperBaseUrl("http://127.0.0.1:1");
        try {
            assertTrue(run("next login=" + PLAIN).contains("== DIALOG system/noconnect"));
            assertTrue(run("ok").contains("== SCREEN keeper/auth/login"));
        } finally {
            Global.getInstance().setKeeperBaseUrl("http://127.0.0.1:" + server.getPort());
        }
    }

    @Test
    void smsPinLogin() {
        run("start");
        String pin = login(PIN_CLIENT, "2222");
        assertTrue(pin.contains("== SCREEN keeper/auth/pin") && pin.contains("[pin_smsid]"), pin);
        String code = code(PIN_CLIENT);
        // A wrong PIN that can never equal the real one: 1111 when the code is 0000, otherwise
        // 0000.
        assertTrue(run("next pin=" + (code.equals("0000") ? "1111" : "0000")).contains("== DIALOG login/fail"));
        run("ok");
        assertTrue(run("next pin=" + code).contains("== SCREEN keeper/home"));
    }

    @Test
    void registrationByEachRegLogic() {
        run("start");
        // With PinAccept an unknown number is first confirmed by PIN. A code then comes by SMS
        // ([register_smsid]); it is the first password, and a secret word is set last.
        server.setRegLogic("PinAccept");
        assertTrue(run("next login=79005550001").contains("== SCREEN keeper/auth/pin"));
        String pwd = run("next pin=" + code("79005550001"));
        assertTrue(pwd.contains("== SCREEN keeper/auth/password") && pwd.contains("[register_smsid]"), pwd);
        assertTrue(run("next password=" + code("79005550001")).contains("== SCREEN keeper/auth/secret"));
        assertTrue(run("next secret=fox secret2=fox").contains("== SCREEN keeper/home"));
        // exit from home leads back to the login screen, so the next login needs no start.
        run("exit");
        // With Auto there is no PIN step: the code arrives at once and is typed as the password.
        server.setRegLogic("Auto");
        assertTrue(run("next login=79005550002").contains("[register_smsid]"));
        assertTrue(run("next password=" + code("79005550002")).contains("== SCREEN keeper/auth/secret"));
        run("start");
        // With Manual no account is created, only the register/manual dialog, and ok returns to
        // the login screen.
        server.setRegLogic("Manual");
        assertTrue(run("next login=79005550003").contains("== DIALOG register/manual"));
        assertTrue(run("ok").contains("== SCREEN keeper/auth/login"));
        // Sets PinAccept again after this test.
        server.setRegLogic("PinAccept");
    }

    @Test
    void recoveryFromLoginAndPasswordScreens() {
        run("start");
        assertTrue(run("recoverStart").contains("== SCREEN keeper/auth/recover"));
        assertTrue(run("back").contains("== SCREEN keeper/auth/login"));
        // The login is typed first, so this time recovery opens from the password screen, and back
        // returns there.
        run("next login=" + RECOVER);
        assertTrue(run("recoverStart").contains("== SCREEN keeper/auth/recover"));
        assertTrue(run("next login=" + RECOVER + " password=cat").contains("== DIALOG login/fail"));
        run("ok");
        assertTrue(run("back").contains("== SCREEN keeper/auth/password"));
        run("recoverStart");
        // The right secret word, owl, sends an SMS. code(RECOVER) reads it, and it signs in as the
        // password.
        assertTrue(run("next login=" + RECOVER + " password=owl").contains("== DIALOG recover/sms"));
        assertTrue(run("ok").contains("== SCREEN keeper/auth/password"));
        assertTrue(run("next password=" + code(RECOVER)).contains("== SCREEN keeper/home"));
    }

    @Test
    void secretWordOnFirstLogin() {
        run("start");
        assertTrue(login(NO_SECRET, "3333").contains("== SCREEN keeper/auth/secret"));
        // Words that differ give secretdiff, and ok keeps the secret screen.
        assertTrue(run("next secret=a secret2=b").contains("== DIALOG auth/secretdiff"));
        assertTrue(run("ok").contains("== SCREEN keeper/auth/secret"));
        assertTrue(run("next secret=owl secret2=owl").contains("== SCREEN keeper/home"));
        run("exit");
        // Once the word is set, the next sign-in goes straight to home.
        assertTrue(login(NO_SECRET, "3333").contains("== SCREEN keeper/home"));
    }

    @Test
    void kioskLoginApi() {
        assertTrue(run("session " + PLAIN + " 1111").contains("== SESSION " + PLAIN + " balance"));
        // A PIN client gets SESSION PIN. The kiosk keeps the pending PIN for that login, and a
        // third argument confirms it.
        assertTrue(run("session " + PIN_CLIENT + " 2222").contains("== SESSION PIN"));
        String code = code(PIN_CLIENT);
        // A wrong PIN prints SESSION ERROR. The pending PIN is cleared only on success, so the
        // right code can still be sent on the next line.
        assertTrue(run("session " + PIN_CLIENT + " 2222 " + (code.equals("0000") ? "1111" : "0000"))
                .contains("== SESSION ERROR"));
        assertTrue(run("session " + PIN_CLIENT + " 2222 " + code).contains("== SESSION " + PIN_CLIENT + " balance"));
    }
}
