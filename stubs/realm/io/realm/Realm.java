// Stand-in for the Realm library: a process-wide in-memory store with only the members the app calls.
package io.realm;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds every model in one static map shared by all threads and instances, and serializes writes
 * with a lock that a transaction takes and that commit, close or a failed transaction releases.
 */
public class Realm {

    /**
     * Guards STORE; one store for all threads, kept for the life of the process.
     */
    static final Object LOCK = new Object();
    private static final Map<Class<?>, List<RealmObject>> STORE = new HashMap<>();
    /**
     * Serializes write transactions across threads.
     */
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();

    private boolean inTransaction;

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * This stub leaves the body empty, unlike Realm, where init must run first to set up the
     * library.
     */
    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    /**
     * Rows of the class; the caller must hold LOCK.
     */
    static List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> rows = STORE.get(clazz);
        if (rows == null) {
            rows = new ArrayList<>();
            STORE.put(clazz, rows);
        }
        return rows;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /**
     * This stub needs no open transaction here, unlike Realm, which throws IllegalStateException
     * when an object is created outside a write transaction.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        E object = newObject(clazz);
        synchronized (LOCK) {
            table(clazz).add(object);
        }
        return object;
    }

    /**
     * Fills each declared field from the JSON key of the same name.
     */
    public <E extends RealmObject> E createObjectFromJson(Class<E> clazz, String json) {
        E object = newObject(clazz);
        try {
            JSONObject jsonObject = new JSONObject(json);
            for (Field field : clazz.getDeclaredFields()) {
                String name = field.getName();
                if (Modifier.isStatic(field.getModifiers()) || !jsonObject.has(name)) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> type = field.getType();
                if (jsonObject.isNull(name)) {
                    if (!type.isPrimitive()) {
                        field.set(object, null);
                    }
                } else if (type == String.class) {
                    field.set(object, jsonObject.getString(name));
                } else if (type == int.class || type == Integer.class) {
                    field.set(object, jsonObject.getInt(name));
                } else if (type == long.class || type == Long.class) {
                    field.set(object, jsonObject.getLong(name));
                } else if (type == double.class || type == Double.class) {
                    field.set(object, jsonObject.getDouble(name));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(object, jsonObject.getBoolean(name));
                }
            }
        } catch (JSONException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        synchronized (LOCK) {
            table(clazz).add(object);
        }
        return object;
    }

    public void delete(Class<? extends RealmObject> clazz) {
        synchronized (LOCK) {
            table(clazz).clear();
        }
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } finally {
            endTransaction();
        }
    }

    public void beginTransaction() {
        WRITE_LOCK.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        // Entering LOCK publishes the writes made in the transaction to readers on other threads.
        synchronized (LOCK) {
            endTransaction();
        }
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void close() {
        endTransaction();
    }

    private void endTransaction() {
        if (inTransaction) {
            inTransaction = false;
            WRITE_LOCK.unlock();
        }
    }

    private static <E extends RealmObject> E newObject(Class<E> clazz) {
        try {
            return clazz.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
