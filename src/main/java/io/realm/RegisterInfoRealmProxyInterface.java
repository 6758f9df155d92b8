/*
 * Declares accessor pairs for a stored registration record, one realmGet$/realmSet$ pair per
 * field, with every field, including height, weight, born_date and hw_code, typed as String.
 */
package io.realm;

/**
 * Carries every field of GuessInfoRealmProxyInterface under the same names and String types, and
 * adds email, referrals, password and hw_code.
 */
public interface RegisterInfoRealmProxyInterface {
    public String realmGet$sex();
    public void realmSet$sex(String value);
    public String realmGet$address();
    public void realmSet$address(String value);
    public String realmGet$email();
    public void realmSet$email(String value);
    public String realmGet$height();
    public void realmSet$height(String value);
    public String realmGet$weight();
    public void realmSet$weight(String value);
    public String realmGet$referrals();
    public void realmSet$referrals(String value);
    public String realmGet$username();
    public void realmSet$username(String value);
    public String realmGet$password();
    public void realmSet$password(String value);
    public String realmGet$phone();
    public void realmSet$phone(String value);
    public String realmGet$born_date();
    public void realmSet$born_date(String value);
    public String realmGet$hw_code();
    public void realmSet$hw_code(String value);
}
