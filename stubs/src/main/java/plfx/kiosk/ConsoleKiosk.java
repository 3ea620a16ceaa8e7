// Stand-in for the payment kiosk that hosts the module: a console that prints what the module shows and reads typed commands.
package plfx.kiosk;

import java.io.*;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.application.Platform;

import plfx.element.SButton;
import plfx.keeper.model.MapDescriptor;
import plfx.screen.CommonScreen;
import plfx.screen.ScreenInit;
import plfx.screen.ScreenListener;
import plfx.screen.input.group.InputComponent;
import plfx.screen.input.keeper.Global;
import plfx.screen.input.keeper.KeeperModuleImpl;
import plfx.screen.keeper.input.popup.PopupHelper;
import plfx.screen.menu.MenuTemplate;
import plfx.screen.menu.MenuTemplateListener;
import plfx.screen.menu.area.ButtonArea;
import plfx.screen.menu.button.MenuButtonInit;
import plfx.screen.utility.search.SearchListener;
import plfx.screen.utility.search.SearchScreen;
import ru.slkf.api.KeeperApiLoginPin;
import ru.slkf.api.KeeperApiLoginResult;
import ru.slkf.api.KeeperApiSession;
import ru.slkf.atm.AtmAPI;
import ru.slkf.atm.AtmInputListener;
import ru.slkf.atm.AtmPaymentListener;
import ru.slkf.atm.PointInfo;
import ru.softlogic.input.model.InputElement;
import ru.softlogic.input.model.ModelEnvironment;
import ru.softlogic.input.model.field.IdentityField;
import ru.softlogic.input.model.field.date.DateField;
import ru.softlogic.input.model.field.numeric.NumericField;
import ru.softlogic.input.model.field.selector.SelectorField;
import ru.softlogic.input.model.field.selector.SelectorItem;
import ru.softlogic.input.model.screen.description.ScreenDescription;
import ru.softlogic.keeper.db.model.Service;
import ru.softlogic.smartkeeper.api.jackson.ObjectMapperFactory;
import ru.softlogic.smartkeeper.server.KeeperServer;

public class ConsoleKiosk implements AtmAPI {

    public static final int POINT_ID = 1;
    public static final int SEARCH_BUTTONS = 4;
    public static final int MENU_CAPACITY = 4;
    public static final short LIST_PAGE_SIZE = 10;
    private static final Set<String> LIST_SCREENS = Set.of("keeper/history", "keeper/templates", "keeper/autopays");
    private static final long BUSY_LIMIT_MS = 60_000;

    private final PrintStream out;
    private final StringBuilder printed = new StringBuilder();
    private StringBuilder block;               // the view being printed; printed at once, so waitFor never sees half
    private int mark;                          // end of what run/waitFor returned last
    private final AtomicInteger pending = new AtomicInteger();   // execute tasks not yet handed back
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "kiosk-worker");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Object> dataItems = new LinkedHashMap<>();
    private final Set<String> freshItems = new LinkedHashSet<>();   // set since the last view was printed
    private final Map<ScreenDescription, String> formNames = new WeakHashMap<>();
    private KeeperModuleImpl module;
    private KeeperServer server;

    private Object view = "KIOSK";             // a Screen, Menu, Form (payment session), Cash or "KIOSK"
    private String dialogName;
    private Consumer<Integer> dialog;
    private Popup popup;
    private Form form;
    private AtmInputListener formListener;
    private long cashTotal;
    private int shown;                         // views printed so far
    private int uncovered = -1;                // `shown` when a dialog or popup was closed
    private KeeperApiLoginPin pendingPin;
    private String pendingPinLogin;

    public ConsoleKiosk(PrintStream out) {
        this.out = out;
        PopupHelper.setHost((f, c, ctx) -> showPopup(new Popup(f, c, ctx)));
    }

    // ---- start, and the API the tests drive

    public static void main(String[] args) throws Exception {
        startToolkit();
        Properties p = new Properties();
        try (InputStream in = ConsoleKiosk.class.getResourceAsStream("/keeper.properties")) {
            p.load(in);
        }
        KeeperServer server = KeeperServer.start(URI.create(p.getProperty("keeper.url")).getPort());
        ConsoleKiosk kiosk = new ConsoleKiosk(System.out);
        kiosk.setServer(server);
        kiosk.startModule(new File("target/kiosk"));
        kiosk.awaitReady(60_000);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            if (!line.isBlank()) {
                kiosk.run(line);
            }
        }
        server.stop();
        kiosk.workers.shutdownNow();
        Platform.exit();
    }

    public static synchronized void startToolkit() {
        System.setProperty("glass.platform", "Monocle");
        System.setProperty("monocle.platform", "Headless");
        System.setProperty("prism.order", "sw");
        try {
            CountDownLatch started = new CountDownLatch(1);
            Platform.startup(started::countDown);
            await(started);
        } catch (IllegalStateException already) {
            // the toolkit runs already
        }
        Platform.setImplicitExit(false);
    }

    public void setServer(KeeperServer server) {
        this.server = server;
    }

    public KeeperModuleImpl getModule() {
        return module;
    }

    public void startModule(File workDir) {
        copyMaps(new File(workDir, "img"));
        onFx(() -> {
            module = new KeeperModuleImpl(this, workDir);
            module.start();
        });
        waitIdle();
    }

    /** Waits until the module has its references and modules (the login screen follows), then until idle. */
    public void awaitReady(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!module.isReady() && System.currentTimeMillis() < end) {
            pause(20);
        }
        waitIdle();
    }

    public String run(String line) {
        onFx(() -> command(line.trim()));
        waitIdle();
        onFx(() -> {
            if (uncovered == shown && dialog == null && popup == null) {
                redraw();                      // a closed dialog or popup uncovers the view below it
            }
            uncovered = -1;
        });
        return takeOutput();
    }

    public String waitFor(String text, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!printedSinceMark().contains(text) && System.currentTimeMillis() < end) {
            pause(10);
        }
        return takeOutput();
    }

    private synchronized String printedSinceMark() {
        return printed.substring(mark);
    }

    private synchronized String takeOutput() {
        String s = printed.substring(mark);
        mark = printed.length();
        return s;
    }

    private synchronized void print(String text) {
        String line = text.stripTrailing().replace("\n", "\n      ") + "\n";
        if (block != null) {
            block.append(line);
        } else {
            out.print(line);
            printed.append(line);
        }
    }

    private synchronized void begin(String header) {
        shown++;
        block = new StringBuilder();
        print(header);
    }

    private synchronized void end() {
        out.print(block);
        printed.append(block);
        block = null;
    }

    private void copyMaps(File imgDir) {
        File maps = new File(imgDir, "maps.json");
        try (InputStream in = ConsoleKiosk.class.getResourceAsStream("/kiosk/maps.json")) {
            if (!maps.exists() && in != null) {
                Files.createDirectories(imgDir.toPath());
                Files.copy(in, maps.toPath());
            }
        } catch (IOException ex) {
            print("== ERROR maps: " + ex.getMessage());
        }
    }

    // ---- threads: every call into the module runs on the FX thread; run() returns when nothing is pending

    private void onFx(Runnable r) {
        if (Platform.isFxApplicationThread()) {
            safely(r);
        } else {
            CountDownLatch done = new CountDownLatch(1);
            Platform.runLater(() -> {
                safely(r);
                done.countDown();
            });
            await(done);
        }
    }

    private void safely(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException | Error ex) {
            synchronized (this) {
                if (block != null) {
                    end();
                }
            }
            print("== ERROR " + ex);
            ex.printStackTrace();
        }
    }

    private void waitIdle() {
        long end = System.currentTimeMillis() + BUSY_LIMIT_MS;
        for (int stable = 0; stable < 2;) {         // twice idle in a row: FX tasks queued by FX tasks ran too
            if (pending.get() > 0 && System.currentTimeMillis() > end) {
                print("== BUSY " + pending + " task(s) still running");
                return;
            } else if (pending.get() > 0) {
                pause(5);
                stable = 0;
            } else {
                onFx(() -> { });
                stable = pending.get() == 0 ? stable + 1 : 0;
            }
        }
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void execute(Callable<T> task, Consumer<T> ok, Consumer<Exception> fail) {
        pending.incrementAndGet();
        workers.submit(() -> {
            Object[] result = new Object[1];
            Exception error = null;
            try {
                result[0] = task.call();
            } catch (Exception ex) {
                error = ex;
            } catch (Throwable t) {
                error = new RuntimeException(t);
            }
            Exception e = error;
            Platform.runLater(() -> {
                safely(() -> {
                    if (e == null) {
                        ok.accept((T) result[0]);
                    } else {
                        fail.accept(e);
                    }
                });
                pending.decrementAndGet();
            });
        });
    }

    // ---- commands

    private void command(String line) {
        String[] w = line.split("\\s+", 2);
        String cmd = w[0];
        String rest = w.length > 1 ? w[1].trim() : "";
        if (cmd.equals("timeout")) {
            module.onTimeOut();
        } else if (cmd.equals("start")) {
            module.start();
        } else if (cmd.equals("session")) {
            session(rest.split("\\s+"));
        } else if (dialog != null) {
            if (cmd.equals("ok") || cmd.equals("yes")) {
                Consumer<Integer> d = dialog;
                dialog = null;
                uncovered = shown;
                d.accept(cmd.equals("yes") ? 1 : 0);
            } else {
                print("== DIALOG " + dialogName + " is open: ok or yes");
            }
        } else if (popup != null) {
            popupCommand(cmd, rest);
        } else if (view instanceof Menu m) {
            menuCommand(m, cmd, rest);
        } else if (view instanceof Form f) {
            formCommand(f, cmd, rest);
        } else if (view instanceof Cash c) {
            cashCommand(c, cmd, rest);
        } else if (view instanceof Screen s) {
            screenCommand(s, cmd, rest);
        } else {
            print("== KIOSK: start, session <login> <password> [pin], quit");
        }
    }

    private void session(String[] a) {
        if (a.length < 2) {
            print("== SESSION usage: session <login> <password> [pin]");
        } else if (a.length > 2 && pendingPin != null && a[0].equals(pendingPinLogin)) {
            KeeperApiLoginPin pin = pendingPin;
            execute(() -> pin.confirm(a[2]), s -> {
                pendingPin = null;
                printSession(s);
            }, e -> print("== SESSION ERROR " + e.getMessage()));
        } else {
            execute(() -> Global.getInstance().login(a[0], a[1]), (KeeperApiLoginResult r) -> {
                if (r == null || r.getSession() != null) {
                    printSession(r == null ? null : r.getSession());
                } else {
                    pendingPin = r.getLoginPin();
                    pendingPinLogin = a[0];
                    print("== SESSION PIN " + pendingPin.getMsgCode());
                }
            }, e -> print("== SESSION ERROR " + e.getMessage()));
        }
    }

    private void printSession(KeeperApiSession s) {
        print(s == null ? "== SESSION FAILED" : "== SESSION " + s.getLogin() + " balance " + money(s.getBalance()));
    }

    private void popupCommand(String cmd, String value) {
        Popup p = popup;
        if (cmd.equals("set") || cmd.equals("close")) {
            popup = null;
            uncovered = shown;
            if (cmd.equals("set")) {
                Map<String, Object> m = new HashMap<>();
                m.put(p.field().getId(), new InputElement(p.field().getId(), p.field().getTitle(), value));
                p.component().update(m);
            }
        } else {
            print("== POPUP " + p.field().getId() + " is open: set <value> or close");
        }
    }

    private void screenCommand(Screen s, String action, String rest) {
        if (s instanceof Search r && action.equals("find")) {
            r.searchListener.onRequest(rest);
            return;
        } else if (s instanceof Search r && action.equals("press")) {
            press(r.buttons, rest);
            return;
        }
        Map<String, String> typed = pairs(rest);
        Map<String, Object> data = new HashMap<>();
        Map<String, Object> model = s.si.getModelEnvironment().getData();
        for (IdentityField f : fields(s.sd)) {
            String v = typed.remove(f.getId());
            if (v != null && f.isReadOnly()) {
                print("== READ-ONLY " + f.getId());
                v = null;
            }
            InputElement ie = new InputElement(f.getId(), f.getTitle(), v != null ? v : current(f, model));
            if (f instanceof SelectorField sf) {           // typed: the item's number; its custom data joins the data
                SelectorItem item = v != null ? item(sf.getItems(), v) : sf.getItems().stream()
                        .filter(i -> ie.getValue().equals(i.getValue())).findFirst().orElse(null);
                if (v != null && (item == null || !item.isEnable())) {
                    print("== NO ITEM " + v + " in " + f.getId());
                    return;
                } else if (item != null) {
                    ie.setValue(item.getValue());
                    ie.setValueTitle(item.getTitle());
                    data.putAll(item.getCustomData() != null ? item.getCustomData() : Map.of());
                }
            }
            if (action.equals("next") && f instanceof NumericField nf && nf.getValidator() != null
                    && !nf.getValidator().isValid(ie.getValue())) {
                print("== INVALID " + f.getId() + " = " + ie.getValue() + " (allowed " + nf.getValidator() + ")");
                return;
            }
            data.put(f.getId(), ie);
        }
        typed.forEach((k, v) -> data.put(k, k.equals("object") ? listObject(model, Integer.parseInt(v)) : new InputElement(k, k, v)));
        if (LIST_SCREENS.contains(s.name) && (action.equals("prevPage") || action.equals("nextPage"))) {
            data.put("pageSize", LIST_PAGE_SIZE);
        }
        s.listener.onAction(action, data, () -> { });
    }

    private void menuCommand(Menu m, String cmd, String rest) {
        switch (cmd) {
            case "press" -> press(m.buttons(), rest);
            case "prev", "next" -> {
                SButton b = cmd.equals("prev") ? m.prev : m.next;
                if (b.isVisible()) {
                    b.fire();
                } else {
                    print("== HIDDEN " + cmd);
                }
            }
            case "back" -> m.listener.onBack();
            case "exit" -> m.listener.onExit();
            case "search" -> m.listener.onSearchService();
            case "help" -> m.listener.onHelp();
            case "action" -> m.listener.onAction(rest);
            default -> m.listener.onAction(cmd);   // the template's other buttons: home, history, templates, ...
        }
    }

    private void press(List<MenuButtonInit> buttons, String n) {
        int i = Integer.parseInt(n.trim());
        if (buttons == null || i < 1 || i > buttons.size() || buttons.get(i - 1).isDisable()) {
            print("== NO BUTTON " + n);
        } else {
            buttons.get(i - 1).getListener().onAction();
        }
    }

    private void formCommand(Form f, String cmd, String rest) {
        switch (cmd) {
            case "pay" -> {
                Map<String, String> typed = pairs(rest);
                String sum = typed.remove("sum");
                typed.forEach((k, v) -> f.fields().put(k, new InputElement(k, f.fields().containsKey(k) ? f.fields().get(k).getKeyTitle() : k, v)));
                formListener.onPay(new LinkedHashMap<>(f.fields()), null, sum == null ? null : cents(sum));
            }
            case "back" -> formListener.onBack();
            case "exit" -> formListener.onExit();
            case "action" -> formListener.onAction(rest);
            default -> print("== INPUT FORM: pay [field=value ...] [sum=<money>], back, exit, action <name>");
        }
    }

    private void cashCommand(Cash c, String cmd, String rest) {
        switch (cmd) {
            case "insert" -> {
                cashTotal += cents(rest);
                print("  inserted " + money(cents(rest)) + ", total " + money(cashTotal));
            }
            case "done" -> {
                if (server != null) {
                    server.credit(c.login(), cashTotal);   // what the terminal's processing does with the cash
                } else {
                    print("== NO SERVER: the wallet is not credited");
                }
                c.listener().onPay((int) cashTotal);
            }
            case "back" -> c.listener().onBack();
            case "exit" -> c.listener().onExit();
            case "action" -> c.listener().onAction(rest);
            default -> print("== CASH: insert <money>, done, back, exit");
        }
    }

    /** "a=1 b=two words c=" -> {a=1, b=two words, c=}: a word without '=' continues the value before it. */
    private static Map<String, String> pairs(String rest) {
        Map<String, String> m = new LinkedHashMap<>();
        String key = null;
        for (String w : rest.isEmpty() ? new String[0] : rest.split("\\s+")) {
            int eq = w.indexOf('=');
            if (eq > 0) {
                key = w.substring(0, eq);
                m.put(key, w.substring(eq + 1));
            } else if (key != null) {
                m.put(key, m.get(key) + " " + w);
            }
        }
        return m;
    }

    private static SelectorItem item(List<SelectorItem> items, String n) {
        int i = n.matches("\\d+") ? Integer.parseInt(n) : 0;
        return i >= 1 && i <= items.size() ? items.get(i - 1) : null;
    }

    /** The n-th `object` of the screen's list (the model data's list of maps that have one). */
    private static Object listObject(Map<String, Object> model, int n) {
        for (Object v : new TreeMap<>(model).values()) {
            if (v instanceof List<?> l && !l.isEmpty() && l.get(0) instanceof Map<?, ?> first && first.containsKey("object")) {
                return ((Map<?, ?>) l.get(n - 1)).get("object");
            }
        }
        return null;
    }

    private static List<IdentityField> fields(ScreenDescription sd) {
        return sd != null ? sd.getSequence().getFields() : List.of();
    }

    private static String current(IdentityField f, Map<String, Object> model) {
        Object v = model.get(f.getId());
        v = v instanceof InputElement ie ? ie.getValue() : v;
        v = v != null ? v : f.getValue();
        return v == null ? "" : v.toString();
    }

    static int cents(String money) {
        return (int) Math.round(Double.parseDouble(money.trim().replace(',', '.')) * 100);
    }

    static String money(long cents) {
        return (cents < 0 ? "-" : "") + Math.abs(cents) / 100 + "." + String.format("%02d", Math.abs(cents) % 100);
    }

    // ---- what the module shows

    @Override
    public CommonScreen getScreen(String name) {
        return name.equals("keeper/search") ? new Search(name) : new Screen(name);
    }

    @Override
    public ScreenDescription getScreenDescription(String name) {
        try (InputStream in = ConsoleKiosk.class.getResourceAsStream("/" + name + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no form " + name);
            }
            ScreenDescription sd = ObjectMapperFactory.getInstance().readValue(in, ScreenDescription.class);
            formNames.put(sd, name);
            return sd;
        } catch (IOException ex) {
            throw new IllegalArgumentException("bad form " + name + ": " + ex.getMessage(), ex);
        }
    }

    @Override
    public MenuTemplate getMenuTemplate(String name) {
        return new Menu(name);
    }

    @Override
    public ScreenInit getScreenInit() {
        return new ScreenInit(new ModelEnvironment(new HashMap<>(), null, 1.0, null));
    }

    @Override
    public void showScreen(CommonScreen screen) {
        Screen s = (Screen) screen;
        view = s;
        popup = null;
        printScreen("SCREEN", s);
        if (LIST_SCREENS.contains(s.name) && !s.pageSizeSent) {    // a list screen tells its page size once shown
            s.pageSizeSent = true;
            Map<String, Object> d = new HashMap<>(Map.of("pageSize", LIST_PAGE_SIZE));
            Platform.runLater(() -> safely(() -> s.listener.onAction("pageSize", d, () -> { })));
        }
    }

    @Override
    public void showCustomScreen(CommonScreen screen, ScreenListener listener, int timeout) {
        screen.setListener(listener);
        view = screen;
        printScreen("POPUP", (Screen) screen);
    }

    private void showPopup(Popup p) {
        popup = p;
        begin("== POPUP " + p.field().getId());
        print("  " + p.field().getId() + " = " + current(p.field(), p.context()));
        if (p.field() instanceof DateField df && df.getDateRange() != null) {
            print("  range " + df.getDateRange());
        }
        end();
    }

    @Override
    public void showMenuTemplate(MenuTemplate template) {
        view = template;
        popup = null;
        redraw();
    }

    @Override
    public void showDialog(String name, Consumer<Integer> result) {
        dialogName = name;
        dialog = result;
        begin("== DIALOG " + name);
        printItems();
        end();
    }

    @Override
    public void addDataItem(String key, Object value) {
        dataItems.put(key, value);
        freshItems.add(key);
    }

    @Override
    public void removeDataItem(String key) {
        dataItems.remove(key);
        freshItems.remove(key);
    }

    @Override
    public Locale getLocale() {
        return Locale.ENGLISH;
    }

    @Override
    public PointInfo getPointInfo() {
        return new PointInfo(POINT_ID);
    }

    @Override
    public void startPaymentSession(Short serviceId, Map<String, InputElement> fields, AtmInputListener listener, boolean confirm) {
        form = new Form(serviceId, new LinkedHashMap<>(fields != null ? fields : Map.of()));
        restoreInputModule(listener);
    }

    @Override
    public void restoreInputModule(AtmInputListener listener) {
        if (form == null) {
            form = new Form(dataItems.get("service") instanceof Service s ? s.getId() : null, new LinkedHashMap<>());
        }
        formListener = listener;
        view = form;
        redraw();
    }

    @Override
    public void endPaymentSession() {
        form = null;
    }

    @Override
    public void receiptKeeper(Short serviceId, String login, Integer sum, AtmPaymentListener listener) {
        view = new Cash(serviceId, login, sum, listener);
        cashTotal = 0;
        redraw();
    }

    @Override
    public void exitModule() {
        view = "KIOSK";
        form = null;
        redraw();
    }

    // what the console ignores
    @Override public void preFillScreenDescription(ScreenDescription sd) { }
    @Override public void setSessionScreenDescription(ScreenDescription sd) { }
    @Override public void setMenuTitles(Map<String, Map<String, String>> titles) { }
    @Override public void setActiveField(int index) { }
    @Override public void setFieldPage(int index, int pageSize) { }
    @Override public void notifyUpdate() { }

    // ---- printing

    private void redraw() {
        popup = null;
        if (view instanceof Screen s) {
            printScreen("SCREEN", s);
            return;
        } else if (view instanceof Menu m) {
            begin("== MENU " + m.name);
            List<MenuButtonInit> buttons = m.buttons();
            for (int i = 0; i < buttons.size(); i++) {
                print("  " + (i + 1) + ". " + buttons.get(i));
            }
            print("  prev " + (m.prev.isVisible() ? "shown" : "hidden") + ", next " + (m.next.isVisible() ? "shown" : "hidden"));
            printData(m.data, Set.of());
        } else if (view instanceof Form f) {
            Object s = dataItems.get("service");
            begin("== INPUT FORM " + (s instanceof Service ? describe(s) : String.valueOf(f.serviceId())));
            f.fields().forEach((k, v) -> print("  " + k + " = " + v.getValue()));
        } else if (view instanceof Cash c) {
            begin("== CASH " + (c.serviceId() != null ? "service " + c.serviceId() : "wallet") + " " + c.login()
                    + (c.sum() != null ? " sum " + money(c.sum()) : "") + (cashTotal > 0 ? " inserted " + money(cashTotal) : ""));
        } else {
            begin("== KIOSK");
        }
        printItems();
        end();
    }

    private void printScreen(String header, Screen s) {
        String formName = formNames.get(s.sd);
        begin("== " + header + " " + s.name + (formName != null ? " (" + formName + ")" : ""));
        Map<String, Object> model = s.si != null ? s.si.getModelEnvironment().getData() : Map.of();
        Set<String> ids = new LinkedHashSet<>();
        for (IdentityField f : fields(s.sd)) {
            ids.add(f.getId());
            String v = current(f, model);
            boolean validated = f instanceof NumericField nf && nf.getValidator() != null;
            print("  " + f.getId() + " = " + v + (f.isReadOnly() ? " (read-only)" : "")
                    + (validated ? " (allowed " + ((NumericField) f).getValidator() + ")" : ""));
            List<SelectorItem> items = f instanceof SelectorField sf ? sf.getItems() : List.of();
            for (int i = 0; i < items.size(); i++) {
                SelectorItem it = items.get(i);
                print("    " + (i + 1) + ". " + it.getTitle() + (v.equals(it.getValue()) ? " *" : "") + (it.isEnable() ? "" : " (disabled)"));
            }
        }
        printData(model, ids);
        if (s instanceof Search r && r.buttons != null) {
            for (int i = 0; i < r.buttons.size(); i++) {
                print("  " + (i + 1) + ". " + r.buttons.get(i));
            }
            print("  prev " + (r.firstPage ? "disabled" : "enabled") + ", next " + (r.lastPage ? "disabled" : "enabled"));
        }
        printItems();
        end();
    }

    /** The model data: `key = value`, lists one item a line, numbered. */
    private void printData(Map<String, Object> data, Set<String> skip) {
        new TreeMap<>(data != null ? data : Map.of()).forEach((k, v) -> {
            if (skip.contains(k)) {
                return;
            } else if (v instanceof List<?> l) {
                print("  " + k + ":");
                for (int i = 0; i < l.size(); i++) {
                    print("    " + (i + 1) + ". " + describe(l.get(i)));
                }
            } else {
                print("  " + k + " = " + describe(v));
            }
        });
    }

    /** The data items set since the last view: `[key] value`. */
    private void printItems() {
        freshItems.forEach(k -> print("  [" + k + "] " + describe(dataItems.get(k))));
        freshItems.clear();
    }

    static String describe(Object o) {
        if (o == null || o instanceof CharSequence || o instanceof Number || o instanceof Boolean || o instanceof Enum
                || o instanceof InputElement || o instanceof MapDescriptor) {
            return String.valueOf(o);
        } else if (o instanceof Date d) {
            return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(d);
        } else if (o instanceof LocalDate d) {
            return d.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        } else if (o instanceof Service s) {
            return s.getId() + " " + s.getName();
        } else if (o instanceof Map<?, ?> m) {
            List<String> l = new ArrayList<>();
            new TreeMap<>(m).forEach((k, v) -> {
                if (!"object".equals(k)) {      // the list item's object: passed with object=<n>, not shown
                    l.add(k + "=" + describe(v));
                }
            });
            return "{" + String.join(", ", l) + "}";
        } else if (o instanceof Collection<?> c) {
            return c.stream().map(ConsoleKiosk::describe).toList().toString();
        }
        try {
            return ObjectMapperFactory.getInstance().writeValueAsString(o);
        } catch (IOException | RuntimeException ex) {
            return String.valueOf(o);
        }
    }

    // ---- the kiosk's views

    class Screen implements CommonScreen {
        final String name;
        ScreenListener listener;
        ScreenDescription sd;
        ScreenInit si;
        boolean pageSizeSent;

        Screen(String name) {
            this.name = name;
        }

        @Override public void setListener(ScreenListener listener) { this.listener = listener; }

        @Override
        public void init(ScreenDescription sd, ScreenInit si) {
            this.sd = sd;
            this.si = si;
        }
    }

    class Search extends Screen implements SearchScreen {
        SearchListener searchListener;
        List<MenuButtonInit> buttons;
        boolean firstPage;
        boolean lastPage;

        Search(String name) {
            super(name);
        }

        @Override public int getButtonCount() { return SEARCH_BUTTONS; }
        @Override public void setListener(SearchListener listener) { this.searchListener = listener; }

        @Override
        public void update(List<MenuButtonInit> buttons, boolean firstPage, boolean lastPage) {
            this.buttons = new ArrayList<>(buttons);
            this.firstPage = firstPage;
            this.lastPage = lastPage;
            if (view == this) {
                printScreen("SCREEN", this);
            }
        }
    }

    static class Menu implements MenuTemplate {
        final String name;
        final ButtonArea group = new ButtonArea(MENU_CAPACITY);
        final ButtonArea mixed = new ButtonArea(MENU_CAPACITY);
        final SButton prev = new SButton();
        final SButton next = new SButton();
        MenuTemplateListener listener;
        Map<String, Object> data;           // given by init: pointsList, terminalId, mapDescriptor

        Menu(String name) {
            this.name = name;
        }

        List<MenuButtonInit> buttons() {
            List<MenuButtonInit> l = new ArrayList<>(group.getButtons());
            l.addAll(mixed.getButtons());
            return l;
        }

        @Override public ButtonArea getGroupArea() { return group; }
        @Override public ButtonArea getMixedArea() { return mixed; }
        @Override public SButton getPrevButton() { return prev; }
        @Override public SButton getNextButton() { return next; }
        @Override public void initAreas() { }
        @Override public void setListener(MenuTemplateListener listener) { this.listener = listener; }
        @Override public void init(ScreenDescription sd, ScreenInit si) { data = si.getModelEnvironment().getData(); }
    }

    /** A payment session: the kiosk's input form of a service, with the fields entered so far (listener: formListener). */
    record Form(Short serviceId, Map<String, InputElement> fields) { }

    /** The cash acceptor, for a service (wallet top-up) or for the wallet (cash for a payment); inserted: cashTotal. */
    record Cash(Short serviceId, String login, Integer sum, AtmPaymentListener listener) { }

    record Popup(IdentityField field, InputComponent component, Map<String, Object> context) { }
}
