/*
 * Realm model holding device and measurement settings in one object: measurement mode, location,
 * point count, ratio, body height and weight, paired hardware code, Bluetooth address, a drawable
 * name, guest mode and air value. Each public getter and setter calls the matching realmGet$ or
 * realmSet$ method instead of the field. A Realm proxy subclass that overrides those methods can
 * therefore read and write the database, while a plain instance just uses its fields. Apart from
 * measureMode and guestMode, every value is a String, so callers must parse numbers such as
 * coordinates themselves.
 */
package com.pelvito.hangzhou.model;

import io.realm.RealmObject;
import io.realm.SettingsRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * Model class for RealmDB.
 *
 * Use to save the following settings: <br/>
 *
 1) measurement mode<br/>
 2) location (coordinates)<br/>
 3) your height and weight<br/>
 4) air value<br/>
 5) paired hw_code<br/>
 6) guest mode - the setting of guest model on or off<br/>
 7) Bluetooth address<br/>
 */
public class Settings extends RealmObject implements SettingsRealmProxyInterface {
    /**
     * An int with no range check in the setter; a fresh unmanaged object starts at 0.
     */
    public int measureMode;
    /**
     * Latitude and longitude are kept as text, for example "30.27", and are stored exactly as
     * given, null included.
     */
    public String latitude;
    public String longitude;
    /**
     * pointCount and ratio are strings; pointCount has a public setter and is read back through
     * realmGet$pointCount.
     */
    public String pointCount;
    public String ratio;
    public String height;
    public String weight;
    /**
     * Paired hardware code; RealmService.getHWCode returns it, and uploads send it.
     */
    public String pairdHwCode;
    /**
     * Bluetooth address stored as text as given, with no format check.
     */
    public String btAddress;
    public String drawableName;
    /**
     * False on a new unmanaged object, since Java zeroes boolean fields.
     */
    public boolean guestMode;
    public String airValue;

    /**
     * Proxy subclasses get their Realm context injected here; plain instances skip it and hold
     * their values only in memory.
     */
    public Settings() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Delegating through realmGet$ lets a managed proxy return the stored value instead of this
     * field.
     */
    public int getMeasureMode() {
        return realmGet$measureMode();
    }

    public void setMeasureMode(int measureMode) {
        realmSet$measureMode(measureMode);
    }

    public String getLatitude() {
        return realmGet$latitude();
    }

    public void setLatitude(String latitude) {
        realmSet$latitude(latitude);
    }

    public String getLongitude() {
        return realmGet$longitude();
    }

    public void setLongitude(String longitude) {
        realmSet$longitude(longitude);
    }

    public void setPointCount(String pointCount) {
        realmSet$pointCount(pointCount);
    }

    public String getRatio() {
        return realmGet$ratio();
    }

    public void setRatio(String ratio) {
        realmSet$ratio(ratio);
    }

    public String getHeight() {
        return realmGet$height();
    }

    public void setHeight(String height) {
        realmSet$height(height);
    }

    public String getWeight() {
        return realmGet$weight();
    }

    public void setWeight(String weight) {
        realmSet$weight(weight);
    }

    public String getPairdHwCode() {
        return realmGet$pairdHwCode();
    }

    public void setPairdHwCode(String pairdHwCode) {
        realmSet$pairdHwCode(pairdHwCode);
    }

    public String getBtAddress() {
        return realmGet$btAddress();
    }

    public void setBtAddress(String btAddress) {
        realmSet$btAddress(btAddress);
    }

    public String getDrawableName() {
        return realmGet$drawableName();
    }

    public void setDrawableName(String drawableName) {
        realmSet$drawableName(drawableName);
    }

    /**
     * Returns false for a new unmanaged object unless setGuestMode(true) was called.
     */
    public boolean getGuestMode() {
        return realmGet$guestMode();
    }

    public void setGuestMode(boolean guestMode) {
        realmSet$guestMode(guestMode);
    }

    public String getAirValue() {
        return realmGet$airValue();
    }

    public void setAirValue(String airValue) {
        realmSet$airValue(airValue);
    }

    /**
     * The realmGet$ and realmSet$ methods below are the only ones that touch the fields directly;
     * every public accessor above routes through them.
     */
    @Override
    public String realmGet$airValue() {
        return airValue;
    }

    @Override
    public String realmGet$btAddress() {
        return btAddress;
    }

    @Override
    public String realmGet$drawableName() {
        return drawableName;
    }

    @Override
    public boolean realmGet$guestMode() {
        return guestMode;
    }

    @Override
    public String realmGet$height() {
        return height;
    }

    @Override
    public String realmGet$latitude() {
        return latitude;
    }

    @Override
    public String realmGet$longitude() {
        return longitude;
    }

    @Override
    public int realmGet$measureMode() {
        return measureMode;
    }

    @Override
    public String realmGet$pairdHwCode() {
        return pairdHwCode;
    }

    @Override
    public String realmGet$pointCount() {
        return pointCount;
    }

    @Override
    public String realmGet$ratio() {
        return ratio;
    }

    @Override
    public String realmGet$weight() {
        return weight;
    }

    @Override
    public void realmSet$airValue(String airValue) {
        this.airValue = airValue;
    }

    @Override
    public void realmSet$btAddress(String btAddress) {
        this.btAddress = btAddress;
    }

    @Override
    public void realmSet$drawableName(String drawableName) {
        this.drawableName = drawableName;
    }

    @Override
    public void realmSet$guestMode(boolean guestMode) {
        this.guestMode = guestMode;
    }

    @Override
    public void realmSet$height(String height) {
        this.height = height;
    }

    @Override
    public void realmSet$latitude(String latitude) {
        this.latitude = latitude;
    }

    @Override
    public void realmSet$longitude(String longitude) {
        this.longitude = longitude;
    }

    @Override
    public void realmSet$measureMode(int measureMode) {
        this.measureMode = measureMode;
    }

    @Override
    public void realmSet$pairdHwCode(String pairdHwCode) {
        this.pairdHwCode = pairdHwCode;
    }

    @Override
    public void realmSet$pointCount(String pointCount) {
        this.pointCount = pointCount;
    }

    @Override
    public void realmSet$ratio(String ratio) {
        this.ratio = ratio;
    }

    @Override
    public void realmSet$weight(String weight) {
        this.weight = weight;
    }
}
