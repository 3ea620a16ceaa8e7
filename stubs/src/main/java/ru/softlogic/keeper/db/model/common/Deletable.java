// Stand-in for the SmartKeeper model interface Deletable (ru.softlogic.keeper.db.model.common): a reference row the server may mark deleted.
package ru.softlogic.keeper.db.model.common;

public interface Deletable {

    boolean isDeleted();
}
