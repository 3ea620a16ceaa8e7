/*
 * Exposes a logged-in client's login and spendable balance to the terminal, read from the client
 * description.
 */
package plfx.screen.input.keeper;

import ru.slkf.api.KeeperApiSession;
import ru.softlogic.keeper.api.model.client.domain.DTOClientDescription;
import ru.softlogic.keeper.db.model.ClientAccount;

/**
 * Сессия клиента Кипера для терминала.
 */
public class SessionImpl implements KeeperApiSession {

    private final DTOClientDescription clientDescription;

    public SessionImpl(Global global, DTOClientDescription clientDescription) {
        this.clientDescription = clientDescription;
    }

    @Override
    public String getLogin() {
        return clientDescription.getClient().getLogin();
    }

    @Override
    public long getBalance() {
        // Sums balance minus reserve over all accounts; with none the result is 0, and accounts of
        // 5000 with 1000 reserved and 300 with none give 4300.
        long balance = 0;
        for (ClientAccount a : clientDescription.getAccounts()) {
            balance += a.getBalance() - a.getReserve();
        }
        return balance;
    }
}
