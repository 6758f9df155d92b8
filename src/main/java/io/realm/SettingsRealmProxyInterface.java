/*
 * Declares accessor pairs for a stored settings record; most values, including coordinates and
 * counts, are held as Strings, while measureMode is an int and guestMode a boolean.
 */
package io.realm;

public interface SettingsRealmProxyInterface {
    /**
     * measureMode is the only numeric field, so longitude, latitude, pointCount and ratio must be
     * parsed from their String form before any arithmetic.
     */
    public int realmGet$measureMode();
    public void realmSet$measureMode(int value);
    public String realmGet$height();
    public void realmSet$height(String value);
    public String realmGet$weight();
    public void realmSet$weight(String value);
    public String realmGet$airValue();
    public void realmSet$airValue(String value);
    public String realmGet$longitude();
    public void realmSet$longitude(String value);
    public String realmGet$latitude();
    public void realmSet$latitude(String value);
    public String realmGet$pointCount();
    public void realmSet$pointCount(String value);
    public String realmGet$ratio();
    public void realmSet$ratio(String value);
    public String realmGet$pairdHwCode();
    public void realmSet$pairdHwCode(String value);
    public String realmGet$btAddress();
    public void realmSet$btAddress(String value);
    public String realmGet$drawableName();
    public void realmSet$drawableName(String value);
    public boolean realmGet$guestMode();
    public void realmSet$guestMode(boolean value);
}
