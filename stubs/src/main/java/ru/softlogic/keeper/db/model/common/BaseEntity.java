// Stand-in helper (not in the real library): the id, the deleted flag and the id equality the SmartKeeper model classes share.
package ru.softlogic.keeper.db.model.common;

import java.util.Objects;

public abstract class BaseEntity<K> implements Deletable {

    protected K id;
    protected boolean deleted;

    protected BaseEntity() {
    }

    protected BaseEntity(K id) {
        this.id = id;
    }

    public K getId() {
        return id;
    }

    public void setId(K id) {
        this.id = id;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o != null && o.getClass() == getClass() && Objects.equals(id, ((BaseEntity<?>) o).id));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id;
    }
}
