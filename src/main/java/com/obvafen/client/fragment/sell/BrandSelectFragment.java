/*
 * Lets a seller pick an item's brand from a server-provided list, narrow the list by typing in an
 * action-bar search field, or add a typed name that is not yet listed. On resume the current brand
 * is read from the SellItemDetailsActivity shared bundle. Brands are fetched once and kept, so
 * later resumes only rebuild the adapter. Tapping a known brand advances the flow. Tapping the
 * typed entry first creates it on the server, appends it and sorts the local list, then rebuilds
 * and advances. canGoNext writes the adapter's selected name back under "brand".
 */
package com.obvafen.client.fragment.sell;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.activity.sell.SellItemDetailsActivity;
import com.obvafen.client.fragment.common.AbstractFragment;
import com.obvafen.client.model.sell.Brand;
import com.obvafen.client.remoting.FragmentDataRequestCallback;
import com.obvafen.client.tool.event.AppEventManager;
import com.zenvavo.common.adapter.FilterableArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BrandSelectFragment extends AbstractFragment implements AdapterView.OnItemClickListener, SellItemDetailsActivity.NextPageListener, TextWatcher {
    private ListView listView;
    /**
     * Seeds each new adapter's selection. After that the adapter holds the live selection, and
     * canGoNext reads it from there.
     */
    private String selectedBrand;
    /**
     * Cached across resumes; a null or empty list triggers a fresh load.
     */
    private List<Brand> brands;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBarTitle = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        AppEventManager.getInstance().sendScreenEvent(getActivity(), R.string.screen_sell_item_brand);
        return inflater.inflate(R.layout.fragment_item_brand, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.brand_select_menu, menu);

        // filter the brand list as the user types into the search field
        MenuItem brandSearchMenuItem = menu.findItem(R.id.menu_brand_search);
        View actionView = MenuItemCompat.getActionView(brandSearchMenuItem);
        // The action view's text field drives onTextChanged, which passes the typed text to the
        // adapter's filter.
        TextView searchField = (TextView) actionView.findViewById(R.id.text);
        searchField.addTextChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle("");
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle data = ((SellItemDetailsActivity) getActivity()).getData();
        selectedBrand = data.getString("brand");
        if (brands == null || brands.size() == 0) {
            loadData();
        } else {
            setData(false);
        }
    }

    private void loadData() {
        // Hides the list and shows progress until the request returns; setData reverses both.
        showData(false);
        setLoading(true);
        getWebService().getBrands(null, null, new FragmentDataRequestCallback<List<Brand>>(this, this) {
            @Override
            public void onRetryClicked() {
                loadData();
            }

            @Override
            public void onHandledWebServiceResult(List<Brand> data) {
                brands = data;
                setData(false);
            }
        });
    }

    private void setData(boolean finishSetData) {
        // A null list becomes an empty adapter. A new adapter starts unfiltered, so every brand
        // shows again.
        listView.setAdapter(new BrandAdapter(getActivity(), brands == null ? new ArrayList<Brand>() : brands, selectedBrand));
        showData(true);
        setLoading(false);
        // Only the add-brand path passes true. A freshly created brand is then selected and the
        // flow moves on without another tap.
        if (finishSetData) {
            goNext();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BrandAdapter adapter = (BrandAdapter) parent.getAdapter();
        final Brand brand = adapter.getItem(position);
        // Any tapped item missing from the loaded list can only be the typed row that
        // publishResults inserts at the top, so it is treated as a request to create that brand.
        // When brands is null the tap counts as a plain selection.
        if (brands == null || brands.contains(brand)) {
            adapter.setSelectedBrand(adapter.getItem(position).getName());
            adapter.notifyDataSetChanged();
            goNext();
        } else {
            addNewBrand(brand);
        }
    }

    private void goNext() {
        if (checkIsAlive()) {
            ((SellItemDetailsActivity) getActivity()).goNext();
        }
    }

    private void addNewBrand(final Brand brand) {
        // Rejects null, empty and whitespace-only names. For example, "   " becomes "" after
        // removing whitespace, so nothing is sent.
        if (brand == null || TextUtils.isEmpty(brand.getName()) || TextUtils.isEmpty(brand.getName().replaceAll("\\s", ""))) {
            return;
        }

        setLoading(true, true, getString(R.string.item_brand_add_new));
        getWebService().createBrand(brand, new FragmentDataRequestCallback<Void>(this, this) {
            @Override
            public void onRetryClicked() {
                addNewBrand(brand);
            }

            @Override
            public void onHandledWebServiceResult(Void data) {
                setLoading(false);
                // The new name replaces the stored selection before setData builds a new adapter
                // from it, so the rebuilt list shows it checked.
                selectedBrand = brand.getName();
                brands.add(brand);
                // Sorting uses Brand's natural ordering, so the new brand lands in order instead
                // of at the end.
                Collections.sort(brands);
                setData(true);

            }
        });
    }

    @Override
    public boolean canGoNext(Bundle data) {
        if (!checkIsAlive()) {
            return false;
        }
        // Before the view exists or the data has loaded there is no adapter to read a selection
        // from, so navigation is blocked.
        if ((listView == null) || (listView.getAdapter() == null)) {
            return false;
        }

        String brand = ((BrandAdapter) listView.getAdapter()).getSelectedBrand();
        if (TextUtils.isEmpty(brand)) {
            Toast.makeText(getActivity(), R.string.sell_toast_choose_brand, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // Writes the selection into the caller's bundle under the same key that onResume reads
            // it from.
            data.putString("brand", brand);
            return true;
        }
    }

    @Override
    public boolean shouldOverrideBackButton() {
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Text typed before the brand list has loaded is ignored, so the list arrives unfiltered.
        if ((listView == null) || (listView.getAdapter() == null)) {
            return;
        }
        if (!checkIsAlive()) {
            return;
        }

        ((BrandAdapter) listView.getAdapter()).getFilter().filter(s);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private class BrandAdapter extends FilterableArrayAdapter<Brand> {

        /**
         * The live selection, kept apart from the fragment's field. setSelectedBrand updates it,
         * and getView uses it to show the checkbox.
         */
        private String selectedBrand;
        private BrandFilter filter;
        /**
         * originalList is a fixed copy of the brands taken at construction. It is the filter
         * source and tells real brands from the typed row. filteredList is what getCount and
         * getItem expose.
         */
        private List<Brand> originalList;
        private List<Brand> filteredList;

        public BrandAdapter(Context context, List<Brand> brands, String selectedBrand) {
            super(context, 0, brands);
            this.selectedBrand = selectedBrand;
            this.filter = new BrandFilter();
            originalList = new ArrayList<>(brands);
            filteredList = new ArrayList<>(brands);
        }

        public void setSelectedBrand(String selectedBrand) {
            this.selectedBrand = selectedBrand;
        }

        public String getSelectedBrand() {
            return selectedBrand;
        }

        public boolean isSelected(String other) {
            // An empty selection never matches, so no checkbox shows when nothing is chosen.
            return (!TextUtils.isEmpty(selectedBrand)) && selectedBrand.equals(other);
        }

        @Override
        public int getCount() {
            return filteredList == null ? 0 : filteredList.size();
        }

        @Override
        public Brand getItem(int position) {
            return filteredList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_category_select_list, parent, false);
            }
            View view = convertView.findViewById(R.id.add_button);
            // The add button shows only on a row that is not in the original brand list, i.e. the
            // typed entry.
            view.setVisibility(originalList.contains(getItem(position)) ? View.GONE : View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.title)).setText(getItem(position).getName());
            convertView.findViewById(R.id.checkbox).setVisibility(isSelected(getItem(position).getName()) ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        private class BrandFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint != null) {
                    // Matching is a case-insensitive substring test in the default locale. For
                    // example, typing "AR" keeps both "Marlow" and "Arden".
                    String filterString = constraint.toString().toLowerCase(Locale.getDefault());
                    List<Brand> originalBrandList = originalList;
                    List<Brand> filterList = new ArrayList<>();
                    for (Brand brand : originalBrandList) {
                        if (brand.getName().toLowerCase(Locale.getDefault()).contains(filterString)) {
                            filterList.add(brand);
                        }
                    }

                    results.count = filterList.size();
                    results.values = filterList;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filteredList = (ArrayList<Brand>) results.values;
                // A Brand holding the typed text is built so that contains can compare it with the
                // matches using Brand's equality.
                Brand brand = new Brand();
                brand.setName(constraint.toString());
                // The typed text is offered as a new first row when it is non-empty and not
                // already among the matches. For example, typing "Arde" with "Arden" loaded shows
                // "Arde" with an add button above "Arden".
                if (!filteredList.contains(brand) && (constraint != null) && (constraint.length() > 0)) {
                    filteredList.add(0, brand);
                }
                notifyDataSetChanged();
            }
        }
    }
}
