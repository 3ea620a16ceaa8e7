// Stand-in for the SmartKeeper model class ProcessingPoint (ru.softlogic.keeper.db.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.db.model;

import ru.softlogic.keeper.db.model.common.BaseEntity;

public class ProcessingPoint extends BaseEntity<Integer> {

    private int idProcessing;
    private String name;
    private String address;
    private double latitude;
    private double longitude;

    public int getIdProcessing() {
        return idProcessing;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
