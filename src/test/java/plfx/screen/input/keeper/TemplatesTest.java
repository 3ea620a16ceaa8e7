/*
 * Exercises the plain client's templates and autopayments through the console kiosk. tplMenu signs
 * in, opens payment and its templates action, and picks an item of keeper/selector/tplmenu: 1 the
 * template list, 2 the autopay list, 3 a new template, 4 a new autopay. row finds a list row's
 * number by its title in the last printed screen, and that number is passed on as object=<n>. The
 * tests create, page, pay, edit and delete, and check that a server rejection on save returns to
 * the sum step.
 */
package plfx.screen.input.keeper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Templates, autopayments, a server error on save. */
class TemplatesTest extends KioskTest {

    /** From the login screen to keeper/selector/tplmenu, then its item n; returns what that printed. */
    private static String tplMenu(int n) {
        run("start");
        assertTrue(login(PLAIN, "1111").contains("keeper/home"));
        run("payment");
        assertTrue(run("action templates").contains("keeper/selector/tplmenu"));
        return run("next menu.action=" + n);
    }

    /** The number of the row titled so in the last list printed. */
    private static int row(String list, String title) {
        // Matches a row such as 3. {service=MTS, sum=17.00, title=Extra 7} and gives 3. The title
        // is quoted so its spaces and dots match literally, and [^}]* keeps the match inside one
        // row. Only text from the last == SCREEN on is searched, so earlier lists can't match;
        // with no such header lastIndexOf gives -1 and substring throws.
        Matcher m = Pattern.compile("(\\d+)\\. \\{[^}]*title=" + Pattern.quote(title) + "\\}")
                .matcher(list.substring(list.lastIndexOf("== SCREEN")));
        assertTrue(m.find(), title + " not in " + list);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void createTemplatesThroughTheMenuTreeAndPageTheList() {
        String s = tplMenu(3);
        // Item 3 opens the payment groups in createTemplate mode. press 1 goes down to services,
        // and two backs climb back to tplmenu.
        assertTrue(s.contains("== MENU payment/group") && s.contains("[group_mode] createTemplate"), s);
        assertTrue(run("press 1").contains("== MENU payment/service"));
        assertTrue(run("back").contains("== MENU payment/group"));
        assertTrue(run("back").contains("keeper/selector/tplmenu"));
        // Seven new templates make the list longer than one page. Each gets the sum 1i, so Extra 7
        // has 17.00.
        for (int i = 1; i <= 7; i++) {
            run("next menu.action=3");
            run("press 1");
            // The first press picks the group and the second the service, which leads to the
            // template name form.
            assertTrue(run("press 1").contains("forms/tplname"));
            assertTrue(run("next tpl.name=Extra " + i).contains("== INPUT FORM 101 MTS"));
            // Each account number differs, ending in i.
            s = run("pay id1=900000000" + i + " sum=1" + i);   // the sum from the form: no sum step
            assertTrue(s.contains("== SCREEN keeper/templates") && s.contains("title=Extra " + i + "}"), s);
            run("back");
        }
        s = run("next menu.action=1");                       // 11 or more, 10 a page, newest first
        s = s.substring(s.lastIndexOf("== SCREEN"));
        assertTrue(s.contains("nextDisable = false") && s.contains("prevDisable = true"), s);
        assertTrue(s.contains("1. {service=MTS, sum=17.00, title=Extra 7}") && s.contains("10. {"), s);
        // The second page holds the older My phone and is the last page, so next is disabled
        // there.
        s = run("nextPage");
        assertTrue(s.contains("title=My phone}") && s.contains("nextDisable = true") && s.contains("prevDisable = false"), s);
        assertTrue(run("template object=" + row(s, "My phone")).contains("Account: 9001112233"));
        assertTrue(run("back").contains("title=My phone}"));  // back to the same page
        s = run("prevPage");
        assertTrue(s.contains("title=Extra 7}") && s.contains("prevDisable = true"), s);
        // On the first page prevPage prints nothing at all.
        assertTrue(run("prevPage").isEmpty());                // the first page's end
    }

    @Test
    void payEditAndDeleteTemplate() {
        String s = tplMenu(1);
        s = run("template object=" + row(s, "Home internet"));
        assertTrue(s.contains("keeper/templates/details") && s.contains("[template_attrs] Account: 770012345"), s);
        // paymentCreate opens the service's form with the template's account filled in; back
        // returns to the details.
        s = run("paymentCreate");
        assertTrue(s.contains("== INPUT FORM 301 Rostelecom") && s.contains("id1 = 770012345"), s);
        assertTrue(run("back").contains("keeper/templates/details"));
        assertTrue(run("templateEdit").contains("tpl.name = Home internet"));
        assertTrue(run("next tpl.name=Net new").contains("id1 = 770012345"));   // the form prefilled
        s = run("pay");
        // A pay without a sum goes to forms/tplsum, which shows the current sum and the allowed
        // range.
        assertTrue(s.contains("forms/tplsum") && s.contains("cs.sum = 600 (allowed [50.0..30000.0])"), s);
        // 40 is below 50, so the kiosk prints INVALID and the sum step stays.
        assertTrue(run("next cs.sum=40").contains("== INVALID cs.sum"));
        s = run("next cs.sum=350");
        // sumOut is in kopecks: 350 gives 35000.
        assertTrue(s.contains("keeper/templates/details") && s.contains("\"name\":\"Net new\",\"sumOut\":35000"), s);
        // next with nothing typed keeps the name, and a sum given with pay skips the sum step: 400
        // gives 40000.
        run("templateEdit");
        run("next");
        s = run("pay sum=400");
        assertTrue(s.contains("\"name\":\"Net new\",\"sumOut\":40000"), s);
        s = run("back");
        assertTrue(s.contains("{service=Rostelecom, sum=400.00, title=Net new}"), s);
        run("template object=" + row(s, "Flat water"));
        // Deletion asks first; yes removes Flat water while Net new stays.
        assertTrue(run("templateDelete").contains("== DIALOG template/delconfirm"));
        s = run("yes");
        assertTrue(s.contains("keeper/templates") && !s.contains("Flat water") && s.contains("Net new"), s);
    }

    @Test
    void editCreateAndDeleteAutopay() {
        String s = tplMenu(2);
        s = run("autopay object=" + row(s, "Phone every month"));
        assertTrue(s.contains("keeper/autopays/details") && s.contains("\"name\":\"Every month\""), s);
        // The next run date is printed as dd.MM.yyyy.
        assertTrue(s.matches("(?s).*\\[autopay_next\\] \\d\\d\\.\\d\\d\\.\\d{4}.*"), s);
        assertTrue(run("autopayEdit").contains("autopay.name = Phone every month"));
        assertTrue(run("next autopay.name=Phone weekly").contains("id1 = 9001112233"));
        assertTrue(run("pay").contains("3. Every month *"));          // the period selector at the current one
        // Period item 2 is Every week, as the saved data shows below. The time form starts at 10.
        assertTrue(run("next autopay.period=2").contains("autopay.time = 10"));
        assertTrue(run("next autopay.time=12 autopay.date=01.02.2030").contains("forms/apaysum"));
        // 320 gives sumOut 32000, and the next run date is the one just typed.
        s = run("next cs.sum=320");
        assertTrue(s.contains("\"name\":\"Phone weekly\",\"sumOut\":32000") && s.contains("\"name\":\"Every week\"")
                && s.contains("[autopay_next] 01.02.2030"), s);
        run("back");
        run("back");
        // Two backs reach tplmenu, where item 4 creates an autopay.
        s = run("next menu.action=4");
        assertTrue(s.contains("[group_mode] createAutopay"), s);
        run("press 3");
        run("press 1");
        run("next autopay.name=Net daily");
        // With the sum on the form, the steps after period and date go straight to the list
        // without forms/apaysum.
        assertTrue(run("pay id1=770099 sum=70").contains("forms/apayperiod"));
        run("next autopay.period=1");
        s = run("next autopay.time=9 autopay.date=20.12.2030");    // the sum came with the form
        int n = row(s, "Net daily");
        assertTrue(s.contains("{service=Rostelecom, sum=70.00, title=Net daily}"), s);
        assertTrue(run("autopay object=" + n).contains("[autopay_next] 20.12.2030"));
        assertTrue(run("autopayDelete").contains("== DIALOG autopay/delconfirm"));
        s = run("yes");
        assertTrue(s.contains("keeper/autopays") && !s.contains("Net daily") && s.contains("Phone weekly"), s);
        // After the autopay is deleted, a template edit paid without a sum still goes to
        // forms/tplsum.
        run("back");                                   // a template edit after it still asks for the sum
        run("next menu.action=1");
        run("template object=1");
        run("templateEdit");
        run("next");
        assertTrue(run("pay").contains("forms/tplsum"));
    }

    @Test
    void serverErrorOnSaveReturnsToTheSumStep() {
        tplMenu(3);
        run("press 1");
        run("press 1");
        run("next tpl.name=Low");
        // A sum of 5 is below the service's 10.00 minimum, so the server refuses the save.
        String s = run("pay id1=9001234567 sum=5");
        assertTrue(s.contains("== DIALOG login/fail") && s.contains("must be from 10.00 to 15000.00"), s);
        // ok returns to the sum step, where a valid 15 saves the template.
        assertTrue(run("ok").contains("forms/tplsum"));
        assertTrue(run("next cs.sum=15").contains("{service=MTS, sum=15.00, title=Low}"));
        run("back");
        run("next menu.action=4");
        run("press 1");
        run("press 1");
        run("next autopay.name=Too low");
        run("pay id1=9001234567 sum=5");
        run("next autopay.period=1");
        // For an autopay the rejection comes only after period and date; ok then shows
        // forms/apaysum without the failure again.
        s = run("next autopay.time=9 autopay.date=20.12.2030");
        assertTrue(s.contains("== DIALOG login/fail") && s.contains("must be from 10.00"), s);
        s = run("ok");
        assertTrue(s.contains("forms/apaysum") && !s.contains("login/fail"), s);
        assertTrue(run("next cs.sum=100").contains("{service=MTS, sum=100.00, title=Too low}"));
    }
}
