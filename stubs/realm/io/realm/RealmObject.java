// Stand-in for the Realm library: base class of the stored models.
package io.realm;

/**
 * Empty here, unlike Realm's class.
 */
public abstract class RealmObject {
}
