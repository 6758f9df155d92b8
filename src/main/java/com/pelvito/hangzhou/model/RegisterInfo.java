/*
 * Realm model for the data entered at registration, with every field a String. Fields are reached
 * through the realmGet$ and realmSet$ pairs so that a Realm proxy can back them with the database.
 * ApiService.doUserRegister reads most of them to build the registration request, sending email
 * under both username and email, and username under name.
 */
package com.pelvito.hangzhou.model;

import io.realm.RealmObject;
import io.realm.RegisterInfoRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

/**
 * Model class for RealmDB.
 * Use to save user registration information.
 */
public class RegisterInfo extends RealmObject implements RegisterInfoRealmProxyInterface {
    public String username;
    public String password;
    /**
     * Primary key, so stored RegisterInfo objects must have distinct emails; it is also the
     * username sent at registration.
     */
    @PrimaryKey
    public String email;
    public String phone;

    public String address;
    public String sex;
    /**
     * doUserRegister puts this value under hw_code, then puts its own hw_code argument under the
     * same key, and the later put replaces this one in the request.
     */
    public String hw_code;

    public String referrals;
    /**
     * doUserRegister does not read height or weight.
     */
    public String height;
    public String weight;
    public String born_date;

    /**
     * Injects the Realm object context only when this is a proxy subclass; plain instances skip
     * it.
     */
    public RegisterInfo() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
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
    public String realmGet$email() {
        return email;
    }

    @Override
    public String realmGet$height() {
        return height;
    }

    @Override
    public String realmGet$hw_code() {
        return hw_code;
    }

    @Override
    public String realmGet$password() {
        return password;
    }

    @Override
    public String realmGet$phone() {
        return phone;
    }

    @Override
    public String realmGet$referrals() {
        return referrals;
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
    public void realmSet$email(String email) {
        this.email = email;
    }

    @Override
    public void realmSet$height(String height) {
        this.height = height;
    }

    @Override
    public void realmSet$hw_code(String hw_code) {
        this.hw_code = hw_code;
    }

    @Override
    public void realmSet$password(String password) {
        this.password = password;
    }

    @Override
    public void realmSet$phone(String phone) {
        this.phone = phone;
    }

    @Override
    public void realmSet$referrals(String referrals) {
        this.referrals = referrals;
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
