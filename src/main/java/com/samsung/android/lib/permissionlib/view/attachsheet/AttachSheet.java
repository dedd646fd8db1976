/*
 * A LinearLayout that inflates the attach_sheet layout into itself and exposes its title,
 * permission list and settings button. Every constructor runs init, so the child references exist
 * before setTitle, setPermission or getSettingsButton is called. setPermission hands the
 * permission map to a PermissionListAdapter and shows the list as display-only, without dividers.
 */
package com.samsung.android.lib.permissionlib.view.attachsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.lib.permissionlib.R;
import com.samsung.android.lib.permissionlib.log.Log;
import com.samsung.android.lib.permissionlib.view.adapter.PermissionListAdapter;

import java.util.HashMap;

/**
 * <p>
 * The view helper class which encapsulates the view attaching operation.
 * Shows a title, the permission list and a settings button.
 */

public class AttachSheet extends LinearLayout {

    private final String TAG = "AttachSheet";
    private final Log log = new Log();
    private TextView tv_title, tv_settings;
    private ListView lv_permissionList;

    public AttachSheet(Context context) {
        super(context);
        log.d(TAG, "AttachSheet(Context)");
        init(context);
    }

    public AttachSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
        log.d(TAG, "AttachSheet(Context, attrs)");
        init(context);
    }

    public AttachSheet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        log.d(TAG, "AttachSheet(Context, attrs, defStyleAttr)");
        init(context);
    }

    private void init(Context context) {
        log.d(TAG, "init()");
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the parent with attachToRoot false keeps the layout params from the XML
        // root. addView then makes the inflated tree a single child of this layout.
        View view = inflater.inflate(R.layout.attach_sheet, this, false);
        addView(view);

        // getting the reference for title, listview and settings button.
        tv_title = (TextView) findViewById(R.id.tv_title);
        // These lookups search the child tree just added, so they must run after addView.
        lv_permissionList = (ListView) findViewById(R.id.lv_permissionList);
        tv_settings = (TextView) findViewById(R.id.tv_settings);
    }

    public void setTitle(String title) {
        log.d(TAG, "setTitle : " + title);
        tv_title.setText(title);
    }

    public void setPermission(HashMap<String, String> permissionInfo) {
        // The map must be non-null, since its key set is read here before the adapter is built.
        log.d(TAG, "setPermission : " + permissionInfo.keySet().toString());
        PermissionListAdapter adapter = new PermissionListAdapter(this.getContext(), permissionInfo);
        lv_permissionList.setAdapter(adapter);
        // Disabling the list makes the rows display-only, so they do not react to taps.
        lv_permissionList.setEnabled(false);
        lv_permissionList.setDivider(null);
    }

    /**
     * Returns the settings text view so the caller can attach its own click handling; this class
     * sets no listener on it.
     */
    public View getSettingsButton() {
        return tv_settings;
    }
}
