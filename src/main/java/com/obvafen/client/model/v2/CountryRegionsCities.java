/*
 * Holds JSON-mapped lists of region, city and secondary city names plus a capital name, and offers
 * presence checks that treat a null list and an empty list the same way. Unknown JSON keys are
 * skipped when reading. The hasCities, hasRegions, isEmpty and hasCapital checks carry
 * @JsonIgnore, so they are not written out as properties.
 */
package com.obvafen.client.model.v2;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CountryRegionsCities extends AbstractModel {

    @JsonProperty("regions")
    private List<String> regions;

    @JsonProperty("cities")
    private List<String> cities;

    @JsonProperty("capital")
    private String capital;

    @JsonProperty("secondaryCities")
    private List<String> secondaryCities;

    public CountryRegionsCities() {
    }

    public List<String> getRegions() {
        return regions;
    }

    public void setRegions(List<String> regions) {
        this.regions = regions;
    }

    public List<String> getCities() {
        return cities;
    }

    public void setCities(List<String> cities) {
        this.cities = cities;
    }

    public String getCapital() {
        return capital;
    }

    public void setCapital(String capital) {
        this.capital = capital;
    }

    @JsonIgnore
    public boolean hasCities() {
        return cities != null && cities.size() > 0;
    }

    @JsonIgnore
    public boolean hasRegions() {
        return regions != null && regions.size() > 0;
    }

    @JsonIgnore
    public boolean isEmpty() {
        // Only cities and regions count here, so an object with just a capital or just secondary
        // cities still reports empty.
        return !hasCities() && !hasRegions();
    }

    @JsonIgnore
    public boolean hasCapital() {
        // TextUtils.isEmpty is true for both null and "", so an empty capital string counts as no
        // capital.
        return !TextUtils.isEmpty(capital);
    }

    public List<String> getSecondaryCities() {
        return secondaryCities;
    }

    public void setSecondaryCities(List<String> secondaryCities) {
        this.secondaryCities = secondaryCities;
    }

    public boolean hasSecondaryCities() {
        return secondaryCities != null && secondaryCities.size() > 0;
    }
}
