/*
 * Keeps one in-memory color assignment for each installed app and derives sorted display lists
 * from it; it also builds LED patterns and sizes list views for the notification screens.
 * updateAllAppList reloads the master list from the manager. updateCheckedAppList then rebuilds,
 * in order, the blue list from the "BLUE" preferences file, the uncolored list, and the combined
 * blue-then-uncolored list, because each step reads the one before it. Setters change colors on
 * master entries in place, and some rebuild the lists at once while others wait for a later update
 * call. The derived lists hold new AppInfo objects, so editing them leaves the master entries
 * unchanged.
 */
package com.samsung.android.app.scharm.util;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.notification.AppInfo;
import com.samsung.android.app.scharm.service.NotificationReceiverService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class NotificationUtil {
    private static final String TAG = "NotificationUtil";
	private Context mContext;

    /**
     * Created lazily by getInstance and shared from then on.
     */
    private static NotificationUtil mNotificationUtil = null;
    SCharmManager mSCharmManager = null;

    /**
     * Master list as returned by the manager; every color change in this class edits its entries
     * in place.
     */
    private ArrayList<AppInfo> mInstalledAppList = null;
    /**
     * Color-0 apps sorted by name, rebuilt by updateUnselectedAppList.
     */
    private ArrayList<AppInfo> mUnSelectedAppList = null;
    /**
     * Color-1 apps sorted by name, rebuilt from the "BLUE" preferences keys.
     */
    private ArrayList<AppInfo> mBlueSelectedAppList = null;
    /**
     * Blue list followed by the uncolored list, rebuilt from those two lists only.
     */
    private ArrayList<AppInfo> mBlueIncludedAppList = null;

    /**
     * Fills every list at construction, so the getters return built lists as soon as getInstance
     * returns.
     */
    private NotificationUtil(Context context) {
        mContext = context;
        mSCharmManager = SCharmManager.getInstance(mContext);
        updateAllAppList();
    }

    /**
     * Creation is guarded by the class lock, so concurrent first calls build one instance. Later
     * calls return that instance, and their context argument is not used.
     */
    public static NotificationUtil getInstance(Context context) {
		synchronized (NotificationUtil.class) {
		    if(mNotificationUtil == null) {
		    	mNotificationUtil = new NotificationUtil(context);
		    }
		}        
        return mNotificationUtil;
    }

    public void updateAllAppList(){
        SLog.d(TAG, "updateAllAppList()");
        mInstalledAppList = mSCharmManager.getInstalledAppList();
        // The reloaded entries get their colors re-derived from preferences in the following call.
        updateCheckedAppList();
    }

    public void updateCheckedAppList() {
        SLog.d(TAG, "updateCheckedAppList()");
        // The order matters. The blue pass resets stale blue entries to 0 before the unselected
        // pass collects color 0, and the combined pass copies the two lists just built.
        updateBlueSelectedAppList();
        updateUnselectedAppList();
        updateBlueIncludeAppList();
    }

    /**
     * Yellow (2) and green (4) entries are first set back to 0 and unchecked, so after any rebuild
     * only blue and none remain. For example, an app set GREEN through setSelectedAppList ends up
     * in this list.
     */
    private void updateUnselectedAppList() {

        // Colors: 0 = none, 1 = blue, 2 = yellow, 4 = green
        for(int i=0;i<mInstalledAppList.size();i++) {
            if(mInstalledAppList.get(i).getListColor() == 2
                    || mInstalledAppList.get(i).getListColor() == 4 ) {
                SLog.p(TAG, "yellow green value to unselected value");
                mInstalledAppList.get(i).setListColor(0);
                mInstalledAppList.get(i).setIsChecked(false);
            }

        }

        mUnSelectedAppList =  new ArrayList<AppInfo>();
        for(int i=0; i<mInstalledAppList.size(); i++) {
            if(mInstalledAppList.get(i).getListColor() == 0) {
                mUnSelectedAppList.add(new AppInfo(mInstalledAppList.get(i).getPackageName(),
                        mInstalledAppList.get(i).getAppIcon(), mInstalledAppList.get(i).getAppName(),
                        mInstalledAppList.get(i).getListColor(), mInstalledAppList.get(i).getIsChecked()));
            }
        }

        // Plain String.compareTo is case-sensitive by UTF-16 code unit, so "Zoom" sorts before
        // "alarm".
        Comparator<AppInfo> comparator = new Comparator<AppInfo>() {

            @Override
            public int compare(AppInfo data1, AppInfo data2) {
                return data1.getAppName().compareTo(data2.getAppName());
            }
        };
        Collections.sort(mUnSelectedAppList, comparator);

    }

    /**
     * Any key in the "BLUE" preferences file marks the matching installed package blue, whatever
     * its stored value. A key with no installed match is ignored, and a blue app whose key was
     * removed goes back to none.
     */
    private void updateBlueSelectedAppList() {
        mBlueSelectedAppList = new ArrayList<AppInfo>();

        Map<String, ?> keys = mContext.getSharedPreferences("BLUE", Context.MODE_PRIVATE).getAll();
        for(int k=0;k<mInstalledAppList.size();k++) {
            // This first clears blue from entries whose key is gone, so a key removed through
            // SharedPreferencesUtil takes effect on the next rebuild.
            if(mInstalledAppList.get(k).getListColor() == 1 && !keys.containsKey(mInstalledAppList.get(k).getPackageName())) {
                mInstalledAppList.get(k).setListColor(0);
            }
        }
        // A key matching several entries marks all of them; the work grows as keys times apps.
        for(Map.Entry<String, ?> entry : keys.entrySet()){
            for(int k=0;k<mInstalledAppList.size();k++) {
                if(mInstalledAppList.get(k).getPackageName().equals(entry.getKey())) {
                    mInstalledAppList.get(k).setListColor(1);
                }
            }
        }

        for(int i=0; i<mInstalledAppList.size(); i++) {
            if(mInstalledAppList.get(i).getListColor() == 1) {
                // These copies are always flagged checked, whatever the master entry's flag is.
                mBlueSelectedAppList.add(new AppInfo(mInstalledAppList.get(i).getPackageName(),
                        mInstalledAppList.get(i).getAppIcon(), mInstalledAppList.get(i).getAppName(),
                        mInstalledAppList.get(i).getListColor(), true));
            }
        }

        Comparator<AppInfo> comparator = new Comparator<AppInfo>() {

            @Override
            public int compare(AppInfo data1, AppInfo data2) {
                return data1.getAppName().compareTo(data2.getAppName());
            }
        };
        Collections.sort(mBlueSelectedAppList, comparator);
    }

    /**
     * Entries come only from the two lists built by the other passes, so only colors 1 and 0
     * appear. Each part keeps the alphabetical order of its source list.
     */
    private void updateBlueIncludeAppList() {
        mBlueIncludedAppList = new ArrayList<AppInfo>();

        int blueListLength = mBlueSelectedAppList.size();
        int unSelectListLength = mUnSelectedAppList.size();

        for (int i = 0; i < blueListLength; i++) {
            mBlueIncludedAppList.add(new AppInfo(mBlueSelectedAppList.get(i).getPackageName(),
                    mBlueSelectedAppList.get(i).getAppIcon(), mBlueSelectedAppList.get(i).getAppName(),
                    mBlueSelectedAppList.get(i).getListColor(),
                    mBlueSelectedAppList.get(i).getIsChecked()));
        }
        for (int i = 0; i < unSelectListLength; i++) {
            mBlueIncludedAppList.add(new AppInfo(mUnSelectedAppList.get(i).getPackageName(),
                    mUnSelectedAppList.get(i).getAppIcon(), mUnSelectedAppList.get(i).getAppName(),
                    mUnSelectedAppList.get(i).getListColor(),
                    mUnSelectedAppList.get(i).getIsChecked()));
        }
    }

    /**
     * Maps the color name, ignoring case, to its code on every entry with that package name, then
     * rebuilds. An unknown name on a matching entry returns at once with no rebuild. If no entry
     * matches, the lists are still rebuilt. BLUE set here survives the rebuild only if the package
     * is also a key in the "BLUE" file, and YELLOW or GREEN become 0.
     */
    public void setSelectedAppList(String packageName, String color){
        for(int i=0; i<mInstalledAppList.size(); i++) {

            if(mInstalledAppList.get(i).getPackageName().equals(packageName)) {

                if(color.equalsIgnoreCase("BLUE")) {
                    mInstalledAppList.get(i).setListColor(1);
                } else if(color.equalsIgnoreCase("YELLOW")) {
                    mInstalledAppList.get(i).setListColor(2);
                } else if(color.equalsIgnoreCase("GREEN")){
                    mInstalledAppList.get(i).setListColor(4);
                } else if(color.equalsIgnoreCase("NONE")) {
                    mInstalledAppList.get(i).setListColor(0);
                } else {
                    // Unknown color: leave the lists untouched
                    return;
                }
            }
        }

        updateCheckedAppList();
    }

    /**
     * Marks blue only, with no rebuild and no preferences write. Returns true on the first
     * matching package, and false when none matches or the color isn't BLUE. The derived lists
     * show the change only after updateCheckedAppList, which keeps it only if the key is in the
     * "BLUE" file.
     */
    public boolean setDefaultSelectedAppList(String packageName, String color){
        SLog.p(TAG, "setDefaultSelectedAppList()");
        for(int i=0; i<mInstalledAppList.size(); i++) {
            if(mInstalledAppList.get(i).getPackageName().equals(packageName)) {
                if(color.equalsIgnoreCase("BLUE")) {
                    mInstalledAppList.get(i).setListColor(1);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the last-built blue list, not preferences, so the answer lags a change until the next
     * rebuild.
     */
    public boolean isIncommingCallRegistered(){
        for(int i=0;i<mBlueSelectedAppList.size();i++) {
            if(mBlueSelectedAppList.get(i).getPackageName().equals("com.android.incoming")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the key from the "BLUE" file and resets the first matching master entry to 0. The
     * derived lists keep the old state until a rebuild.
     */
    public void removeIncommingCall(){
        SharedPreferencesUtil.removeNotificationColor(mContext, "BLUE", "com.android.incoming");
        for(int i=0;i<mInstalledAppList.size();i++) {
            if(mInstalledAppList.get(i).getPackageName().equals("com.android.incoming")) {
                SLog.b(TAG, "removeIncommingCall()");
                mInstalledAppList.get(i).setListColor(0);
                break;
            }
        }
    }

    /**
     * Returns the field itself. A rebuild assigns a new list, so a reference held by a caller
     * stops tracking changes.
     */
    public ArrayList<AppInfo> getBlueSelectedAppList(){
        SLog.p(TAG, "getBlue**Selected**AppList()");
        return mBlueSelectedAppList;
    }

    /**
     * Rebuilds only the combined list from the current blue and uncolored lists; it does not
     * re-read preferences or the master list.
     */
    public ArrayList<AppInfo> getBlueIncludedAppList(){
        updateBlueIncludeAppList();
        return mBlueIncludedAppList;
    }

    /**
     * Like isIncommingCallRegistered, this checks the last-built blue list rather than
     * preferences.
     */
    public boolean isMissedCallRegistered() {
        for(int i=0;i<mBlueSelectedAppList.size();i++) {
            if(mBlueSelectedAppList.get(i).getPackageName().equals("com.android.charm.missedcall")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same steps as removeIncommingCall for the missed-call package: delete the preference key,
     * then reset the first master match.
     */
    public void removeMissedCall() {
        SharedPreferencesUtil.removeNotificationColor(mContext, "BLUE", "com.android.charm.missedcall");
        for(int i=0;i<mInstalledAppList.size();i++) {
            if(mInstalledAppList.get(i).getPackageName().equals("com.android.charm.missedcall")) {
                SLog.b(TAG, "removeMissedCall()");
                mInstalledAppList.get(i).setListColor(0);
                break;
            }
        }
    }

    /**
     * Reads the secure setting that lists enabled notification listeners and returns true when
     * that string contains this app's package name. A missing setting reads as null and gives
     * false.
     */
    public static boolean isAccessibilityON(Context context) {
        String enabledListeners = Settings.Secure.getString(context.getContentResolver(),"enabled_notification_listeners");
        String packageName = context.getPackageName();
        return enabledListeners != null && enabledListeners.contains(packageName);
    }

    /**
     * Sizes the list to show every row without scrolling: the sum of the measured row heights plus
     * one divider between each pair of rows. For example, 3 rows of 48 px with 2 px dividers give
     * 144 + 4 = 148. Returns false and changes nothing when the list has no adapter.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // Each row is inflated fresh, with no convert view, only so it can be measured.
                View item = listAdapter.getView(itemPos, null, listView);
                // A measure spec of 0 is UNSPECIFIED, so each row reports its natural height.
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }
    }

    /**
     * Builds an 11-slot pattern with a per-color code in slot 0: 1 for blue, 6 for yellow, 2 for
     * green. All other slots stay 0, and any other color leaves the whole pattern zero. Priority
     * 1, time 5 and repeat 15 are set for every color.
     */
    public LedData setLedColor(int color) {
        SLog.d(TAG, "********* setLedColor");
        LedData ledData = new LedData();

        int pattern[] = new int[11];

        ledData.setPriority(1);
        ledData.setTime(5);
        ledData.setRepeat(15);

        switch(color) {
            case 1:
                pattern[0] = 1;
                pattern[1] = 0;
                pattern[2] = 0;
                pattern[3] = 0;
                pattern[4] = 0;
                pattern[5] = 0;
                pattern[6] = 0;
                pattern[7] = 0;
                pattern[8] = 0;
                pattern[9] = 0;

                pattern[10] = 0;

                SLog.p(TAG, "********* setLedColor BLUE");
                break;
            case 2:
                pattern[0] = 6;
                pattern[1] = 0;
                pattern[2] = 0;
                pattern[3] = 0;
                pattern[4] = 0;
                pattern[5] = 0;
                pattern[6] = 0;
                pattern[7] = 0;
                pattern[8] = 0;
                pattern[9] = 0;

                pattern[10] = 0;

                SLog.p(TAG, "********* setLedColor YELLOW");
                break;
            case 4:
                pattern[0] = 2;
                pattern[1] = 0;
                pattern[2] = 0;
                pattern[3] = 0;
                pattern[4] = 0;
                pattern[5] = 0;
                pattern[6] = 0;
                pattern[7] = 0;
                pattern[8] = 0;
                pattern[9] = 0;

                pattern[10] = 0;

                SLog.p(TAG, "********* setLedColor GREEN");
                break;
            default:
                break;
        }
        ledData.setPattern(pattern);

        return ledData;

    }

    /**
     * Sets the same fields as setLedColor but uses a 4-slot pattern with the color code in slots 0
     * and 2, so blue gives {1, 0, 1, 0}. An unknown color leaves it all zeros.
     */
    public LedData setIncomingCallLedColor(int color) {
        SLog.d(TAG, "********* incoming call setLedColor");
        LedData ledData = new LedData();

        int pattern[] = new int[4];

        ledData.setPriority(1);
        ledData.setTime(5);
        ledData.setRepeat(15);
        switch(color) {
            case 1:
                pattern[0] = 1;
                pattern[1] = 0;
                pattern[2] = 1;
                pattern[3] = 0;

                SLog.p(TAG, "********* incoming setLedColor BLUE");
                break;
            case 2:
                pattern[0] = 6;
                pattern[1] = 0;
                pattern[2] = 6;
                pattern[3] = 0;

                SLog.p(TAG, "********* incoming setLedColor YELLOW");
                break;
            case 4:
                pattern[0] = 2;
                pattern[1] = 0;
                pattern[2] = 2;
                pattern[3] = 0;

                SLog.p(TAG, "********* incoming setLedColor GREEN");
                break;
            default:
                break;
        }
        ledData.setPattern(pattern);

        return ledData;
    }

    /**
     * Clears the service's recent package name as a side effect, then returns an all-zero 5-slot
     * pattern with repeat 0.
     */
    public LedData setLedColorOff() {
        SLog.d(TAG, "********* setLedColor OFF");
        NotificationReceiverService.mRecentPackageName = "";

        LedData ledData = new LedData();

        int pattern[] = new int[5];

        ledData.setPriority(1);
        ledData.setTime(5);
        ledData.setRepeat(0);
        ledData.setPattern(pattern);

        return ledData;
    }
}
