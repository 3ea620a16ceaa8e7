// Stand-in for the kiosk's PointInfo (ru.slkf.atm): the processing point the terminal belongs to.
package ru.slkf.atm;

public class PointInfo {

    private final int pointId;

    public PointInfo(int pointId) {
        this.pointId = pointId;
    }

    public int getPointId() {
        return pointId;
    }
}
