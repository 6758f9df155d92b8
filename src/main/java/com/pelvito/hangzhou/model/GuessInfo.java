/*
 * Realm model for one guest's details, all kept as plain strings with no parsing or checks. Each
 * field is read and written through realmGet$ and realmSet$ methods, which a Realm proxy subclass
 * can override to reach the database. ApiService.getGuestReport reads all seven fields through
 * realmGet$ and sends username under the key name.
 */
package com.pelvito.hangzhou.model;

import io.realm.GuessInfoRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

/**
 * Model class for RealmDB.
 * Use to save Guest information, will use for generating guest report.
 */
public class GuessInfo extends RealmObject implements GuessInfoRealmProxyInterface {
    public String username;
    public String born_date;
    public String address;
    public String height;
    public String weight;
    public String sex;
    public String phone;

    /**
     * Only a Realm-made proxy subclass gets its object context injected here; a plain new
     * GuessInfo() stays unmanaged and uses its own fields.
     */
    public GuessInfo() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Goes through realmGet$username rather than the field, so a managed proxy returns the stored
     * value.
     */
    public String getUsername() {
        return realmGet$username();
    }

    @Override
    public String realmGet$address() {
        return address;
    }

    @Override
    public String realmGet$born_date() {
        return born_date;
    }

    @Override
    public String realmGet$height() {
        return height;
    }

    @Override
    public String realmGet$phone() {
        return phone;
    }

    @Override
    public String realmGet$sex() {
        return sex;
    }

    @Override
    public String realmGet$username() {
        return username;
    }

    @Override
    public String realmGet$weight() {
        return weight;
    }

    @Override
    public void realmSet$address(String address) {
        this.address = address;
    }

    @Override
    public void realmSet$born_date(String born_date) {
        this.born_date = born_date;
    }

    @Override
    public void realmSet$height(String height) {
        this.height = height;
    }

    @Override
    public void realmSet$phone(String phone) {
        this.phone = phone;
    }

    @Override
    public void realmSet$sex(String sex) {
        this.sex = sex;
    }

    @Override
    public void realmSet$username(String username) {
        this.username = username;
    }

    @Override
    public void realmSet$weight(String weight) {
        this.weight = weight;
    }
}
