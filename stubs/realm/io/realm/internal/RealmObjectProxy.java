// Stand-in for the Realm library: the interface of generated model proxies (the stand-in store makes none).
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
