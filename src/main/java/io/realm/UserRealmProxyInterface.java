package io.realm;

/**
 * Accessor contract for the logged-in user; points is the only int field, every other value is a
 * String.
 */
public interface UserRealmProxyInterface {
    /**
     * One getter and setter pair per stored field, named in Realm's realmGet$/realmSet$ form.
     */
    public String realmGet$username();
    public void realmSet$username(String value);
    public String realmGet$sex();
    public void realmSet$sex(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    /**
     * points is an int, so it defaults to 0 rather than null.
     */
    public int realmGet$points();
    public void realmSet$points(int value);
    public String realmGet$token();
    public void realmSet$token(String value);
    public String realmGet$address();
    public void realmSet$address(String value);
    public String realmGet$serial();
    public void realmSet$serial(String value);
}
