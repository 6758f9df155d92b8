// Stand-in for the Realm library: a live view of the stored objects of one class.
package io.realm;

public class RealmResults<E extends RealmObject> {

    private final Class<E> clazz;

    RealmResults(Class<E> clazz) {
        this.clazz = clazz;
    }

    public int size() {
        synchronized (Realm.LOCK) {
            return Realm.table(clazz).size();
        }
    }

    @SuppressWarnings("unchecked")
    public E get(int location) {
        synchronized (Realm.LOCK) {
            return (E) Realm.table(clazz).get(location);
        }
    }

    /**
     * Unlike Realm, needs no write transaction.
     */
    public boolean deleteAllFromRealm() {
        synchronized (Realm.LOCK) {
            boolean deleted = !Realm.table(clazz).isEmpty();
            Realm.table(clazz).clear();
            return deleted;
        }
    }
}
