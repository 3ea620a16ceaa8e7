// Stand-in for the kiosk's MapDescriptor (plfx.keeper.model): a map picture and the coordinates it covers.
package plfx.keeper.model;

public class MapDescriptor {

    private String name;
    private String image;
    private double minLat;
    private double maxLat;
    private double minLon;
    private double maxLon;

    private MapDescriptor() {
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    boolean covers(double lat, double lon) {
        return lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon;
    }

    @Override
    public String toString() {
        return name + " (" + image + ")";
    }
}
