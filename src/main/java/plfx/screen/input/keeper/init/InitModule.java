/*
 * Gates the keeper's authentication step on two readiness flags: the reference updater's and the
 * keeper module's. onStart checks both. If both are ready, it starts the auth module at once.
 * Otherwise it binds done to the AND of both ready properties, shows the "init" screen and waits
 * for LocalChangeListener to react when done turns true. The stoped flag, checked and set under
 * lock, lets an exit or a timeout cancel that pending start.
 */
package plfx.screen.input.keeper.init;

import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.apache.log4j.Logger;

import plfx.screen.input.keeper.Global;
import plfx.screen.input.keeper.ReferenceUpdater;
import plfx.screen.input.keeper.module.KeeperDefaultModule;
import plfx.screen.input.keeper.module.KeeperLogicModule;
import plfx.screen.input.keeper.module.KeeperScreenListener;

import ru.slkf.atm.AtmAPI;

public class InitModule extends KeeperDefaultModule implements KeeperLogicModule {
    
    private final ReferenceUpdater referenceUpdater;
    private final LocalChangeListener localChangeListener;
    /**
     * Monitor shared by the exit handler and LocalChangeListener, so setting stoped and checking
     * it do not interleave.
     */
    private final Object lock = new Object();
    /**
     * Set by the exit handler and onTimeOut; cleared again on each onStart.
     */
    private boolean stoped;
    
    /**
     * Stays false until bound in onStart. After that it is true only while both ready properties
     * are true.
     */
    private final BooleanProperty done;

    public InitModule(ReferenceUpdater updater, AtmAPI listener, Logger l) {
        super(listener, l);
        
        done = new SimpleBooleanProperty(false);
        
        referenceUpdater = updater;
        
        localChangeListener = new LocalChangeListener();
    }

    @Override
    public void onStart(boolean timeout) {
        boolean ready = true;
        // Reset so that an earlier exit or timeout does not block the start requested by this run.
        stoped = false;
        if(!referenceUpdater.isReady()) {
            log.debug("INITMODULE referenceUpdater not ready");
            ready = false;
        }
        if(!Global.getInstance().getKeeperModule().isReady()) {
            log.debug("INITMODULE KeeperModule not ready");
            ready = false;
        }
        if(!ready) {
            done.bind(Global.getInstance().getKeeperModule().getReadyProperty().and(referenceUpdater.getReadyProperty()));
            // Added after the bind, so the initial false value notifies nothing; only a later rise
            // to true reaches the listener.
            done.addListener(localChangeListener);
            
            showOrCreate("init", 
                () -> modulelistener.getScreen("keeper/init"),
                null,
                () -> new KeeperScreenListener(modulelistener, log) {

                @Override
                protected void onAction(String action, Map<String, Object> data) {
                    
                }

                @Override
                protected void onDefaultExit(Map<String, Object> data) {
                    // Under the lock, either the listener has already scheduled runKeeper, or it
                    // will find stoped set and do nothing.
                    synchronized(lock) {
                        setStoped(true);
                        done.removeListener(localChangeListener);
                        // The keeper module is told to exit only while readiness is still pending;
                        // if done is already true, the listener has taken the start path.
                        if(!done.getValue()) {
                            Global.getInstance().getKeeperModule().exit();
                        }
                    }
                }
            });
        } else {
            // Both are already ready, so the init screen is skipped and authentication starts
            // directly.
            runKeeper();
        }
    }

    private void runKeeper() {
        Global.getInstance().getKeeperModule().getAuthModule().start();
    }

    @Override
    public int getInactivityTimeout() {
        return 60;
    }

    @Override
    public void onTimeOut() {
        // Stopped is set before the listener is removed, so a readiness change arriving in between
        // does not start the keeper.
        setStoped(true);
        done.removeListener(localChangeListener);
        Global.getInstance().getKeeperModule().exit();
    }

    @Override
    public void onFinish() {
        
    }
    
    private boolean isStoped() {
        return stoped;
    }
    
    private void setStoped(boolean stoped) {
        this.stoped = stoped;
    }
    
    // Starts the keeper once everything is ready, unless the module was stopped meanwhile.
    private class LocalChangeListener implements ChangeListener<Boolean> {

        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            log.debug("changed: "+ newValue);
            // Only the rise to true matters; a change to false is logged and ignored.
            if(newValue.booleanValue()) {
                synchronized(lock) {
                    log.debug("remove listener");
                    // One-shot: removing itself keeps a later false-to-true cycle from starting
                    // the keeper a second time.
                    done.removeListener(this);
                    if(!isStoped()) {
                        log.debug("doLogin");
                        // runLater moves the start onto the JavaFX application thread, whatever
                        // thread changed the ready properties.
                        Platform.runLater(() -> runKeeper());
                    }
                }
                log.debug("------");
            }
        }
    }
}
