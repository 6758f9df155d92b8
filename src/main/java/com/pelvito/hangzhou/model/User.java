/*
 * Realm model for the logged-in user, keyed by username. All fields are private, so outside code
 * reaches them only through the public getters and setters. Those in turn call the realmGet$ and
 * realmSet$ methods, which a Realm proxy can override to use the database. The token has a public
 * getter but is written only through realmSet$token, and serial is set through setSerial.
 */
package com.pelvito.hangzhou.model;

import io.realm.RealmObject;
import io.realm.UserRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

/**
 * Model class for RealmDB.
 * Use to save user information after log-in.
 */
public class User extends RealmObject implements UserRealmProxyInterface {
    /**
     * Primary key, so username must be unique among stored User objects.
     */
    @PrimaryKey
    private String username;
    private String sex;
    private String name;
    /**
     * An int, so a new unmanaged User starts with 0 points; setPoints accepts any value, negatives
     * included.
     */
    private int points;
    private String token;

    private String address;
    private String serial;

    /**
     * Injects the Realm context only for proxy subclasses; a plain new User() holds its values in
     * memory.
     */
    public User() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getSex() {
        return realmGet$sex();
    }

    public void setSex(String sex) {
        realmSet$sex(sex);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public String getUsername() {
        return realmGet$username();
    }

    public void setUsername(String username) {
        realmSet$username(username);
    }

    public int getPoints() {
        return realmGet$points();
    }

    public void setPoints(int points) {
        realmSet$points(points);
    }

    /**
     * Reads through realmGet$token so a managed object returns the stored token; if the token was
     * never set, this is null.
     */
    public String getToken() {
        return realmGet$token();
    }

    public String getAddress() {
        return realmGet$address();
    }

    public void setAddress(String address) {
        realmSet$address(address);
    }

    public void setSerial(String serial) {
        realmSet$serial(serial);
    }
    public String getSerial() {
        return realmGet$serial();
    }

    @Override
    public String realmGet$address() {
        return address;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public int realmGet$points() {
        return points;
    }

    @Override
    public String realmGet$serial() {
        return serial;
    }

    @Override
    public String realmGet$sex() {
        return sex;
    }

    @Override
    public String realmGet$token() {
        return token;
    }

    @Override
    public String realmGet$username() {
        return username;
    }

    @Override
    public void realmSet$address(String address) {
        this.address = address;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$points(int points) {
        this.points = points;
    }

    @Override
    public void realmSet$serial(String serial) {
        this.serial = serial;
    }

    @Override
    public void realmSet$sex(String sex) {
        this.sex = sex;
    }

    @Override
    public void realmSet$token(String token) {
        this.token = token;
    }

    @Override
    public void realmSet$username(String username) {
        this.username = username;
    }
}
