/*
 * Second login step confirmed by a code: getMsgCode passes the server's code through, and confirm
 * sends the entered pin to Global, storing the login and password hash only when a session comes
 * back.
 */
package plfx.screen.input.keeper;

import plfx.screen.input.keeper.utils.UserHelper;

import ru.slkf.api.KeeperApiLoginPin;
import ru.slkf.api.KeeperApiSession;
import ru.softlogic.keeper.api.model.client.domain.DTOLoginPin;

/**
 * Подтверждение входа пин-кодом из SMS.
 */
public class LoginPinImpl implements KeeperApiLoginPin {

    private final Global global;
    private final String login;
    private final String passwordHash;
    private final DTOLoginPin loginPin;

    public LoginPinImpl(Global global, String login, String passwordHash, DTOLoginPin loginPin) {
        this.global = global;
        this.login = login;
        this.passwordHash = passwordHash;
        this.loginPin = loginPin;
    }

    @Override
    public String getMsgCode() {
        return loginPin.getMsgCode();
    }

    @Override
    public KeeperApiSession confirm(String pin) throws Exception {
        // An exception from Global leaves the stored credentials untouched and reaches the caller.
        KeeperApiSession session = global.loginPin(loginPin, pin);
        if (session != null) {
            UserHelper.getInstance().setUserCredetials(login, passwordHash);
        }
        return session;
    }
}
