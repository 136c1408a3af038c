/*
 * Keeps the set of connected marketplaces in memory and mirrors it to preferences as JSON. The
 * single instance loads the saved set when it is created, and lookups search the set by localized
 * title. Every mutating method rewrites the whole set through writeToPreferences. Adding or
 * removing one marketplace also raises the marketplaces-updated preference flag, while bulk add
 * and clear do not.
 */
package com.obvafen.client.tool;

import android.content.Context;

import com.obvafen.client.model.v2.Marketplace;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class MarketPlacesManager {

    private static MarketPlacesManager instance;

    private HashSet<Marketplace> mConnectedMarketplaces;

    private Context context;

    /**
     * Synchronized, so concurrent first calls create only one instance; the Context from the first
     * call is kept, and later contexts are ignored.
     */
    public synchronized static MarketPlacesManager getInstance(Context context) {
        if (instance == null) {
            instance = new MarketPlacesManager(context);
        }
        return instance;
    }

    private MarketPlacesManager(Context context) {
        this.context = context;
        mConnectedMarketplaces = new HashSet<>();
        mConnectedMarketplaces.addAll(readFromPreferences());

    }

    public List<Marketplace> getConnectedMarketplaces() {
        if (!hasMarketplaces()) {
            mConnectedMarketplaces = new HashSet<>();
        }

        // Returns a fresh list on each call, so callers may modify it without touching the stored
        // set; the order follows HashSet iteration.
        return new ArrayList<>(mConnectedMarketplaces);
    }

    public Marketplace getConnectedMarketplace() {
        // Returns whichever element the set's iterator yields first, or null when none are
        // connected.
        return hasMarketplaces() ? mConnectedMarketplaces.iterator().next() : null;
    }

    public Marketplace getConnectedMarketplace(String marketPlaceTitle) {
        if (hasMarketplaces()) {
            Iterator<Marketplace> iterator = mConnectedMarketplaces.iterator();
            while (iterator.hasNext()) {
                Marketplace marketplace = iterator.next();
                if (marketplace.getLocalizedTitle().equals(marketPlaceTitle)) {
                    return marketplace;
                }
            }
        }

        return null;
    }

    public boolean hasMarketplaces() {
        return mConnectedMarketplaces != null
                && mConnectedMarketplaces.size() > 0
                && mConnectedMarketplaces.iterator().hasNext();
    }

    /**
     * Matches on getLocalizedTitle rather than equals and stops at the first hit;
     * getConnectedMarketplace(String) uses the same rule but returns the match.
     */
    public boolean hasMarketplace(String marketPlaceTitle) {
        boolean bContains = false;
        if (hasMarketplaces()) {
            Iterator<Marketplace> iterator = mConnectedMarketplaces.iterator();
            while (iterator.hasNext()) {
                Marketplace marketplace = iterator.next();
                if (marketplace.getLocalizedTitle().equals(marketPlaceTitle)) {
                    bContains = true;
                    break;
                }
            }
        }

        return bContains;
    }

    /**
     * Duplicates are dropped by the set's own equality, unlike addConnectedMarketplace, which
     * dedups by title. The updated flag is left unchanged.
     */
    public void addMarketplaces(List<Marketplace> marketplaces) {
        mConnectedMarketplaces.addAll(marketplaces);
        writeToPreferences(mConnectedMarketplaces);
    }

    public void clearMarketPlaces(){
        mConnectedMarketplaces.clear();
        writeToPreferences(mConnectedMarketplaces);
    }

    public void addConnectedMarketplace(Context context, Marketplace marketplace) {
        // Skips null and any marketplace whose localized title is already present, so nothing is
        // written or flagged in either case.
        if (marketplace != null && !hasMarketplace(marketplace.getLocalizedTitle())) {
            if (mConnectedMarketplaces == null) {
                mConnectedMarketplaces = new HashSet<>();
            }

            mConnectedMarketplaces.add(marketplace);
            // The flag is written through the given context, while the set is saved through the
            // context held by the instance.
            PreferencesHelper.setMarketPlacesUpdated(context, true);
            writeToPreferences(mConnectedMarketplaces);
        }
    }

    /**
     * Matches by marketplace ID and removes only the first match. The flag is raised and the set
     * rewritten even when no ID matched.
     */
    public void removeConnectedMarketplace(Context context, String marketPlaceId) {
        if (mConnectedMarketplaces != null) {
            Iterator<Marketplace> iterator = mConnectedMarketplaces.iterator();
            while (iterator.hasNext()) {
                Marketplace marketplace = iterator.next();
                if (marketplace.getMarketplaceID().equals(marketPlaceId)) {
                    iterator.remove();
                    break;
                }
            }
            PreferencesHelper.setMarketPlacesUpdated(context, true);
            writeToPreferences(mConnectedMarketplaces);
        }
    }

    /**
     * Serializes the whole set with the shared request mapper. If serialization fails, the error
     * is printed and the previously saved value stays as it was.
     */
    private void writeToPreferences(HashSet<Marketplace> marketplacesSet) {
        try {
            String strToSave = AbstractRequest.getRequestMapper().writeValueAsString(marketplacesSet);
            PreferencesHelper.setMarketPlaces(context, strToSave);

        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any parse or I/O failure is printed and yields an empty set, so a corrupt saved value starts
     * the manager with no marketplaces.
     */
    private HashSet<Marketplace> readFromPreferences() {
        HashSet<Marketplace> resultSet = new HashSet<>();

        try {
            String strToRead = PreferencesHelper.getMarketPlaces(context);
            HashSet<Marketplace> savedMarketPlaces = AbstractRequest.getRequestMapper().readValue(strToRead, new TypeReference<HashSet<Marketplace>>(){});
            resultSet.addAll(savedMarketPlaces);

        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return resultSet;
    }
}
