/*
 * Runs the keeper sign-in as a chain of screens: login, password, recover, pin and secret. Each is
 * shown through showOrCreate with a listener that reacts to actions such as "next", "back" and
 * "recoverStart". Server calls go through modulelistener.execute: the first lambda produces a
 * value that the success callback receives, and every failure callback passes to onException. The
 * saved* fields carry the entered login, password and server responses between screens, while
 * pinMode and recoverFrom record which path led to the shared pin and recover screens. A finished
 * login hands control to the home module, first passing through the secret screen when the client
 * has no secret key.
 */
package plfx.screen.input.keeper.login;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import plfx.screen.input.keeper.Global;
import plfx.screen.input.keeper.module.KeeperDefaultModule;
import plfx.screen.input.keeper.module.KeeperScreenListener;

import ru.slkf.atm.AtmAPI;
import ru.softlogic.input.model.InputElement;
import ru.softlogic.keeper.api.model.client.DTORegistrationInfo;
import ru.softlogic.keeper.api.model.client.domain.DTOClientDescription;
import ru.softlogic.keeper.api.model.client.domain.DTOLoginPin;
import ru.softlogic.keeper.api.model.client.domain.DTOSecureLogin;
import ru.softlogic.smartkeeper.api.exception.KeeperApiException;

public class AuthModule extends KeeperDefaultModule {
    
    /**
     * Pin challenge from doLogin; doLoginPin sends it back when a pin is submitted in Auth mode.
     */
    private DTOLoginPin savedLoginPin;
    /**
     * Login field carried across screens; the password, recover and pin steps read it through
     * getValue.
     */
    private InputElement savedLogin;
    /**
     * Password from the password screen, sent again together with the pin in Auth mode.
     */
    private InputElement savedPassword;
    /**
     * Registration response, needed by doRegisterPin and for its getCode2 SMS id afterwards.
     */
    private DTORegistrationInfo savedRegPin;
    /**
     * Selects which server call the shared pin screen makes on "next".
     */
    private PinMode pinMode;
    /**
     * Screen that opened recovery, so "back" on the recover screen returns to it.
     */
    private RecoverFrom recoverFrom;
    /**
     * True only until the first login screen after a start without timeout; login consumes it.
     */
    private boolean showLoginPopup;
    
    private enum PinMode {
        Auth, Register
    }
    
    private enum RecoverFrom {
        Login, Password;
    }

    public AuthModule(AtmAPI modulelistener, Logger log) {
        super(modulelistener, log);
    }

    @Override
    public void onStart(boolean timeout) {
        // After a timeout the first login screen receives selectFirstField false; otherwise it
        // receives true.
        showLoginPopup = !timeout;
        login(null);
    }

    @Override
    public void onFinish() {
        resetData();
    }
    
    /**
     * Clears all cross-screen state except showLoginPopup, which onStart and login manage on their
     * own.
     */
    private void resetData() {
        savedLoginPin = null;
        savedPassword = null;
        savedLogin = null;
        savedRegPin = null;
        pinMode = null;
        recoverFrom = null;
    }
    
    protected void login(InputElement input) {
        // Each return to login discards the previous attempt, including saved responses and modes;
        // a given login is restored right after.
        resetData();
        Map<String, Object> map = new HashMap<>();
        // With null (fresh start or timeout) savedLogin stays cleared; a non-null input keeps the
        // login that was typed before.
        if(input != null) {
            savedLogin = input;
        }
        map.put("selectFirstField", showLoginPopup);
        // Consumed once. For example, onStart(false) gives true to the first screen, and any later
        // login(...) call sends false.
        if(showLoginPopup) {
            showLoginPopup = false;
        }
        showOrCreate("login", 
            () -> modulelistener.getScreen("keeper/auth/login"),
            () -> modulelistener.getScreenDescription("forms/auth/login"),
            () -> new KeeperScreenListener(modulelistener, log) {

                @Override
                protected void onDefaultExit(Map<String, Object> data) {
                    Global.getInstance().getKeeperModule().exit();
                }

                @Override
                protected void onAction(String action, Map<String, Object> data) {
                    switch(action) {
                        // Recovery started here makes "back" on the recover screen return to
                        // login.
                        case "recoverStart": {
                            recoverFrom = RecoverFrom.Login;
                            recover((InputElement) data.get("login"));
                            break;
                        }
                    case "next": {
                            // Saved before the async call, because both lambdas below read
                            // savedLogin rather than the data map.
                            savedLogin = (InputElement) data.get("login");
                            modulelistener.execute(() -> {
                                    String login = savedLogin.getValue();
                                    return Global.getInstance().isExist(login);
                                },
                                (exist) -> {
                                    // A known login goes to password with no SMS id; an unknown
                                    // one starts registration instead.
                                    if(exist) {
                                        password(null);
                                    } else {
                                        modulelistener.execute(() -> {
                                                String login = savedLogin.getValue();
                                                return Global.getInstance().doRegister(login);
                                            }, 
                                            (reg) -> {
                                                // The registration logic code picks the next step:
                                                // pin confirmation, password with an SMS id, or a
                                                // manual-registration dialog that leads back to
                                                // login. Any other code leaves the current screen
                                                // showing.
                                                switch(reg.getCodeRegLogic()) {
                                                    case "PinAccept": {
                                                        savedRegPin = reg;
                                                        pin(reg);
                                                        break;
                                                    }
                                                    case "Auto": {
                                                        String smsId = reg.getCode();
                                                        // In Auto mode the registration code itself is the
                                                        // SMS id, which password stores as register_smsid.
                                                        password(smsId);
                                                        break;
                                                    }
                                                    case "Manual": {
                                                        modulelistener.showDialog("register/manual", (i) -> {
                                                            log.debug("dialog result: " + i);
                                                            login(savedLogin);
                                                        });
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                            }, (ex) -> {
                                                onException(ex);
                                            });
                                    }
                                }, (ex) -> {
                                    onException(ex);
                                });
                            break;
                        }
                        default:
                            break;
                    }
                }
            }, map);
    }
    
    protected void password(String smsId) {
        // With null, any register_smsid left from an earlier registration is removed, so the
        // password screen does not see a stale id.
        if(smsId != null) {
            modulelistener.addDataItem("register_smsid", smsId);
        } else {
            modulelistener.removeDataItem("register_smsid");
        }
        showOrCreate("password", 
            () -> modulelistener.getScreen("keeper/auth/password"),
            () -> modulelistener.getScreenDescription("forms/auth/password"), 
            () -> new KeeperScreenListener(modulelistener, log) {

                @Override
                protected void onDefaultExit(Map<String, Object> data) {
                    // Going back keeps the login that was entered.
                    login(savedLogin);
                }

                @Override
                protected void onAction(String action, Map<String, Object> data) {
                    switch(action) {
                    case "recoverStart": {
                            recoverFrom = RecoverFrom.Password;
                            recover(savedLogin);
                            break;
                        }
                    case "next": {
                            // Kept because Auth-mode pin verification sends the password again.
                            savedPassword = (InputElement) data.get("password");
                            modulelistener.execute(() -> {
                                    String login = savedLogin.getValue();
                                    String password = savedPassword.getValue();
                                    DTOSecureLogin resp = Global.getInstance().doLogin(login, password);
                                    // Points are loaded while still inside the first lambda,
                                    // before the result reaches the callback. A failure there goes
                                    // to onException like a failed login.
                                    if(resp.getDtoClientDescription() != null) {
                                        backgroundTaskOnSuccessAuth();
                                    }
                                    return resp;
                                }, 
                                (login) -> {
                                    // A client description means login is complete. Without one,
                                    // the server wants a pin, and its challenge is saved for
                                    // doLoginPin.
                                    if(login.getDtoClientDescription() != null) {
                                        successAuth(login.getDtoClientDescription());
                                    } else {
                                        savedLoginPin = login.getDtoPin();
                                        pin(login.getDtoPin());
                                    }
                                }, (ex) -> {
                                    onException(ex);
                                });
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
    }
    
    public void recover(InputElement input) {
        Map<String, Object> map = new HashMap<>();
        // Assigned even when null, which drops any earlier saved login.
        savedLogin = input;
        // The login goes to the recover screen only when one is known.
        if(input != null) {
            map.put("login", input);
        }
        showOrCreate("recover", 
            () -> modulelistener.getScreen("keeper/auth/recover"),
            () -> modulelistener.getScreenDescription("forms/auth/recover"),
            () -> new KeeperScreenListener(modulelistener, log) {

                @Override
                protected void onDefaultExit(Map<String, Object> data) {
                    Global.getInstance().getKeeperModule().exit();
                }

                @Override
                protected void onAction(String action, Map<String, Object> data) {
                    switch(action) {
                    case "back": {
                            // Returns to the screen that opened recovery; going back to password
                            // through password(null) also clears register_smsid.
                            switch(recoverFrom) {
                                case Login: {
                                    login(savedLogin);
                                    break;
                                }
                                case Password: {
                                    password(null);
                                    break;
                                }
                            }
                            break;
                        }
                    case "next": {
                            modulelistener.execute(() -> {
                                    // The login typed on the recover screen replaces savedLogin,
                                    // so the following password step uses it.
                                    savedLogin = (InputElement) data.get("login");
                                    String login = savedLogin.getValue();
                                    // The recover form's "password" field is what doRecover
                                    // receives as the secret.
                                    String secret = ((InputElement) data.get("password")).getValue();
                                    return Global.getInstance().doRecover(login, secret);
                                }, (smsId) -> {
                                    // The SMS id is stored as recover_smsid, and after the dialog
                                    // it is also passed to password, which stores it as
                                    // register_smsid.
                                    modulelistener.addDataItem("recover_smsid", smsId);
                                    modulelistener.showDialog("recover/sms", (i) -> {
                                        log.debug("dialog result: " + i);
                                        password(smsId);
                                    });
                                }, (ex) -> {
                                    onException(ex);
                                });
                            break;
                        }
                        default:
                            break;
                    }
                }
            }, map);
    }
    
    private void showPin() {
        showOrCreate("pin", 
            () -> modulelistener.getScreen("keeper/auth/pin"),
            () -> modulelistener.getScreenDescription("forms/auth/pin"),
            () -> new KeeperScreenListener(modulelistener, log) {
                
                @Override
                protected void onDefaultExit(Map<String, Object> data) {
                    Global.getInstance().getKeeperModule().exit();
                }
                
                @Override
                protected void onAction(String action, Map<String, Object> data) {
                    switch(action) {
                        case "back": {
                            start();
                            break;
                        }
                        case "next": {
                            // pinMode was set by whichever pin overload opened this screen.
                            switch(pinMode) {
                                case Auth: {
                                    modulelistener.execute(() -> {
                                            final InputElement pin = (InputElement) data.get("pin");
                                            log.debug("pin entered");
                                            // The entered pin is sent with the saved challenge,
                                            // login and password; a null result leaves the pin
                                            // screen showing with no message.
                                            DTOClientDescription resp = Global.getInstance().doLoginPin(savedLoginPin, savedLogin.getValue(), savedPassword.getValue(), pin.getValue());
                                            if(resp != null) {
                                                backgroundTaskOnSuccessAuth();
                                            }
                                            return resp;
                                        }, (loginData) -> {
                                            if(loginData != null) {
                                                successAuth(loginData);
                                            }
                                        }, (ex) -> {
                                            onException(ex);
                                        });
                                        break;
                                }
                                case Register: {
                                    modulelistener.execute(() -> {
                                            final InputElement pin = (InputElement) data.get("pin");
                                            log.debug("pin entered");
                                            return Global.getInstance().doRegisterPin(savedRegPin, pin.getValue());
                                        }, (res) -> {
                                            // The next SMS id is the saved registration's second
                                            // code, not anything in the doRegisterPin result.
                                            String smsId = savedRegPin.getCode2();
                                            password(smsId);
                                        }, (ex) -> {
                                            onException(ex);
                                        });
                                        break;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        );
    }
    
    /**
     * Chosen by argument type: a login challenge selects Auth mode and exposes its message code as
     * pin_smsid.
     */
    public void pin(DTOLoginPin loginPin) {
        pinMode = PinMode.Auth;
        modulelistener.addDataItem("pin_smsid", loginPin.getMsgCode());
        showPin();
    }
    
    /**
     * A registration response selects Register mode and exposes its code as pin_smsid.
     */
    public void pin(DTORegistrationInfo regPin) {
        pinMode = PinMode.Register;
        modulelistener.addDataItem("pin_smsid", regPin.getCode());
        showPin();
    }

    @Override
    public void onTimeOut() {
        // A timeout on the login screen leaves the keeper. On any other screen it restarts at an
        // empty login, with selectFirstField false because the first login already consumed the
        // flag.
        if(isCurrent("login")) {
            Global.getInstance().getKeeperModule().exit();
        } else {
            login(null);
        }
    }
    
    /**
     * Declared to throw so that it runs only inside execute lambdas, where failures reach
     * onException.
     */
    private void backgroundTaskOnSuccessAuth() throws Exception {
        Global.getInstance().getKeeperModule().getMenuReceiptModule().setPoints(Global.getInstance().doGetPoints());
    }
    
    private void successAuth(DTOClientDescription loginData) {
        // Clients that already have a secret key go home. Others set one first, and saveSecret
        // calls this method again once the key is stored.
        if(loginData.isHasClientSecretKey()) {
            Global.getInstance().getKeeperModule().getHomeModule().onLogin(loginData);
            Global.getInstance().getKeeperModule().getHomeModule().start();
        } else {
            enterSecret();
        }
    }
    
    private void enterSecret() {
        showOrCreate("secret", 
            () -> modulelistener.getScreen("keeper/auth/secret"),
            () -> modulelistener.getScreenDescription("forms/auth/secret"),
            () -> new KeeperScreenListener(modulelistener, log) {
                
                @Override
                protected void onDefaultExit(Map<String, Object> data) {
                    Global.getInstance().getKeeperModule().exit();
                }

                @Override
                protected void onAction(String action, Map<String, Object> data) {
                    switch(action) {
                    case "back": {
                            Global.getInstance().getKeeperModule().logout(false);
                            break;
                        }    
                    case "next": {
                            String secret = ((InputElement) data.get("secret")).getValue();
                            String secret2 = ((InputElement) data.get("secret2")).getValue();
                            // Both entries must match. On a mismatch a dialog is shown, and
                            // closing it rebuilds the secret screen.
                            if(secret.equals(secret2)) {
                                saveSecret(secret);
                            } else {
                                modulelistener.showDialog("auth/secretdiff", (i) -> enterSecret());
                            }
                            break;
                        }
                    default:
                        break;
                }
                }
            }
        );
    }
    
    private void saveSecret(String value) {
        modulelistener.execute(() -> Global.getInstance().setSecret(value),
                (res) -> {
                    if(res) {
                        // The cached description is marked, so the repeated successAuth goes home
                        // instead of back to the secret screen.
                        Global.getInstance().getClientDescription().setHasClientSecretKey(true);
                        successAuth(Global.getInstance().getClientDescription());
                    } else {
                        // A rejected secret logs out after the dialog is dismissed.
                        modulelistener.showDialog("auth/secretfail", 
                            (i) -> Global.getInstance().getKeeperModule().logout(false));
                    }
                },
                (e) -> {
                    onException(e);
                });
    }
    
    private void onException(Exception ex) {
        boolean fatal = false;
        String dialog;
        // Three cases. Keeper API errors show login/fail with the server message as fail_message,
        // and IOException shows system/noconnect; both leave the current screen for a retry. Any
        // other exception shows system/error and exits the keeper once dismissed.
        if(ex instanceof KeeperApiException) {
            KeeperApiException e = (KeeperApiException) ex;
            dialog = "login/fail";
            modulelistener.addDataItem("fail_message", e.getMessage());
            log.debug("code: " + e.getMessageCode());
            log.error("Login error:" + e.getMessage(), ex);
        } else if(ex instanceof IOException) {
            dialog = "system/noconnect";
        } else {
            dialog = "system/error";
            fatal = true;
        }
        if(fatal){
            modulelistener.showDialog(dialog, (i) -> {
                log.debug("dialog result: " + i);
                Global.getInstance().getKeeperModule().exit();
            });
        } else {
            modulelistener.showDialog(dialog, (i) -> {
                    log.debug("dialog result: " + i);
            });
        }
    }
}
