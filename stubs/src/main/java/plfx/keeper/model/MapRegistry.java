// Stand-in for the kiosk's MapRegistry (plfx.keeper.model): the known maps, read from <dir>/maps.json.
package plfx.keeper.model;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.core.type.TypeReference;

import ru.softlogic.smartkeeper.api.jackson.ObjectMapperFactory;

public class MapRegistry {

    private final List<MapDescriptor> maps;

    private MapRegistry(List<MapDescriptor> maps) {
        this.maps = maps;
    }

    public static MapRegistry load(File dir) {
        File f = new File(dir, "maps.json");
        if (dir == null || !f.isFile()) {
            return new MapRegistry(new ArrayList<>());
        }
        try {
            return new MapRegistry(ObjectMapperFactory.getInstance().readValue(f, new TypeReference<List<MapDescriptor>>() { }));
        } catch (IOException ex) {
            System.err.println("maps: can't read " + f + ": " + ex.getMessage());
            return new MapRegistry(new ArrayList<>());
        }
    }

    public MapDescriptor getMap(double lat, double lon) {
        for (MapDescriptor m : maps) {
            if (m.covers(lat, lon)) {
                return m;
            }
        }
        return null;
    }
}
