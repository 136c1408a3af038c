/*
 * Builds a size checklist for the sell flow from a server list fetched once per fragment instance,
 * then marks the sizes whose ids are already in the host activity's shared bundle. The checked
 * sizes are written back to that bundle on each tap and again before moving on. onResume depends
 * on the list view from onViewCreated. setData, onItemClick and canGoNext all reach the bundle
 * through the host, which must be a SellItemDetailsActivity.
 */
package com.obvafen.client.fragment.sell;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.activity.sell.SellItemDetailsActivity;
import com.obvafen.client.fragment.common.AbstractFragment;
import com.obvafen.client.model.sell.Size;
import com.obvafen.client.model.sell.SizesWrapper;
import com.obvafen.client.remoting.FragmentDataRequestCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Size step of the sell flow. The sizes offered for the chosen subcategory come from the server;
 * the user checks any number of them. The ids are saved under "sizes" and the shown sizes, joined,
 * under "sizes_value". In read-only mode the checked sizes are only shown.
 */
public class SizeSelectFragment extends AbstractFragment implements AdapterView.OnItemClickListener, SellItemDetailsActivity.NextPageListener {

    private ListView listView;
    /**
     * Null until the first server reply and never null after it, because a missing list becomes an
     * empty one; onResume uses this to decide whether to fetch.
     */
    private List<Size> sizes;
    /**
     * Read again from the bundle on each resume, so a change of mode applies the next time the
     * step is shown.
     */
    private boolean isReadOnly;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBarTitle = getString(R.string.list_item_size);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        return inflater.inflate(R.layout.fragment_item_detail_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.list_item_size));
        ((TextView) view.findViewById(R.id.section_title_view)).setText(R.string.list_item_size);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle data = ((SellItemDetailsActivity) getActivity()).getData();
        isReadOnly = data.getBoolean(SellItemDetailsActivity.BUNDLE_KEY_READ_ONLY, false);
        // The list is fetched once; later resumes rebuild the adapter from the bundle's sizes.
        if (sizes == null) {
            loadData(data.getString("subcategory"));
        } else {
            setData();
        }
    }

    private void loadData(final String subcategory) {
        // Hides the list and shows the spinner; setData reverses both once a list is ready.
        showData(false);
        setLoading(true);
        getWebService().getSizes(subcategory, new FragmentDataRequestCallback<SizesWrapper>(this, this) {
            @Override
            public void onRetryClicked() {
                // A retry repeats the request with the same key instead of reading the bundle
                // again.
                loadData(subcategory);
            }

            @Override
            public void onHandledWebServiceResult(SizesWrapper result) {
                // A reply with no size list gives an empty checklist that still counts as loaded,
                // so later resumes skip the request and canGoNext always blocks.
                sizes = (result == null || result.getSizes() == null) ? new ArrayList<Size>() : result.getSizes();
                setData();
            }
        });
    }

    private void setData() {
        // Read again on each call, so sizes saved during an earlier visit to the step come back
        // checked; a null list means no size is checked.
        ArrayList<String> savedSizes = ((SellItemDetailsActivity) getActivity()).getData().getStringArrayList("sizes");
        // A fresh adapter takes its checks only from the bundle, which is why onItemClick saves on
        // every tap.
        listView.setAdapter(new SizeListAdapter(getActivity(), sizes, savedSizes));
        showData(true);
        setLoading(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In read-only mode the checks stay visible but taps change nothing.
        if (isReadOnly) {
            return;
        }
        SizeListAdapter adapter = (SizeListAdapter) parent.getAdapter();
        // Tapping the same row twice leaves the selection as it was before.
        adapter.toggleSize(adapter.getItem(position));

        // Saves on every toggle, like the color step, so the choice survives leaving the step.
        if (isAdded()) {
            saveData(((SellItemDetailsActivity) getActivity()).getData());
        }
    }

    @Override
    public boolean canGoNext(Bundle data) {
        // When checkIsAlive fails, the step does not advance and no toast is shown.
        if (!checkIsAlive()) {
            return false;
        }

        // A missing view, a list not yet loaded or nothing checked all block the step with the
        // same toast.
        if ((listView == null) || (listView.getAdapter() == null)
                || ((SizeListAdapter) listView.getAdapter()).getChecked().isEmpty()) {
            Toast.makeText(getActivity(), R.string.sell_toast_choose_size, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Writes into the bundle passed in by the caller, not necessarily the one getData returns.
        saveData(data);
        return true;
    }

    /**
     * An empty selection writes nothing, so the sizes saved before stay.
     */
    private void saveData(Bundle data) {
        // Needs an adapter already set; onItemClick only runs on a shown list, and canGoNext
        // checks for the adapter before calling this.
        List<Size> checked = ((SizeListAdapter) listView.getAdapter()).getChecked();
        if (data == null || checked.isEmpty()) {
            return;
        }

        // Ids and display names are built in one pass, so position n of both lists is the same
        // size; checking S and M stores their two ids and the text "S, M".
        ArrayList<String> ids = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (Size size : checked) {
            ids.add(size.getId());
            values.add(size.getSize(getActivity()));
        }
        data.putStringArrayList("sizes", ids);
        data.putString("sizes_value", TextUtils.join(", ", values));
    }

    @Override
    public boolean shouldOverrideBackButton() {
        return false;
    }

    private class SizeListAdapter extends ArrayAdapter<Size> {
        /**
         * Holds Size objects, so contains and remove use Size's equals. The constructor fills it
         * with the same objects the list shows, so tapped rows match.
         */
        private List<Size> checkedList = new ArrayList<>();

        /**
         * Matching is by id, so saved ids the server no longer offers are dropped.
         */
        public SizeListAdapter(Context context, List<Size> sizeList, List<String> checkedIds) {
            // The resource id 0 is never used, because getView inflates its own row layout.
            super(context, 0, sizeList);
            if (checkedIds != null) {
                for (Size size : sizeList) {
                    if (checkedIds.contains(size.getId())) {
                        checkedList.add(size);
                    }
                }
            }
        }

        public void toggleSize(Size size) {
            if (checkedList.contains(size)) {
                checkedList.remove(size);
            } else {
                checkedList.add(size);
            }
            notifyDataSetChanged();
        }

        /**
         * In list order, so the saved sizes read in the order they are offered.
         */
        public List<Size> getChecked() {
            List<Size> result = new ArrayList<>();
            // Walking the adapter instead of checkedList gives list order: with S, M, L offered
            // and L then S tapped, the result is S, L.
            for (int i = 0; i < getCount(); i++) {
                if (checkedList.contains(getItem(i))) {
                    result.add(getItem(i));
                }
            }
            return result;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so the button, title and checkmark are all set again below
            // for each position.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_category_select_list, parent, false);
            }
            Size size = getItem(position);
            convertView.findViewById(R.id.add_button).setVisibility(View.GONE);
            ((TextView) convertView.findViewById(R.id.title)).setText(size.getSize(getContext()));
            // INVISIBLE rather than GONE keeps the checkmark's space, so titles line up whether a
            // row is checked or not.
            convertView.findViewById(R.id.checkbox).setVisibility(checkedList.contains(size) ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }
}
