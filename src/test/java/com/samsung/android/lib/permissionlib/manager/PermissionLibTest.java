/*
 * Robolectric tests of PermissionLib's request flow on a bare activity. setUp registers two
 * permissions and their platform permission groups with the shadow package manager, so the library
 * can label dialog rows, and builds the library with a callback that records "granted|denied"
 * strings in results. Each test feeds system grant results back by hand, then works the library's
 * own dialog and, where it applies, the settings screen and its activity result.
 */
package com.samsung.android.lib.permissionlib.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.lib.permissionlib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionLibTest {
    private static final String LOC = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;

    private Activity activity;
    /**
     * Each callback adds one entry: granted permissions joined by commas, a bar, then the denied
     * ones joined the same way.
     */
    private final List<String> results = new ArrayList<>();
    private PermissionLib lib;

    /** The platform's permission groups, as a phone's package manager reports them. */
    private void addGroup(String permission, String group, String label, String icon) {
        // Label and icon ids are looked up by name in the framework's resources, so the group
        // shows its platform label, such as "Location".
        Resources res = activity.getResources();
        PermissionGroupInfo gi = new PermissionGroupInfo();
        gi.name = group;
        gi.labelRes = res.getIdentifier(label, "string", "android");
        gi.icon = res.getIdentifier(icon, "drawable", "android");
        shadowOf(activity.getPackageManager()).addPermissionGroupInfo(gi);
        // The PermissionInfo links the permission to its group; the library reads the group from
        // here to find the label.
        PermissionInfo pi = new PermissionInfo();
        pi.name = permission;
        pi.group = group;
        shadowOf(activity.getPackageManager()).addPermissionInfo(pi);
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        addGroup(LOC, "android.permission-group.LOCATION", "permgrouplab_location", "perm_group_location");
        addGroup(PHONE, "android.permission-group.PHONE", "permgrouplab_phone", "perm_group_phone_calls");
        lib = new PermissionLib(activity, (granted, denied, bundle) ->
                results.add(String.join(",", granted) + "|" + String.join(",", denied)));
    }

    /**
     * Runs the posted work first so that the dialog is shown and its rows are laid out before they
     * are read.
     */
    private ListView shownList(AlertDialog dialog) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        ListView list = dialog.findViewById(R.id.lv_permissionList);
        assertTrue(list.getChildCount() > 0); // rows were laid out
        return list;
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a row view through the adapter and reads its main text, which is the group label.
     */
    private String row(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_mainText)).getText().toString();
    }

    @Test
    public void neverAskAgainLeadsToOwnDialogAndSettings() {
        ShadowActivity sa = shadowOf(activity);
        lib.requestPermissions(0, true, "Charm", LOC);
        // A first request goes straight to the system with the caller's request code.
        assertArrayEquals(new String[] { LOC }, sa.getLastRequestedPermission().requestedPermissions);
        assertEquals(0, sa.getLastRequestedPermission().requestCode);
        lib.onRequestPermissionsResult(0, new String[] { LOC }, new int[] { PackageManager.PERMISSION_DENIED });
        // The denial produces a callback with nothing granted and LOC denied.
        assertEquals("|" + LOC, results.get(0));

        // denied again with "never ask again": no rationale, so the library's own dialog shows
        lib.requestPermissions(0, true, "Charm", LOC);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = shownList(dialog);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Location", row(list, 0));
        String title = ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString();
        assertTrue(title, title.contains("Charm"));

        // Clears the activities started by the system requests, so the next one read is the one
        // the dialog button opens.
        sa.clearNextStartedActivities(); // the system's own request screens
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(!dialog.isShowing());
        ShadowActivity.IntentForResult settings = sa.getNextStartedActivityForResult();
        // The positive button opens this app's details page in Settings, using the library's own
        // request code.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        assertEquals(PermissionLib.REQUEST_CODE_PERMISSIONS, settings.requestCode);

        // the user allows it in Settings and comes back
        shadowOf(activity.getApplication()).grantPermissions(LOC);
        // Once the permission is granted, the return from Settings reports LOC as granted and
        // nothing denied.
        lib.onActivityResult(PermissionLib.REQUEST_CODE_PERMISSIONS, Activity.RESULT_OK, null);
        assertEquals(LOC + "|", results.get(1));
    }

    @Test
    public void mixedRequestAsksFreshOneThenListsTheBlockedOneAndLaterDeniesBoth() {
        // This first round only leaves LOC denied without a rationale, and its callback entry is
        // then cleared.
        lib.requestPermissions(1, true, "Charm", LOC);
        lib.onRequestPermissionsResult(0, new String[] { LOC }, new int[] { PackageManager.PERMISSION_DENIED });
        results.clear();

        // LOC is blocked, PHONE is asked for the first time: system popup with code 1, then the dialog
        lib.requestPermissions(1, true, "Charm", new String[] { LOC, PHONE });
        // Only the permission not yet denied goes to the system popup; LOC is held back for the
        // dialog.
        assertArrayEquals(new String[] { PHONE }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // With a rationale allowed, PHONE does not count as blocked, so the dialog lists only LOC.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, true);
        lib.onRequestPermissionsResult(1, new String[] { PHONE }, new int[] { PackageManager.PERMISSION_DENIED });
        // No callback runs while the dialog is still open.
        assertTrue(results.isEmpty());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = shownList(dialog);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Location", row(list, 0));
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Cancelling ends the request with both permissions denied in one callback; the check uses
        // contains because their order is not fixed.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("|") && results.get(0).contains(LOC) && results.get(0).contains(PHONE));
    }
}
