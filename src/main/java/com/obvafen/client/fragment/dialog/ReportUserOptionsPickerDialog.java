/*
 * Lets the signed-in user report another user by picking a reason from a fixed list. showDialog
 * stores the reported user's ID and name in the arguments, and onCreate refuses to continue
 * without them. onViewCreated fills the title and body and lists the reasons. A tap on a reason
 * builds a report email through Utils.sendEmail and closes the dialog.
 */
package com.obvafen.client.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;

import java.util.Collections;

/**
 * Dialog to report a given user.
 */
public class ReportUserOptionsPickerDialog extends DialogFragment {

    private static final String BUNDLE_ARG_USER_ID = "BUNDLE_ARG_USER_ID";
    private static final String BUNDLE_ARG_USER_NAME = "BUNDLE_ARG_USER_NAME";
    private String userId;
    private String userName;

    public static void showDialog(FragmentManager fragmentManager, @NonNull final String userId, @NonNull final String userName) {
        ReportUserOptionsPickerDialog dialog = new ReportUserOptionsPickerDialog();
        Bundle args = new Bundle();
        args.putString(BUNDLE_ARG_USER_ID, userId);
        args.putString(BUNDLE_ARG_USER_NAME, userName);
        dialog.setArguments(args);
        // The class name is used as the fragment tag.
        dialog.show(fragmentManager, ReportUserOptionsPickerDialog.class.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        if (getArguments() != null) {
            userId = getArguments().getString(BUNDLE_ARG_USER_ID);
            userName = getArguments().getString(BUNDLE_ARG_USER_NAME);
        }

        // Missing arguments, or an empty ID or name, throw AssertionError instead of showing an
        // incomplete report.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userName)) {
            throw new AssertionError("Error. UserId & UserName should be defined");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(true);
        return inflater.inflate(R.layout.dialog_list_layout, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        ListView listView = (ListView) v.findViewById(R.id.list);
        v.findViewById(R.id.body).setVisibility(View.VISIBLE);
        ((TextView) v.findViewById(R.id.title)).setText(getString(R.string.report_user_dialog_title, userName));
        ((TextView) v.findViewById(R.id.body)).setText(R.string.report_user_dialog_body);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, getReportUserReasons());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped string is one of the entries returned by getReportUserReasons, taken
                // at the tapped position.
                String selectedReason = (String) parent.getAdapter().getItem(position);
                // The mail goes to the single address in the device_debug_address resource. Its
                // subject carries the user's name, and its body carries the name, the reason, the
                // reporter's own user ID and the reported user's ID, in that order.
                Utils.sendEmail(getActivity(), null, Collections.singletonList(getString(R.string.device_debug_address)),
                        getString(R.string.report_email_subject, userName), getString(R.string.report_email_body, userName, selectedReason,
                                UserInfoManager.getInstance(getActivity()).getUserProfile().getUser().getUserID(), userId));
                ReportUserOptionsPickerDialog.this.dismiss();
            }
        });
    }

    /**
     * The array order sets the list order, with "other" last.
     */
    private String[] getReportUserReasons() {
        return new String[]{
                getString(R.string.report_reason_forbidden_items),
                getString(R.string.report_reason_offensive_language),
                getString(R.string.report_reason_scammer),
                getString(R.string.report_reason_other)};
    }
}
