/*
 * Shows one user's ratings for one perspective, fetched from the web service, with an empty-list
 * message when there are none. onCreate reads the perspective, user id and user name from the
 * arguments and picks the action bar title; onViewCreated binds the views, picks the empty-list
 * text and calls loadData. The request callback stores the result in ratingList and calls setData,
 * which builds the adapter, scrolls to a deep-linked review and reports the count to a hosting
 * FeedbackActivity. Pull-to-refresh and the callback's retry both go back through loadData, list
 * rows open item details and user clicks from the adapter open a profile.
 */
package com.obvafen.client.fragment.feedback;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.activity.ItemDetailActivity;
import com.obvafen.client.activity.ProfileActivity;
import com.obvafen.client.activity.feedback.FeedbackActivity;
import com.obvafen.client.adapter.v2.FeedbackAdapter;
import com.obvafen.client.fragment.common.AbstractFragment;
import com.obvafen.client.model.v2.Rating;
import com.obvafen.client.remoting.FragmentDataRequestCallback;
import com.obvafen.client.tool.UserInfoManager;

import java.util.List;

public class FeedbackFragment extends AbstractFragment implements FeedbackAdapter.FeedbackAdapterListener, ListView.OnItemClickListener {
    /**
     * Argument keys read in onCreate; the perspective is passed unchanged to the rating request,
     * the adapter and the tab count.
     */
    public static final String BUNDLE_KEY_PERSPECTIVE = "bundle_key_perspective";
    public static final String BUNDLE_KEY_USER_ID = "bundle_key_user_id";
    public static final String BUNDLE_KEY_USER_NAME = "bundle_key_user_name";

    private String perspective;
    private String userId;
    private String userName;

    private TextView emptyListMsg;
    private View emptyList;
    private ListView list;
    private List<Rating> ratingList;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The same drawer and menu mode is applied on hide changes, start and resume, so it is
        // restored whenever the fragment comes back into view.
        setDefaultActionBarMenuOptionAndDrawerMode(1);
    }

    @Override
    public void onStart() {
        super.onStart();
        setDefaultActionBarMenuOptionAndDrawerMode(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        setDefaultActionBarMenuOptionAndDrawerMode(1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments all three fields stay null, which the later checks treat as the
        // current user's own feedback.
        if (getArguments() != null) {
            perspective = getArguments().getString(BUNDLE_KEY_PERSPECTIVE);
            userId = getArguments().getString(BUNDLE_KEY_USER_ID);
            userName = getArguments().getString(BUNDLE_KEY_USER_NAME);
        }

        // The owner title covers both the current user and any case with no name, because the
        // other-user title needs a name to fill its format.
        if (UserInfoManager.getInstance(getActivity()).isSameUser(userId) || TextUtils.isEmpty(userName)) {
            actionBarTitle = getString(R.string.feedback_screen_title_owner);
        } else {
            actionBarTitle = "@" + String.format(getString(R.string.feedback_screen_title_other), userName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_feedback_v2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyList = view.findViewById(R.id.empty_list_msg_container);
        emptyListMsg = (TextView) view.findViewById(R.id.empty_list_msg);
        list = (ListView) view.findViewById(R.id.list);
        list.setOnItemClickListener(this);

        // Unlike the title check, this test uses a null userId rather than an empty userName to
        // choose the self message.
        if (UserInfoManager.getInstance(getActivity()).isSameUser(userId) || userId == null) {
            emptyListMsg.setText(getString(R.string.feedback_screen_empty_list_msg_self));
        } else {
            emptyListMsg.setText(String.format(getString(R.string.feedback_screen_empty_list_msg), userName));
        }

        // Loading starts only here, once the list and empty views exist, because setData writes to
        // them.
        loadData();
    }

    /**
     * show/hide empty list message
     */
    private void showEmptyMsg(boolean show) {
        // Keeps exactly one of the list and the empty-message container visible.
        list.setVisibility(show ? View.GONE : View.VISIBLE);
        emptyList.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    void loadData() {
        setLoading(true);
        // A null userId requests the logged-in user's auth id, matching the self message. The
        // callback is bound to this fragment, and its retry reissues the same request.
        getWebService().getRatings(this.userId == null ? UserInfoManager.getInstance(getActivity()).getAuthId() : this.userId, this.perspective, new FragmentDataRequestCallback<List<Rating>>(this, this) {
            @Override
            public void onRetryClicked() {
                loadData();
            }

            @Override
            public void onHandledWebServiceResult(List<Rating> result) {
                // Kept in a field so handleDeepLink and the tab count can read it after setData.
                ratingList = result;
                setData();
            }
        });
    }

    private void setData() {
        setLoading(false);
        showData(true);
        // A null or empty result goes straight to the empty message; otherwise the adapter's own
        // row count decides it again.
        if (ratingList != null && ratingList.size() > 0) {
            FeedbackAdapter adapter = new FeedbackAdapter(getActivity(), perspective, ratingList);
            adapter.setListener(this);
            list.setAdapter(adapter);
            showEmptyMsg(list.getCount() == 0);
            handleDeepLink();
        } else {
            showEmptyMsg(true);
        }

        // Only a hosting FeedbackActivity gets the count, 0 for a null result, and only while the
        // fragment is attached.
        if (isAdded() && getActivity() instanceof FeedbackActivity) {
            ((FeedbackActivity) getActivity()).setTabCount(perspective, ratingList != null ? ratingList.size() : 0);
        }
    }

    private void handleDeepLink() {
        if (getArguments() != null) {
            // The first rating whose message id equals the "reviewID" argument is selected, using
            // its index in ratingList as the list position; no match leaves the scroll unchanged.
            if (getArguments().containsKey("reviewID") && ratingList != null) {
                String reviewId = getArguments().getString("reviewID");
                for (Rating rating : ratingList) {
                    if (rating.getMessage().getMessageID().equals(reviewId)) {
                        list.setSelection(ratingList.indexOf(rating));
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // The swipe indicator stops at once, and loadData shows its own loading state instead.
        pullToRefreshLayout.setRefreshing(false);
        loadData();
    }

    @Override
    public void onUserClicked(String userId, String userName) {
        ProfileActivity.openProfile(getActivity(), userId, userName);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The instanceof test also rules out a null adapter; the row position maps through getItem
        // to the rated item's id.
        if (parent != null && parent.getAdapter() != null && parent.getAdapter() instanceof FeedbackAdapter) {
            ItemDetailActivity.openItemDetails(getActivity(), ((FeedbackAdapter) parent.getAdapter()).getItem(position).getItem().getItemID());
        }
    }

}
