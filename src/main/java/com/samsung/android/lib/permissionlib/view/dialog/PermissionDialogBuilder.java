/*
 * Extends AlertDialog.Builder with two helpers that put a custom title and a permission list body
 * on the dialog before the caller builds it. setTitle formats the title and bolds the inserted
 * parameter. setContentView inflates the list layout, fills it through PermissionListAdapter and
 * shows or hides an explanatory text. Both inflate their views with the activity given to the
 * constructor.
 */
package com.samsung.android.lib.permissionlib.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.lib.permissionlib.R;
import com.samsung.android.lib.permissionlib.log.Log;
import com.samsung.android.lib.permissionlib.view.adapter.PermissionListAdapter;

import java.util.Map;

/**
 * <p/>
 * AlertDialog Builder class for implementing builder pattern.
 * Adds methods to set a styled title and the permission list content view.
 */

public class PermissionDialogBuilder extends AlertDialog.Builder {

    private final String TAG = "PermissionDialogBuilder";
    private final Log log = new Log();
    private final Activity mActivity;

    public PermissionDialogBuilder(Activity context) {
        super(context);
        mActivity = context;
    }

    public void setTitle(String format, String param) {
        log.d(TAG, "setTitle : " + format + " , " + param);

        // adding bold style for highlighting the formatted parameter
        String titleStr = String.format(format, param);
        SpannableStringBuilder strBldr = new SpannableStringBuilder(titleStr);
        StyleSpan boldStyleSpan = new StyleSpan(Typeface.BOLD);
        // The bold span covers the first occurrence of param in the formatted title. For example,
        // format "Allow %s to access" with param "Camera" gives "Allow Camera to access", start 6,
        // span 6 to 12.
        int start = titleStr.indexOf(param);

        strBldr.setSpan(boldStyleSpan, start, start + param.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        View dialogHeaderView = View.inflate(mActivity, R.layout.dialog_title, null);
        TextView titleText = (TextView) dialogHeaderView.findViewById(R.id.tv_title);
        titleText.setText(strBldr);
        // The inflated header view replaces the builder's plain title.
        super.setCustomTitle(dialogHeaderView);
    }

    public void setContentView(boolean mContentVissibility, Map<String, String> permissionInfo) {
        // A null map only logs an error and leaves the dialog body unset.
        if (permissionInfo != null) {
            log.d(TAG, "setContentView : " + mContentVissibility + " , " + permissionInfo.keySet());

            View dialogContentView = View.inflate(mActivity, R.layout.dialog_content, null);
            ListView lv_permissionList = (ListView) dialogContentView.findViewById(R.id.lv_permissionList);

            PermissionListAdapter adapter = new PermissionListAdapter(mActivity, permissionInfo);
            lv_permissionList.setAdapter(adapter);
            lv_permissionList.setEnabled(false);
            lv_permissionList.setDivider(null);

            // True hides tv_contentText and false shows it, so the flag controls only the extra
            // text, not the permission list.
            if (mContentVissibility) {
                dialogContentView.findViewById(R.id.tv_contentText).setVisibility(View.GONE);
            } else {
                dialogContentView.findViewById(R.id.tv_contentText).setVisibility(View.VISIBLE);
            }

            // The inflated layout, with its disabled, divider-free list, becomes the dialog body.
            super.setView(dialogContentView);
        } else {
            log.e(TAG, "permissionMap is null");
        }
    }


}
