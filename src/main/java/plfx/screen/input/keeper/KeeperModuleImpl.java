/*
 * Builds the client-side module for the terminal: the constructor wires the shared Global state
 * (this module, the terminal API, the server base URL, the image folder), initialises the
 * references helper and starts a daemon thread that runs a ReferenceUpdater. The screen modules
 * are not created at construction; they appear in createModules once the updater first reports
 * ready, and the ready property turns true only after all of them exist. Until then every module
 * getter returns null. start hands control to the init module, while logout and exit finish the
 * existing modules and clear the current one before moving on.
 */
package plfx.screen.input.keeper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.apache.log4j.Logger;

import plfx.keeper.model.MapRegistry;
import plfx.screen.input.keeper.history.HistoryModule;
import plfx.screen.input.keeper.home.HomeModule;
import plfx.screen.input.keeper.init.InitModule;
import plfx.screen.input.keeper.login.AuthModule;
import plfx.screen.input.keeper.menu.MenuPaymentModule;
import plfx.screen.input.keeper.menu.MenuReceiptModule;
import plfx.screen.input.keeper.menu.MenuSearchModule;
import plfx.screen.input.keeper.menu.MenuSelectModule;
import plfx.screen.input.keeper.module.KeeperDefaultModule;
import plfx.screen.input.keeper.module.KeeperLogicModule;
import plfx.screen.input.keeper.payment.PaymentModule;
import plfx.screen.input.keeper.receipt.ReceiptModule;
import plfx.screen.input.keeper.setup.SetupModule;
import plfx.screen.input.keeper.template.TemplateModule;
import plfx.screen.input.keeper.utils.ReferencesHelper;

import ru.slkf.atm.AtmAPI;

/**
 * Модуль Кипера, который создает терминал.
 */
public class KeeperModuleImpl implements KeeperLogicModule {

    private final Logger log = Logger.getLogger("keeper");
    private final AtmAPI api;
    private final ReferenceUpdater referenceUpdater;
    private final InitModule initModule;
    /**
     * Turns true once, at the end of createModules; nothing here sets it back to false.
     */
    private final BooleanProperty ready = new SimpleBooleanProperty(false);
    /**
     * The module whose inactivity timeout and timeout handler are used; set from outside through
     * setCurrentModule and cleared on logout or exit.
     */
    private KeeperDefaultModule currentModule;
    /**
     * Loaded on the first getMapRegistry call and kept afterwards.
     */
    private MapRegistry mapRegistry;

    private AuthModule authModule;
    private HomeModule homeModule;
    private HistoryModule historyModule;
    private MenuPaymentModule menuPaymentModule;
    private MenuReceiptModule menuReceiptModule;
    private MenuSearchModule menuSearchModule;
    private MenuSelectModule menuSelectModule;
    private PaymentModule paymentModule;
    private ReceiptModule receiptModule;
    private SetupModule setupModule;
    private TemplateModule templateModule;

    public KeeperModuleImpl(AtmAPI api, File workDir) {
        this.api = api;
        Global global = Global.getInstance();
        global.setKeeperModule(this);
        global.setTerminalListener(api);
        // The system property wins over keeper.properties; loadSettings still runs first because
        // its result is the default argument, and if neither source has the key the URL is null.
        global.setKeeperBaseUrl(System.getProperty("keeper.url", loadSettings().getProperty("keeper.url")));
        global.setImgPath(new File(workDir, "img"));
        try {
            // A failure here is only logged, so the module is still built and the reference thread
            // still starts.
            ReferencesHelper.getInstance().init(workDir);
        } catch (IOException ex) {
            log.error("References init error: " + ex.getMessage(), ex);
        }
        referenceUpdater = new ReferenceUpdater();
        initModule = new InitModule(referenceUpdater, api, log);
        // The updater sets its flag through Platform.runLater, so this listener runs on the JavaFX
        // thread; the check on ready keeps the modules from being built a second time.
        referenceUpdater.getReadyProperty().addListener((o, was, now) -> {
            if (now && !ready.get()) {
                createModules();
            }
        });
        Thread updater = new Thread(referenceUpdater, "keeper-references");
        // As a daemon thread it does not keep the JVM alive on exit.
        updater.setDaemon(true);
        updater.start();
    }

    /**
     * A missing resource gives empty properties; a read error is logged and whatever was loaded
     * before it is returned.
     */
    private Properties loadSettings() {
        Properties p = new Properties();
        try (InputStream in = KeeperModuleImpl.class.getResourceAsStream("/keeper.properties")) {
            if (in != null) {
                p.load(in);
            }
        } catch (IOException ex) {
            log.error("keeper.properties: " + ex.getMessage(), ex);
        }
        return p;
    }

    private void createModules() {
        authModule = new AuthModule(api, log);
        homeModule = new HomeModule(api, log);
        historyModule = new HistoryModule(api, log);
        menuPaymentModule = new MenuPaymentModule(api, log);
        menuReceiptModule = new MenuReceiptModule(api, log);
        menuSearchModule = new MenuSearchModule(api, log);
        menuSelectModule = new MenuSelectModule(api, log);
        paymentModule = new PaymentModule(api, log);
        receiptModule = new ReceiptModule(api, log);
        setupModule = new SetupModule(api, log);
        templateModule = new TemplateModule(api, log);
        // Set last, so listeners on ready see every module getter already non-null.
        ready.set(true);
    }

    public void start() {
        initModule.start();
    }

    public void logout(boolean timeout) {
        // Global logout and the finishing of every module run before the auth module starts again
        // with the timeout flag.
        finishModules();
        authModule.start(timeout);
    }

    public void exit() {
        finishModules();
        api.exitModule();
    }

    private void finishModules() {
        Global.getInstance().logout();
        // The array is rebuilt on each call so that modules not yet created stay null and are
        // skipped below.
        KeeperDefaultModule[] modules = {authModule, homeModule, historyModule, menuPaymentModule, menuReceiptModule,
            menuSearchModule, menuSelectModule, paymentModule, receiptModule, setupModule, templateModule};
        for (KeeperDefaultModule m : modules) {
            if (m != null) {
                m.finish();
            }
        }
        currentModule = null;
    }

    @Override
    public int getInactivityTimeout() {
        // -1 is returned while no module is current, for example right after logout or exit.
        return currentModule != null ? currentModule.getInactivityTimeout() : -1;
    }

    @Override
    public void onTimeOut() {
        if (currentModule != null) {
            currentModule.onTimeOut();
        }
    }

    public void setCurrentModule(KeeperDefaultModule module) {
        currentModule = module;
    }

    public MapRegistry getMapRegistry() {
        if (mapRegistry == null) {
            mapRegistry = MapRegistry.load(Global.getInstance().getImgPath());
        }
        return mapRegistry;
    }

    public ReferenceUpdater getReferenceUpdater() {
        return referenceUpdater;
    }

    public boolean isReady() {
        return ready.get();
    }

    public BooleanProperty getReadyProperty() {
        return ready;
    }

    public AuthModule getAuthModule() {
        return authModule;
    }

    public HomeModule getHomeModule() {
        return homeModule;
    }

    public HistoryModule getHistoryModule() {
        return historyModule;
    }

    public MenuPaymentModule getMenuPaymentModule() {
        return menuPaymentModule;
    }

    public MenuReceiptModule getMenuReceiptModule() {
        return menuReceiptModule;
    }

    public MenuSearchModule getMenuSearchModule() {
        return menuSearchModule;
    }

    public MenuSelectModule getMenuSelectModule() {
        return menuSelectModule;
    }

    public PaymentModule getPaymentModule() {
        return paymentModule;
    }

    public ReceiptModule getReceiptModule() {
        return receiptModule;
    }

    public SetupModule getSetupModule() {
        return setupModule;
    }

    public TemplateModule getTemplateModule() {
        return templateModule;
    }
}
