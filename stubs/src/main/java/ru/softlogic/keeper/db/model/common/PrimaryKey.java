// Stand-in for the SmartKeeper model marker PrimaryKey (ru.softlogic.keeper.db.model.common): a reference row known by its key only.
package ru.softlogic.keeper.db.model.common;

public interface PrimaryKey {
}
