/*
 * Persists one collection of T to a file through the Jackson ObjectMapper from ObjectMapperFactory
 * and holds that collection in memory between calls. load replaces the held data with the file's
 * contents, setReference replaces it directly, and store writes whatever is held, so changes reach
 * disk only when store is called.
 */
package plfx.screen.input.keeper.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import ru.softlogic.smartkeeper.api.jackson.ObjectMapperFactory;

public class ReferenceStorage<T> {

    private File file;
    private Collection<T> data;
    private Class<T> clazz;

    public ReferenceStorage(File f, Class<T> cl) throws IOException {
        if (f == null)
            throw new NullPointerException("File is null");
        file = f;
        clazz = cl;
    }

    public void setReference(Collection<T> req){
        data = req;
    }

    public void load() throws IOException {
        if (file.exists()) {
            ObjectMapper mapper = ObjectMapperFactory.getInstance();
            // Building a collection type from clazz lets Jackson turn each element into T; a
            // missing file leaves data null rather than empty.
            CollectionType javaType = mapper.getTypeFactory().
                    constructCollectionType(Collection.class, clazz);
            data = mapper.readValue(file, javaType);
        }
        else
            data = null;
    }

    public void store() throws IOException {
        if (!file.exists())
            file.createNewFile();
        ObjectMapper mapper = ObjectMapperFactory.getInstance();
        mapper.writeValue(file, data);
    }

    public void reset() throws IOException {
        data = null;
        store();
    }

    public Collection<T> getReference(){
        return data;
    }
}
