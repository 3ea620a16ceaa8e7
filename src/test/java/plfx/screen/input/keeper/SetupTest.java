/*
 * Walks the items of the keeper's setup menu end to end through the console kiosk. setup signs a
 * client in, answering a PIN or secret-word screen if one comes, opens the setup menu and picks an
 * item. Each test then types field values, closes dialogs with ok and checks the printed screen,
 * dialog and data-item lines through has. Several tests sign in again afterwards, so a change must
 * come back from the server and not only from the screen. The personal-info, pay-password and
 * auth-type tests leave the plain client's values as they found them.
 */
package plfx.screen.input.keeper;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Account setup from home's `setup`. Each test uses its own client or restores what it changes: the plain
 * client (personal info, pay password, notifications, auth type), the no-secret client (keeper password),
 * the PIN client (phone).
 */
class SetupTest extends KioskTest {

    /** From the login screen through the sign-in to the setup menu's item n. */
    private static String setup(String login, String password, int item) {
        // Begins with start so the sign-in opens at the login screen, whatever screen an earlier
        // test left open.
        run("start");
        String s = login(login, password);
        // A client whose auth type asks for an SMS PIN stops at keeper/auth/pin, and the code for
        // that login is typed there.
        if (s.contains("keeper/auth/pin")) {
            s = run("next pin=" + code(login));
        } else if (s.contains("keeper/auth/secret")) {        // the no-secret client sets one first
            s = run("next secret=owl secret2=owl");
        }
        // Whichever branch ran, the home screen must follow. The whole output is passed as the
        // message, so a failure shows what was printed instead.
        assertTrue(s.contains("== SCREEN keeper/home"), s);
        assertTrue(run("setup").contains("== SCREEN keeper/selector/setupmenu"));
        // Returns the output of the chosen setup item. From the tests: 1 is personal info, 2 a
        // nested selector of passwords, 3 the phone, 4 notifications, 5 the auth type.
        return run("next menu.action=" + item);
    }

    /**
     * Checks each fragment in turn. A failure names the missing fragment and prints the whole
     * output.
     */
    private static void has(String out, String... parts) {
        for (String p : parts) {
            assertTrue(out.contains(p), "no [" + p + "] in\n" + out);
        }
    }

    @Test
    void personalInfoIsLoadedSavedAndShownAgain() {
        String s = setup(PLAIN, "1111", 1);
        has(s, "== SCREEN keeper/group4", "person.family = Ivanov", "person.birthday = 17.05.1980",
                "person.sex = MALE", "passport.number = 4501123456", "passport.date = 01.06.2005");
        // Selector fields are typed as the item's number, not its value, so person.sex=2 reads
        // back below as FEMALE.
        s = run("next person.family=Petrov person.sex=2 person.birthday=01.02.1981 passport.number=4510123456");
        has(s, "== DIALOG setup/personupdate");
        has(run("ok"), "== SCREEN keeper/selector/setupmenu");
        s = run("next menu.action=1");
        // passport.issuer was not typed and still reads OVD Tverskoy, because a field left out
        // keeps its current model value.
        has(s, "person.family = Petrov", "person.sex = FEMALE", "person.birthday = 01.02.1981",
                "passport.number = 4510123456", "passport.issuer = OVD Tverskoy");
        // saved on the server: a new sign-in loads the same
        s = setup(PLAIN, "1111", 1);
        has(s, "person.family = Petrov", "person.sex = FEMALE", "passport.number = 4510123456");
        // the server's error: its message, then the menu
        has(run("next person.family="), "== DIALOG login/fail", "[fail_message] The last name and the first name are needed");
        has(run("ok"), "== SCREEN keeper/selector/setupmenu");
        // Puts back the values the test began with, so later sign-ins again see Ivanov. The
        // outputs are not checked here.
        run("next menu.action=1");
        run("next person.family=Ivanov person.sex=1 person.birthday=17.05.1980 passport.number=4501123456");
        run("ok");
    }

    @Test
    void keeperPasswordMismatchPinAndNewPassword() {
        // Item 2 opens a nested selector. Its item 1 is the keeper password and its item 2 the pay
        // password.
        has(setup(NO_SECRET, "3333", 2), "== SCREEN selector");
        has(run("next menu.action=1"), "== SCREEN keeper/group3", "password.old =");
        // A repeat that differs from the new password (4444 against 4445) gives the pwddiff
        // dialog, and ok shows the form again.
        has(run("next password.old=3333 password.new=4444 password.new2=4445"), "== DIALOG setup/pwddiff");
        has(run("ok"), "== SCREEN keeper/group3", "password.new =");
        String s = run("next password.old=3333 password.new=4444 password.new2=4444");
        has(s, "== SCREEN keeper/setup/password/pin", "[pin1_smsid] ");
        // Keeps the last message so the check below can see that resendSms sent a different one.
        String sms = server.lastMessage(NO_SECRET);
        has(run("resendSms"), "== SCREEN keeper/setup/password/pin");
        assertNotEquals(sms, server.lastMessage(NO_SECRET));
        String pin = code(NO_SECRET);
        // a wrong PIN keeps the PIN screen
        has(run("next sms.pin1=" + (pin.equals("0000") ? "1111" : "0000")), "== DIALOG login/fail", "Wrong PIN");
        has(run("ok"), "== SCREEN keeper/setup/password/pin");
        has(run("next sms.pin1=" + pin), "== DIALOG setup/pwdchange");
        has(run("ok"), "== SCREEN keeper/auth/login");
        // After the change the old password 3333 fails. After ok the password screen is back, so
        // only 4444 is typed.
        has(login(NO_SECRET, "3333"), "== DIALOG login/fail");
        run("ok");
        has(run("next password=4444"), "== SCREEN keeper/home");
    }

    @Test
    void payPasswordTypeWithSecretWord() {
        String s = setup(PLAIN, "1111", 2);
        // Item 2 of the nested selector is the pay password type; the plain client starts at
        // STATIC.
        s = run("next menu.action=2");
        has(s, "forms/setup/pwdtype", "password.type = STATIC");
        // wrong secret word: the server's error
        has(run("next password.type=2 secret=dog"), "== DIALOG login/fail", "[fail_message] Wrong secret word");
        has(run("ok"), "== SCREEN keeper/selector/setupmenu");
        // The error returned to the setup menu, so both menu steps are needed to reach the type
        // form again.
        run("next menu.action=2");
        run("next menu.action=2");
        has(run("next password.type=2 secret=cat"), "== DIALOG setup/paypwdchange");
        run("ok");
        run("next menu.action=2");
        has(run("next menu.action=2"), "password.type = DYNAMIC");
        // Switching back to STATIC (item 1) leads to a form for a new pay password, where a
        // mismatched repeat is refused first.
        has(run("next password.type=1 secret=cat"), "forms/setup/pwdpaychange");
        has(run("next password.new=7777 password.new2=7778"), "== DIALOG setup/pwddiff");
        has(run("ok"), "forms/setup/pwdpaychange");
        has(run("next password.new=7777 password.new2=7777"), "== DIALOG setup/paypwdchange");
        run("ok");
        // the type is the server's too: a new sign-in shows it
        has(setup(PLAIN, "1111", 2), "== SCREEN selector");
        has(run("next menu.action=2"), "password.type = STATIC");
    }

    @Test
    void phoneChangeWithTwoPins() {
        // The new number also serves as a login afterwards, and code(phone) reads the code sent to
        // it.
        String phone = "79005556677";
        has(setup(PIN_CLIENT, "2222", 3), "== SCREEN keeper/setup/phone", "phone.number =");
        String s = run("next phone.number=" + phone + " secret=dog");
        // Two PINs are asked for: pin1 for the current phone and pin2 for the new number.
        has(s, "== SCREEN keeper/setup/phone/pin", "[pin1_smsid] ", "[pin2_smsid] ");
        // A correct pin1 with a wrong pin2 still fails, and ok keeps the PIN screen.
        has(run("next sms.pin1=" + code(PIN_CLIENT) + " sms.pin2=x"), "== DIALOG login/fail", "Wrong PIN");
        has(run("ok"), "== SCREEN keeper/setup/phone/pin");
        has(run("next sms.pin1=" + code(PIN_CLIENT) + " sms.pin2=" + code(phone)), "== DIALOG setup/phonechange");
        has(run("ok"), "== SCREEN keeper/auth/login");
        // After the change the client signs in with the new number and the same password. The SMS
        // PIN is still asked, now sent to the new number.
        s = login(phone, "2222");
        has(s, "keeper/auth/pin");
        has(run("next pin=" + code(phone)), "== SCREEN keeper/home");
    }

    @Test
    void notificationFlagsAndEmail() {
        String s = setup(PLAIN, "1111", 4);
        has(s, "== SCREEN keeper/setup/notify", "phone.number = " + PLAIN, "notify.email = ivan@example.com",
                "notify.phone.flag = true", "notify.email.flag = false (read-only)");
        // notify.email.flag is read-only: typing it prints READ-ONLY and its current value is
        // kept. The phone flag change is still saved.
        s = run("next notify.phone.flag=false notify.email.flag=true");
        has(s, "== READ-ONLY notify.email.flag", "== DIALOG setup/notifyupdate");
        run("ok");
        has(run("next menu.action=4"), "notify.phone.flag = false", "notify.email.flag = false");
        // A new e-mail address gives emailupdate first and a message to that address, then
        // notifyupdate.
        s = run("next notify.email=new@mail.ru notify.phone.flag=true");
        has(s, "== DIALOG setup/emailupdate");
        assertNotNull(server.lastMessage("new@mail.ru"));
        has(run("ok"), "== DIALOG setup/notifyupdate");
        has(run("ok"), "== SCREEN keeper/selector/setupmenu");
        has(setup(PLAIN, "1111", 4), "notify.email = new@mail.ru", "notify.phone.flag = true");
        // the server's error
        has(run("next notify.email=nomail"), "== DIALOG login/fail", "Wrong e-mail address");
        run("ok");
    }

    @Test
    void authTypeDecidesThePinAtSignIn() {
        String s = setup(PLAIN, "1111", 5);
        // The current auth type is the item marked with *.
        has(s, "== SCREEN keeper/group3", "1. Password *", "2. Password and SMS PIN");
        has(run("next auth.type=2"), "== DIALOG setup/authchange");
        run("ok");
        // start and a fresh sign-in show whether the new type now asks for the SMS PIN.
        run("start");
        has(login(PLAIN, "1111"), "== SCREEN keeper/auth/pin");
        String pin = code(PLAIN);
        // A wrong PIN chosen never to equal the real one.
        has(run("next pin=" + (pin.equals("0000") ? "1111" : "0000")), "== DIALOG login/fail");
        has(run("ok"), "== SCREEN keeper/auth/pin");
        has(run("next pin=" + pin), "== SCREEN keeper/home");
        run("setup");
        has(run("next menu.action=5"), "2. Password and SMS PIN *");
        // Sets type 1 back; the last sign-in then goes straight to home without a PIN.
        has(run("next auth.type=1"), "== DIALOG setup/authchange");
        run("ok");
        run("start");
        has(login(PLAIN, "1111"), "== SCREEN keeper/home");
    }
}
