// Stand-in for the SmartKeeper API client's RequestHeadersHelper: what the client sends as headers and its callbacks.
package ru.softlogic.smartkeeper.api;

import java.util.Collection;

import ru.softlogic.keeper.db.model.ClientAccount;

public interface RequestHeadersHelper {

    enum InterfaceType { TERMINAL, WEB, MOBILE }

    String getClientLogin();

    String getClientPassword();

    String getUUID();

    long getReferenceVersion();

    String getApiUser();

    String getApiPassword();

    String getApiVersion();

    String getClientVersion();

    InterfaceType getInterfaceType();

    String getSecretKey();

    String getLocale();

    void onUpdateReferenceRequired();

    void onClientAccountsUpdated(Collection<ClientAccount> clientAccounts);

    void logRequest(String logInfo);
}
