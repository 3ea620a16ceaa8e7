// Stand-in for the SmartKeeper API DTO DTOClientDescription (ru.softlogic.keeper.api.model.client.domain): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.client.domain;

import java.util.Collection;
import java.util.Map;

import ru.softlogic.keeper.db.model.Client;
import ru.softlogic.keeper.db.model.ClientAccount;
import ru.softlogic.keeper.db.model.OperationTypeMenuRoot;

public class DTOClientDescription {

    private Client client;
    private ClientAccount account;
    private Collection<ClientAccount> accounts;
    private Collection<OperationTypeMenuRoot> menuRoot;
    private Map<Short, Integer> cashSourceMenuProfiles;
    private boolean hasClientSecretKey;

    public DTOClientDescription() {
    }

    public DTOClientDescription(Client client, Collection<ClientAccount> accounts, Collection<OperationTypeMenuRoot> menuRoot,
            Map<Short, Integer> cashSourceMenuProfiles, boolean hasClientSecretKey) {
        this.client = client;
        this.account = accounts.isEmpty() ? null : accounts.iterator().next();
        this.accounts = accounts;
        this.menuRoot = menuRoot;
        this.cashSourceMenuProfiles = cashSourceMenuProfiles;
        this.hasClientSecretKey = hasClientSecretKey;
    }

    public Client getClient() {
        return client;
    }

    public ClientAccount getAccount() {
        return account;
    }

    public Collection<ClientAccount> getAccounts() {
        return accounts;
    }

    public Collection<OperationTypeMenuRoot> getMenuRoot() {
        return menuRoot;
    }

    public Map<Short, Integer> getCashSourceMenuProfiles() {
        return cashSourceMenuProfiles;
    }

    public boolean isHasClientSecretKey() {
        return hasClientSecretKey;
    }

    public void setHasClientSecretKey(boolean hasClientSecretKey) {
        this.hasClientSecretKey = hasClientSecretKey;
    }
}
