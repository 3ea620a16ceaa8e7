// Stand-in for the SmartKeeper API DTO DTOPoints (ru.softlogic.keeper.api.model.reference.domain): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.reference.domain;

import java.util.List;

import ru.softlogic.keeper.db.model.ProcessingPoint;

public class DTOPoints {

    private List<ProcessingPoint> points;

    public List<ProcessingPoint> getPoints() {
        return points;
    }
}
