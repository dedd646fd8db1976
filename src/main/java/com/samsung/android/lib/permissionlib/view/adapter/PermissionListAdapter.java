/*
 * Turns a map of permission names to sub descriptions into one list row per permission group,
 * drawn with the group's icon, label and optional sub text. The constructor resolves each
 * permission to its group through PackageManager and fills four parallel lists. getCount and
 * getView read those lists by position. AttachSheet and PermissionDialogBuilder both build it from
 * their permission maps and show it in a disabled ListView.
 */
package com.samsung.android.lib.permissionlib.view.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.android.lib.permissionlib.R;
import com.samsung.android.lib.permissionlib.log.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Adapter class for holding the permission list.
 * "Its responsible for showing the permission list to view."
 */
public class PermissionListAdapter extends BaseAdapter {

    private final String TAG = "PermissionListAdapter";
    private final Log log = new Log();
    /**
     * These four lists share one index per row: the constructor appends to all four in the same
     * step, so they stay equal in length and aligned.
     */
    private final ArrayList<String> mPermissionMainDesc = new ArrayList<>();
    private final ArrayList<String> mPermissionSubDesc = new ArrayList<>();
    private final ArrayList<Integer> mPermissionImage = new ArrayList<>();
    private final ArrayList<String> mPermissionGroupName = new ArrayList<>();
    /**
     * Kept for resources, the layout inflater and the theme used when drawing rows in getView.
     */
    private final Context mContext;

    public PermissionListAdapter(Context context, Map<String, String> permissionInfoMap) {
        permissionInfoMap.size();
        mContext = context;

        Set<String> permissionSet = permissionInfoMap.keySet();
        Iterator<String> iterator = permissionSet.iterator();
        PackageManager packageManager = context.getPackageManager();

        try {
            Resources resources = mContext.getResources();
            while (iterator.hasNext()) {
                String permissionName = iterator.next();
                String permissionSubDesc = permissionInfoMap.get(permissionName);// sub description of each permission
                // The permission's group field picks the row it belongs to; its group info
                // supplies the label resource, icon and name.
                PermissionInfo permissionInfo = packageManager.getPermissionInfo(permissionName, 0x1000);
                PermissionGroupInfo permissionGroupInfo = packageManager.getPermissionGroupInfo(permissionInfo.group, 0x1000);

                // Permissions in one group collapse into a single row. Only the first one the key
                // set iterator yields adds an entry, so its sub description is the one shown. For
                // example, two permissions of the same group give getCount() 1.
                boolean isExisting = false;
                Iterator<String> itr = mPermissionGroupName.iterator();

                while (itr.hasNext()) {
                    String tmp = itr.next();
                    if (permissionGroupInfo.name.equals(tmp)) {
                        isExisting = true;
                        break;
                    }
                }
                // A new group appends label, sub text, icon id and group name together, keeping
                // the four lists index-aligned.
                if (!isExisting) {
                    mPermissionMainDesc.add(resources.getString(permissionGroupInfo.labelRes));
                    mPermissionSubDesc.add(permissionSubDesc);
                    mPermissionImage.add(permissionGroupInfo.icon);
                    mPermissionGroupName.add(permissionGroupInfo.name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return mPermissionGroupName.size();
    }

    /**
     * Returns no item object; getView reads row data straight from the parallel lists.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View contentView = convertView;
        ViewHolder holder = null;

        // A new row view is inflated and its child views are looked up once and cached in a
        // ViewHolder tag. A recycled view gets its holder back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = inflater.inflate(R.layout.dialog_content_list_item, null);
            holder = new ViewHolder();
            holder.rl_listItem = (RelativeLayout) contentView.findViewById(R.id.rl_listItem);
            holder.iv_icon = (ImageView) contentView.findViewById(R.id.iv_icon);
            holder.tv_mainText = (TextView) contentView.findViewById(R.id.tv_mainText);
            holder.tv_subText = (TextView) contentView.findViewById(R.id.tv_subText);
            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();
        }

        Resources resources = mContext.getResources();

        // The icon is the group's icon resource id stored for this position, loaded with the
        // context's theme.
        Drawable drawable = resources.getDrawable(mPermissionImage.get(position), mContext.getTheme());
        drawable.setTint(android.R.attr.colorPrimaryDark);
        drawable.setTintMode(PorterDuff.Mode.SRC_OVER);
        holder.iv_icon.setImageDrawable(drawable);
        holder.tv_mainText.setText(mPermissionMainDesc.get(position));

        String subText = mPermissionSubDesc.get(position);
        int minHeight = 0;
        int marginStart = 0;
        int marginTop = 0;
        int marginEnd = 0;
        int marginBottom = 0;
        // A null sub text hides the second line and uses the single-line minimum height and bottom
        // margin. Otherwise the multi-line ones are used. The start, end and top margins are the
        // same in both cases.
        if (subText != null) {
            holder.tv_subText.setVisibility(View.VISIBLE);
            holder.tv_subText.setText(subText);

            minHeight = resources.getDimensionPixelOffset(R.dimen.content_list_item_mulit_line_min_height);
            marginStart = resources.getDimensionPixelOffset(R.dimen.content_view_margin_start);
            marginEnd = resources.getDimensionPixelOffset(R.dimen.content_view_margin_end);
            marginTop = resources.getDimensionPixelOffset(R.dimen.content_view_margin_top);
            marginBottom = resources.getDimensionPixelOffset(R.dimen.content_list_mulit_line_margin_bottom);

        } else {
            holder.tv_subText.setVisibility(View.GONE);

            minHeight = resources.getDimensionPixelOffset(R.dimen.content_list_item_single_line_min_height);
            marginStart = resources.getDimensionPixelOffset(R.dimen.content_view_margin_start);
            marginEnd = resources.getDimensionPixelOffset(R.dimen.content_view_margin_end);
            marginTop = resources.getDimensionPixelOffset(R.dimen.content_view_margin_top);
            marginBottom = resources.getDimensionPixelOffset(R.dimen.content_list_single_line_margin_bottom);
        }

        // New layout params are built on every bind, so a recycled row gets the height and margins
        // of its current position, not its previous one.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(marginStart, marginTop, marginEnd, marginBottom);
        holder.rl_listItem.setMinimumHeight(minHeight);
        holder.rl_listItem.setLayoutParams(params);
        return contentView;
    }

    /**
     * Holds the row's child views so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        RelativeLayout rl_listItem;
        ImageView iv_icon;
        TextView tv_mainText;
        TextView tv_subText;
    }
}
