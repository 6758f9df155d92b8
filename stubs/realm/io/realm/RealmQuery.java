// Stand-in for the Realm library: a query over every stored object of one class.
package io.realm;

import java.util.List;

/**
 * No filters, unlike Realm's queries.
 */
public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(clazz);
    }

    @SuppressWarnings("unchecked")
    public E findFirst() {
        synchronized (Realm.LOCK) {
            List<RealmObject> rows = Realm.table(clazz);
            return rows.isEmpty() ? null : (E) rows.get(0);
        }
    }
}
