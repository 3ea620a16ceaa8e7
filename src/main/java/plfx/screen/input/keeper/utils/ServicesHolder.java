/*
 * Indexes services by their Short id in a HashMap that update refills and getService reads.
 */
package plfx.screen.input.keeper.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.softlogic.keeper.db.model.Service;

public class ServicesHolder {

    private final Map<Short, Service> services;

    public ServicesHolder() {
        services = new HashMap<>();
    }

    public void update(Collection<Service> list) {

        // Clearing first makes services absent from the new list stop resolving; when ids repeat,
        // the last one wins.
        services.clear();

        for (Service s : list) {
            services.put(s.getId(), s);
        }

    }

    /**
     * Returns null for an id that is not held.
     */
    public Service getService(Short id) {
        return services.get(id);
    }
}
