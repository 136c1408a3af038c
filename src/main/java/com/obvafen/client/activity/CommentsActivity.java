/*
 * Shows an item's comments in a paged, pull-to-refresh list and lets the user post a new one. The
 * item arrives as a serializable intent extra. init seeds the adapter with the comments the item
 * already carries and sets itemOffset to their count. Scrolling near the end calls onMoreAsked,
 * which fetches the next LOADING_LIMIT comments from itemOffset through loadData; pull-to-refresh
 * reloads from offset 0. Sending posts the text through the web service and inserts the comment at
 * the top once the server returns its id. On back, the adapter's newest comments are written into
 * the item and returned as the EDITED_ITEM result.
 */
package com.obvafen.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obvafen.client.R;
import com.obvafen.client.adapter.CommentsAdapter;
import com.obvafen.client.model.BasicUser;
import com.obvafen.client.model.Range;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.model.v2.Message;
import com.obvafen.client.model.v2.PublicOffer;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.tool.TextUtils;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.event.AppEventManager;
import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.malinskiy.superrecyclerview.swipe.SparseItemRemoveAnimator;
import com.zenvavo.common.util.Utils;

import java.util.Date;
import java.util.List;

public class CommentsActivity extends AbstractLoadingActivity implements SwipeRefreshLayout.OnRefreshListener, OnMoreListener, View.OnClickListener, TextUtils.MentionClickableSpanCallback {

    private static final String BUNDLE_KEY_ITEM = "bundle_key_item";

    /**
     * Result extra key under which onBackPressed hands the updated item back to the caller.
     */
    public static final String EDITED_ITEM = "edited_item";

    /**
     * Page size for each comments request, also used in onMoreAsked to decide whether more pages
     * remain.
     */
    private static final int LOADING_LIMIT = 50;

    /**
     * Passed to startActivityForResult so the caller can recognise the result that carries the
     * edited item.
     */
    public static final int REQUEST_CODE_NEW_COMMENTS = 199;

    @BindView(R.id.comments_recyclerview)
    SuperRecyclerView mRecycler;

    @BindView(R.id.message_text)
    MultiAutoCompleteTextView messageText;
    @BindView(R.id.send_message_button)
    ImageView sendCommentButton;

    @BindView(R.id.add_comment_cancel_button)
    ImageView cancelButton;

    private CommentsAdapter mAdapter;

    private RecyclerView.LayoutManager mLayoutManager;

    private SparseItemRemoveAnimator mSparseAnimator;

    @BindView(R.id.send_message_bar)
    View addCommentContainer;

    private Item item;

    public static void openCommentsWithItemId(Activity activity, Item item) {
        final Intent intent = new Intent(activity, CommentsActivity.class);
        intent.putExtra(BUNDLE_KEY_ITEM, item);
        // SINGLE_TOP reuses this activity if it is already at the top of the task instead of
        // stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, REQUEST_CODE_NEW_COMMENTS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // Must run after setContentView and before the bound views are touched on the next lines.
        ButterKnife.bind(this);

        cancelButton.setVisibility(View.GONE);
        addCommentContainer.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        // init dereferences item right away, so the extra must be present.
        item = (Item) intent.getSerializableExtra(BUNDLE_KEY_ITEM);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {

        if (mAdapter != null && item != null) {

            Intent intent = getIntent();

            // Replaces the item's message list with the adapter's newest comments, so comments
            // posted or loaded here reach the caller.
            item.getComments().setMessages(mAdapter.getMostNewComments());

            intent.putExtra(EDITED_ITEM, item);
            setResult(RESULT_OK, intent);
        }

        super.onBackPressed();
    }

    private void init() {

        mAdapter = new CommentsAdapter(this);

        mLayoutManager = new LinearLayoutManager(this);

        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);


        // Comments already carried by the item count as loaded; with 3 of them, the first page
        // request becomes Range(3, 50).
        if (item.getComments().getMessages() != null) {
            mAdapter.addAll(item.getComments().getMessages());
            itemOffset = item.getComments().getMessages().size();
        }

        mRecycler.setRefreshListener(this);
        mRecycler.setRefreshingColorResources(android.R.color.holo_orange_light, android.R.color.holo_blue_light,
                android.R.color.holo_green_light, android.R.color.holo_red_light);


        // onMoreAsked is triggered when the list scrolls to within 5 items of its end.
        mRecycler.setupMoreListener(this, 5);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_see_more_comments);
    }

    @Override
    public void onRefresh() {
        loadData(0, true);
    }

    /**
     * Start position of the next page; advanced in loadData's result handler and never reset by
     * refresh.
     */
    private int itemOffset = 0;

    @Override
    public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
        int itemTotal = item.getCommentsCount();

        // Loads more while a full page past itemOffset stays under the total, or while fewer
        // comments are shown than the total. With a total of 120 and an offset of 50, 100 < 120
        // loads; with a total of 60, an offset of 50 and 60 shown, neither holds, so the spinner
        // is hidden.
        if((itemOffset + LOADING_LIMIT) < itemTotal || mAdapter.data.size() < itemTotal) {
            loadData(itemOffset);
        } else {
            mRecycler.getMoreProgressView().setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The model object tagged on the clicked view decides whose profile opens: a message's
        // author or an offer's buyer.
        final Object object = v.getTag(R.id.view_metas);

        if (null != object) {
            if ((v.getId() == R.id.username) || (v.getId() == R.id.image)) {

                if (object instanceof Message) {
                    final BasicUser user = ((Message) object).getAuthor();

                    if (null != user)
                        ProfileActivity.openProfile(this, user.getUserID(), user.getName());
                } else if (object instanceof PublicOffer) {
                    final BasicUser user = ((PublicOffer) object).getBuyer();

                    if (null != user)
                        ProfileActivity.openProfile(this, user.getUserID(), user.getName());
                }
            }
        }
    }

    @Override
    public void onLinkClicked(String url) {
        if (TextUtils.isMentionLinkValid(url)) {
            // Drops the first character of the mention link to get the username; the profile is
            // opened by name with no user id.
            final String extractedUsername = url.substring(1);
            ProfileActivity.openProfile(this, null, extractedUsername);
        }
    }

    private void sendNewMessage() {
        String text = messageText.getText().toString();

        // Blank input only shows a toast; no request is sent.
        if (android.text.TextUtils.isEmpty(text) || android.text.TextUtils.isEmpty(text.replace("\\s", "").trim())) {
            Toast.makeText(this, R.string.bidding_flow_send_message_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        Utils.hideKeyboard(messageText);
        // The loading state stays until the success callback clears it.
        setLoading(true, true, getString(R.string.item_details_adding_comment));

        final Message.Comment comment = new Message.Comment();
        comment.setPayload(messageText.getText().toString());

        getWebService().newComment(item.getItemID(), comment, new ActivityDataRequestCallback<String>(this, this) {
            @Override
            public void onRetryClicked() {
                // Retry calls sendNewMessage again, which re-reads the field and re-checks for
                // empty text before sending.
                CommentsActivity.this.sendNewMessage();
            }

            @Override
            public void onHandledWebServiceResult(String commentId) {
                item.setCommented(true);
                messageText.setText("");
                // The comment is completed locally with the current user as author, the current
                // time and the server's id, so it can be shown without reloading.
                comment.setAuthor(BasicUser.createFrom(UserInfoManager.getInstance(CommentsActivity.this.getApplicationContext()).getUserProfile().getUser()));
                comment.setRead(true);
                comment.setUpdatedDate(new Date());
                comment.setMessageID(commentId);
                // Position 0 puts the new comment at the top, where the delayed scroll below
                // brings the list.
                mAdapter.insert(comment, 0, item);
                CommentsActivity.this.setLoading(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLayoutManager.scrollToPosition(0);
                    }
                }, 500);
            }
        });
    }

    @OnClick(R.id.send_message_button)
    void onClickSend(View view) {
        sendNewMessage();
    }

    private void loadData(final int offset) {

        loadData(offset, false);

    }

    private void loadData(final int offset, final boolean refresh) {

        final Range range = new Range(offset, LOADING_LIMIT);

        // Without user info the request is deferred: the listener re-runs loadData once info
        // arrives and unregisters itself either way, so after a failed load the request is
        // dropped.
        if (!UserInfoManager.getInstance(this).hasUserInfo()) {
            UserInfoManager.getInstance(this).registerListener(new UserInfoManager.UserInfoManagerListener() {
                @Override
                public void onFirstPartComplete() {

                }

                @Override
                public void onUserInfoLoadFailed() {
                    UserInfoManager.getInstance(CommentsActivity.this).unregisterListener(this);
                }

                @Override
                public void onUserInfoLoadComplete() {
                    CommentsActivity.this.loadData(offset, refresh);
                    UserInfoManager.getInstance(CommentsActivity.this).unregisterListener(this);
                }
            });
        } else {

            final DataRequestCallback<List<Message.Comment>> callback = new ActivityDataRequestCallback<List<Message.Comment>>(this, this) {

                @Override
                public void onWebServiceException(Exception e) {

                    // Errors are reported only for the first page or a refresh; a failed later
                    // page is silently ignored.
                    if (0 == offset) {
                        super.onWebServiceException(e);
                    }

                }

                @Override
                public void onHandledWebServiceResult(List<Message.Comment> result) {

                    // The refresh flag is passed to the adapter along with the page, so it decides
                    // how the page is merged.
                    mAdapter.addAll(result, refresh, item);
                    // Advances by the number of comments returned, so an empty page leaves the
                    // offset unchanged. A refresh reloads the first page, which is already counted.
                    itemOffset += refresh ? 0 : result.size();

                    // Hides the recycler's full-screen progress view once any page has arrived.
                    mRecycler.getProgressView().setVisibility(View.GONE);

                    if (refresh) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mLayoutManager.scrollToPosition(0);
                            }
                        }, 500);
                    }

                }

                @Override
                public void onRetryClicked() {
                    // Retry repeats the same offset and refresh mode, so itemOffset is not
                    // advanced twice.
                    CommentsActivity.this.loadData(offset, refresh);
                }

            };

            this.getWebService().getComments(item.getItemID(), range, callback);

        }

    }
}
