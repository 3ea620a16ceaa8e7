/*
 * Base for keeper modules that mark themselves as the current module and show named screens. Each
 * screen, its description and its listener are built once and cached by name. start registers the
 * module, then calls the subclass's onStart. showOrCreate reuses cached objects, merges extra data
 * into the model environment, initialises and shows the screen, and records it as current, which
 * isCurrent and getInactivityTimeout read. Any exception during a show opens a failure dialog
 * whose close calls finish.
 */
package plfx.screen.input.keeper.module;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import plfx.screen.CommonScreen;
import plfx.screen.ScreenInit;
import plfx.screen.ScreenListener;
import plfx.screen.input.keeper.Global;

import ru.slkf.atm.AtmAPI;
import ru.softlogic.input.model.screen.description.ScreenDescription;

public abstract class KeeperDefaultModule implements KeeperLogicModule {

    protected final AtmAPI modulelistener;
    protected final Logger log;

    public KeeperDefaultModule(AtmAPI modulelistener, Logger log) {
        this.modulelistener = modulelistener;
        this.log = log;
    }

    private CommonScreen currentScreen;

    /**
     * Three caches keyed by screen name; entries are made on first request and never removed here,
     * so a later showOrCreate with the same name ignores the new factories.
     */
    private final Map<String, CommonScreen> mapScreen = new HashMap<>();
    private final Map<String, ScreenDescription> mapScreenDescription = new HashMap<>();
    private final Map<String, ScreenListener> mapScreenListener = new HashMap<>();

    public void start() {
        start(false);
    }

    /**
     * The module registers itself as current before onStart runs, so screens shown from onStart
     * already see it as current; timeout is passed through unchanged.
     */
    public void start(boolean timeout) {
        log.debug("------------------------------------------------------------");
        log.debug(getClass().getName() + ".start()");
        Global.getInstance().getKeeperModule().setCurrentModule(this);
        onStart(timeout);
    }

    public abstract void onStart(boolean timeout);

    public abstract void onFinish();

    public void finish() {
        onFinish();
    }

    /**
     * Compares by identity; a name that was never shown returns false because the lookup yields
     * null.
     */
    protected boolean isCurrent(String name) {
        CommonScreen scr = mapScreen.get(name);
        return (scr != null && scr == currentScreen);
    }

    protected void showOrCreate(
            String name,
            Callable<CommonScreen> screen,
            Callable<ScreenDescription> descr,
            Callable<ScreenListener> listener) {
        // Passing null for the data leaves the model environment untouched.
        showOrCreate(name, screen, descr, listener, null);
    }

    protected void showOrCreate(
            String name,
            Callable<CommonScreen> screen,
            Callable<ScreenDescription> descr,
            Callable<ScreenListener> listener,
            Map<String, Object> sid) {
        log.debug("SHOW SCREEN: " + name + ", " + getClass().getName());
        log.debug("DATA: " + sid);
        try {
            CommonScreen scr = mapScreen.get(name);
            if (scr == null) {
                scr = screen.call();
                mapScreen.put(name, scr);
            }
            ScreenDescription sd = mapScreenDescription.get(name);
            if (sd == null) {
                // A null descr factory gives an empty ScreenDescription, which is cached like any
                // other.
                if (descr != null) {
                    sd = descr.call();
                } else {
                    sd = new ScreenDescription();
                }
                mapScreenDescription.put(name, sd);
            }

            // Runs on every show, including for a cached description, so the description is
            // refilled each time the screen appears.
            modulelistener.preFillScreenDescription(sd);

            ScreenListener lis = mapScreenListener.get(name);
            if (lis == null) {
                lis = listener.call();
                mapScreenListener.put(name, lis);
            }
            ScreenInit si = modulelistener.getScreenInit();

            // An empty map is skipped like null; otherwise its entries overwrite same-named keys
            // in the shared model data, e.g. {"a":1} replaces an existing "a".
            if (sid != null && !sid.isEmpty()) {
                Map<String, Object> d = si.getModelEnvironment().getData();
                d.putAll(sid);
            }

            // The listener is set before init, and the screen becomes current before showScreen,
            // so isCurrent is already true while it is being shown.
            modulelistener.setSessionScreenDescription(sd);
            scr.setListener(lis);
            scr.init(sd, si);
            currentScreen = scr;
            modulelistener.showScreen(scr);
            Global.getInstance().getKeeperModule().setCurrentModule(this);
        } catch (Exception e) {
            log.error("ERROR: " + e.getMessage(), e);
            // The dialog text falls back to the exception class name when the message is null.
            if (e.getMessage() != null) {
                modulelistener.addDataItem("fail_message", e.getMessage());
            } else {
                modulelistener.addDataItem("fail_message", e.getClass().getName());
            }
            modulelistener.showDialog("login/fail", (i) -> {
                log.debug("dialog result: " + i);
                finish();
            });
        }
    }

    @Override
    public int getInactivityTimeout() {
        // Returns -1 until a screen has been shown and 60 after that; currentScreen is never
        // cleared in this class.
        int r = -1;
        if (currentScreen != null) {
            r = 60;
        }
        log.trace(getClass().getName() + ".getInactivityTimeout():" + r);
        return r;
    }

    public void setSection(String s) {
        log.debug("set section:" + s);
        modulelistener.addDataItem("left_section", s);
    }

}
