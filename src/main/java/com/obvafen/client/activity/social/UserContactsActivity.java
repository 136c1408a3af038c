/*
 * Base for screens that read the device's phone contacts through a LoaderManager and receive the
 * numbers in onContactsLoaded. A subclass is expected to create a ContactsLoaderManager, keep it
 * in loaderManager and start the loader with CONTACTS_LOADER_MANAGER_ID; onDestroy destroys that
 * loader only while the field is non-null.
 */
package com.obvafen.client.activity.social;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.obvafen.client.activity.AbstractLoadingActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class UserContactsActivity extends AbstractLoadingActivity{

    protected final static int CONTACTS_LOADER_MANAGER_ID = 1234423;
    /**
     * Stays null until a subclass assigns it; onDestroy uses it as the sign that the loader was
     * started.
     */
    protected LoaderManager.LoaderCallbacks<Cursor> loaderManager = null;
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(loaderManager != null) {
            getLoaderManager().destroyLoader(CONTACTS_LOADER_MANAGER_ID);
            loaderManager = null;
        }
    }
    
    /** Callback method to send the contacts that were loaded */
    protected abstract void onContactsLoaded(List<String> numbers);
    
    public class ContactsLoaderManager implements LoaderManager.LoaderCallbacks<Cursor>{
        
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new ContactsCursorLoader(UserContactsActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            
            //fill in phone list
            List<String> result = null;
            // Each cursor row is one phone entry, so a contact with several numbers adds several
            // strings; the cursor is closed once read.
            if(data != null) {
                if(data.moveToFirst()){
                    result = new ArrayList<String>(data.getCount());
                    do{
                        String phoneNumber = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        result.add(phoneNumber);
                    }while(data.moveToNext());
                    
                }
                data.close();
            }
            // A null or empty cursor yields an empty list, so onContactsLoaded never receives
            // null.
            if(result == null) {
                result = new ArrayList<String>(0);
            }
            
            UserContactsActivity.this.onContactsLoaded(result);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
        
    }

    private static class ContactsCursorLoader extends CursorLoader {

        public ContactsCursorLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            // A null projection, selection and sort order return every column of every phone row,
            // in the provider's default order.
            return getContext().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, null, null, null);
        }
    }
    
    
}
