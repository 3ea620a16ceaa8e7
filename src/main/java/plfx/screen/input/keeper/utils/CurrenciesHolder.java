/*
 * Holds currencies by id and remembers which one is flagged as the default; update refreshes both
 * together.
 */
package plfx.screen.input.keeper.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.softlogic.keeper.db.model.Currency;

public class CurrenciesHolder {
    private Currency defaultCurrency;
    private final Map<Integer, Currency> currencies = new HashMap<>();

    public void update(Collection<Currency> list) {
        // Reset so a default from the previous list cannot survive when the new list flags none;
        // if several currencies are flagged, the last one iterated wins.
        defaultCurrency = null;
        currencies.clear();
        for (Currency c : list) {
            currencies.put(c.getId(), c);
            if (c.getUseDefault()) {
                defaultCurrency = c;
            }
        }
    }

    public Currency getCurrency(Integer id) {
        return currencies.get(id);
    }

    public Currency getDefaultCurrency() {
        return defaultCurrency;
    }
}
