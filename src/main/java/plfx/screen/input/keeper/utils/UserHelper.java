/*
 * Keeps the current client's login, password hash and authorization flag in one lazily created
 * instance, plus a static list of client accounts. setUserCredetials marks the client as
 * authorized, and clearUserCredetials resets all three fields.
 */
package plfx.screen.input.keeper.utils;

import java.util.ArrayList;
import java.util.Collection;

import ru.softlogic.keeper.db.model.ClientAccount;

public class UserHelper {

    private static UserHelper instance;

    /**
     * Static, so it is shared with every instance and exists before getInstance is first called.
     */
    private static final Collection<ClientAccount> clientAccounts = new ArrayList<>();

    public static UserHelper getInstance() {
        if (instance == null) {
            instance = new UserHelper();
        }
        return instance;
    }

    private UserHelper() {
    }

    private String clientLogin;
    private String clientPassword;
    private boolean authorized;

    public String getClientLogin() {
        return clientLogin;
    }

    public String getClientPasswordHash() {
        return clientPassword;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * Sets authorized to true whatever values are passed, null included.
     */
    public void setUserCredetials(String login, String passwordHash) {
        this.clientLogin = login;
        this.clientPassword = passwordHash;
        authorized = true;
    }

    public void clearUserCredetials() {
        this.clientLogin = null;
        this.clientPassword = null;
        authorized = false;
    }

    public void setClientAccounts(Collection<ClientAccount> accounts) {
        // Clearing before addAll leaves the list holding exactly the given accounts.
        clientAccounts.clear();
        clientAccounts.addAll(accounts);
    }
}
