/*
 * Wraps a JSONObject of a licensee's name, address, company, tax and mail data with typed
 * accessors; unlike Base it has no parent. String getters yield "" for missing keys, and
 * dataAllowLicenseOrdering combines those values with the mail-confirmation state to decide
 * whether ordering may proceed.
 */
package de.obvenor.korrida.common;

import org.json.JSONObject;

public class Licensee {
    private JSONObject jo_;
    public Licensee() {
        jo_ = new JSONObject();
    }
    /**
     * Keeps the given object itself, so later changes through either reference are shared.
     */
    public Licensee(JSONObject jo) {
        jo_ = jo;
    }

    /**
     * Package-private, so only classes in this package reach the raw object.
     */
    JSONObject jo() { return jo_; }

    public void      setEnterprise(boolean value) { jo_.put("is-enterprise", value); }
    public boolean isEnterprise()                 { return jo_.optBoolean("is-enterprise"); }

    public void   setFirstName(String value)     { jo_.put("fname", value); }
    public String getFirstName()                 { return jo_.optString("fname"); }

    public void   setLastName(String value)      { jo_.put("lname", value); }
    public String getLastName()                  { return jo_.optString("lname"); }

    public void   setCompany(String value)       { jo_.put("company", value); }
    public String getCompany()                   { return jo_.optString("company"); }

    public void   setMail(String value)          { jo_.put("mail", value); }
    public String getMail()                      { return jo_.optString("mail"); }

    /**
     * Storing a key marks the mail as pending confirmation.
     */
    public void        setConfirmMailKey(String key)
                                                 { jo().put("confirmmailkey", key); }
    public String getConfirmMailKey()            { return jo().optString("confirmmailkey"); }
    /**
     * Confirmation means the key is absent or empty, so a fresh Licensee with no key already
     * counts as confirmed.
     */
    public boolean isMailConfirmed()             { return getConfirmMailKey().isEmpty(); }
    /**
     * Removing the key, rather than storing a flag, is what isMailConfirmed checks for.
     */
    public void        setMailConfirmed()        { jo().remove("confirmmailkey"); }

    public void   setStreet(String value)        { jo_.put("street", value); }
    public String getStreet()                    { return jo_.optString("street"); }

    public void   setHouse(String value)         { jo_.put("house", value); }
    public String getHouse()                     { return jo_.optString("house"); }

    public void   setZipCode(String value)       { jo_.put("zip-code", value); }
    public String getZipCode()                   { return jo_.optString("zip-code"); }

    public void   setCity(String value)          { jo_.put("city", value); }
    public String getCity()                      { return jo_.optString("city"); }

    public void   setCountry(String value)       { jo_.put("country", value); }
    public String getCountry()                   { return jo_.optString("country"); }
    /**
     * defolt is used only when "country" is missing or JSON null; a stored empty string is
     * returned as is.
     */
    public String getCountry(String defolt)      { return jo_.optString("country", defolt); }

    public void   setCountryInEU(boolean value)  { jo_.put("country-in-eu", value); }
    public boolean getCountryInEU()              { return jo_.optBoolean("country-in-eu"); }

    public void    setVatNo(String value)        { jo_.put("vat-no", value); }
    public String  getVatNo()                    { return jo_.optString("vat-no"); }

    public void    setTaxNo(String value)        { jo_.put("tax-no", value); }
    public String  getTaxNo()                    { return jo_.optString("tax-no"); }

    public void setLastLicensePurchaseMonths(int value)
                                                 { jo_.put("last-lic-purchase-months", value); }
    /**
     * defolt applies when the key is missing or its value cannot be read as an int.
     */
    public int getLastLicensePurchaseMonths(int defolt)
                                                 { return jo_.optInt("last-lic-purchase-months", defolt); }

    /**
     * Country-in-EU, VAT and tax numbers are not checked; e.g. an enterprise with all eight fields
     * filled and mail confirmed but company "" gets false.
     */
    public boolean dataAllowLicenseOrdering() {
        // Is the mail confirmed and everything needed filled out?
           if(getFirstName().isEmpty()  || getLastName().isEmpty()
           || getStreet().isEmpty()     || getHouse().isEmpty()
           || getZipCode().isEmpty()    || getCity().isEmpty()
           || getCountry().isEmpty()    || getMail().isEmpty()
           || !isMailConfirmed())
                return false;
        // If this is an enterprise, then a company is also needed.
        return !(isEnterprise() == true && getCompany().isEmpty());
    }
}
