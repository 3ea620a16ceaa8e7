// Stand-in for the SmartKeeper API DTO DTOPager (ru.softlogic.keeper.api.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model;

import java.util.Collection;

public class DTOPager<T> {

    private Collection<T> values;

    public Collection<T> getValues() {
        return values;
    }
}
