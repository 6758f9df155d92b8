package io.realm;

/**
 * Accessor contract for a stored guest record: each field has a realmGet$/realmSet$ pair, and
 * every value, including height, weight and born_date, is held as a String.
 */
public interface GuessInfoRealmProxyInterface {
    public String realmGet$sex();
    public void realmSet$sex(String value);
    public String realmGet$address();
    public void realmSet$address(String value);
    public String realmGet$height();
    public void realmSet$height(String value);
    public String realmGet$weight();
    public void realmSet$weight(String value);
    public String realmGet$username();
    public void realmSet$username(String value);
    public String realmGet$phone();
    public void realmSet$phone(String value);
    public String realmGet$born_date();
    public void realmSet$born_date(String value);
}
