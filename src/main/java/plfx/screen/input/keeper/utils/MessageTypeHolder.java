/*
 * Indexes message types by short id; looking a type up by its code is a linear scan.
 */
package plfx.screen.input.keeper.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.softlogic.keeper.db.model.MessageType;

public class MessageTypeHolder {
    private final Map<Short, MessageType> items = new HashMap<>();

    public void update(Collection<MessageType> list){
        items.clear();
        for (MessageType s : list){
            items.put(s.getId(), s);
        }
    }

    public MessageType getMessageType(Short id){
        return items.get(id);
    }

    public MessageType getMessageTypeByCode(String code){
        // Calling equals on code puts the null check on the argument: a null code throws, while a
        // type with a null code simply never matches.
        for (MessageType s : items.values())
            if (code.equals(s.getCode()))
             return s;
        return null;
    }

    public Collection<MessageType> getAll(){
        return items.values();
    }
}
