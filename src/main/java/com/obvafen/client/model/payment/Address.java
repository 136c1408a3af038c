/*
 * Holds an address that Jackson maps to and from JSON, and builds display text from it.
 * getFormattedAddress joins getFullName with getSeparatedAddress. All three pass their pieces
 * through join, so every piece is trimmed and blank pieces are dropped the same way.
 */
package com.obvafen.client.model.payment;

import android.text.TextUtils;

import com.obvafen.client.model.v2.AbstractModel;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A shipping address of the user. country is an ISO 3166 two-letter code. toJsonObject gives the
 * "address" object of 1/createAddress and 1/updateAddress, leaving out unset fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Address extends AbstractModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String addressID;
    private String firstName;
    private String lastName;
    private String address1;
    private String address2;
    private String city;
    private String zipCode;
    /**
     * getSeparatedAddress passes this code to Locale to get a localized name; when Locale has no
     * name for the code, the code itself is shown.
     */
    private String country;
    private String phone;

    @JsonProperty("addressID")
    public String getAddressID() {
        return addressID;
    }

    @JsonProperty("addressID")
    public void setAddressID(String addressID) {
        this.addressID = addressID;
    }

    @JsonProperty("firstName")
    public String getFirstName() {
        return firstName;
    }

    @JsonProperty("firstName")
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @JsonProperty("lastName")
    public String getLastName() {
        return lastName;
    }

    @JsonProperty("lastName")
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @JsonProperty("address1")
    public String getAddress1() {
        return address1;
    }

    @JsonProperty("address1")
    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    @JsonProperty("address2")
    public String getAddress2() {
        return address2;
    }

    @JsonProperty("address2")
    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    @JsonProperty("city")
    public String getCity() {
        return city;
    }

    @JsonProperty("city")
    public void setCity(String city) {
        this.city = city;
    }

    @JsonProperty("zipCode")
    public String getZipCode() {
        return zipCode;
    }

    @JsonProperty("zipCode")
    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    @JsonProperty("country")
    public String getCountry() {
        return country;
    }

    @JsonProperty("country")
    public void setCountry(String country) {
        this.country = country;
    }

    @JsonProperty("phone")
    public String getPhone() {
        return phone;
    }

    @JsonProperty("phone")
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * First and last name joined by a space, skipping an empty one.
     */
    @JsonIgnore
    public String getFullName() {
        // For example, first name " Ann " with last name null gives "Ann"; with both missing the
        // result is "", not null.
        return join(" ", firstName, lastName);
    }

    /**
     * The address lines joined by separator, empty parts skipped: address1, address2, zip code
     * with city, and the country's name in the device language.
     */
    @JsonIgnore
    public String getSeparatedAddress(String separator) {
        // An empty country becomes null so that join drops it, instead of Locale being asked to
        // name an empty region.
        String countryName = TextUtils.isEmpty(country) ? null : new Locale("", country).getDisplayCountry();
        // Zip code and city are joined first, so either can be missing without leaving a stray
        // space. For example, address1 "1 Main St", no address2, zip "50450", city "Kuala Lumpur"
        // and country "MY", with separator "\n", give three lines.
        return join(separator, address1, address2, join(" ", zipCode, city), countryName);
    }

    /**
     * Name and address on one line, e.g. "Ann Lee, 1 Main St, 50450 Kuala Lumpur, Malaysia".
     */
    @JsonIgnore
    public String getFormattedAddress() {
        // Each half is built before the outer join, so with no name the result starts at the first
        // address line and has no leading separator.
        return join(", ", getFullName(), getSeparatedAddress(", "));
    }

    /**
     * Skips null, empty and whitespace-only parts and trims the rest, so no separator is doubled
     * or left dangling; with nothing left it returns an empty string.
     */
    private static String join(String separator, String... parts) {
        List<String> present = new ArrayList<>();
        for (String part : parts) {
            // isEmpty runs before trim, so a null part is skipped without trim ever being called
            // on it.
            if (!TextUtils.isEmpty(part) && !TextUtils.isEmpty(part.trim())) {
                present.add(part.trim());
            }
        }
        return TextUtils.join(separator, present);
    }
}
