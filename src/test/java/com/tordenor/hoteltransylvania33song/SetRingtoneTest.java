/*
 * Drives the row context menu's "set as ringtone, notification or alarm sound" entries against a
 * fake media store and checks the saved file, the stored row, the system default and the
 * broadcasts that report each outcome. setUp registers a provider that records the last inserted
 * row and can be told to refuse inserts, then launches the activity and listens for the service's
 * local broadcasts. Each test first fixes the two grants with grant, picks a menu entry with
 * choose, answers any dialog with answer, and finally checks the result with assertSet. The tests
 * cover both grants being present, each grant being asked for first, and the cases the menu turns
 * away.
 */
package com.tordenor.hoteltransylvania33song;

import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static android.provider.MediaStore.Audio.Media.*;
import static android.support.v7.app.AlertDialog.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    /**
     * Prefix of the service's action and extra names; the receiver strips it so recorded entries
     * read like "RINGTONE_SET null".
     */
    private static final String P = "com.tordenor.hoteltransylvania33song.SetRingtoneService.";
    private static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final int RINGTONE = R.string.audio_context_menu_ringtone, NOTIFICATION = R.string.audio_context_menu_notification_sound,
            ALARM = R.string.audio_context_menu_alarm_sound, WRITE_SETTINGS = R.string.write_settings_permission_request;
    private final Host host = new Host();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * The last row handed to the fake provider's insert, kept even when the insert is refused.
     */
    private ContentValues stored;
    private Uri inserted;
    /**
     * When set, insert returns null instead of a URI, so the set fails in the media store step.
     */
    private boolean full;
    private Audio363011 activity;

    @Before
    public void setUp() throws Exception {
        // External storage must read as mounted, or every set is turned away as in
        // turnsAwayWhatCannotBeSet.
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        // The media store: insert keeps the row and gives it an id; getType answers its MIME type.
        ContentProvider media = new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return stored.getAsString(MIME_TYPE); }
            // Accepted rows get id 7 appended to the insert URI, and assertSet expects that same
            // URI to become the system default.
            public Uri insert(Uri u, ContentValues v) { stored = v; return full ? null : (inserted = ContentUris.withAppendedId(u, 7)); }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        };
        // The same provider answers both the plain authority and the user-qualified "0@media"
        // form, so either lookup reaches the stored row.
        ShadowContentResolver.registerProviderInternal("media", media);
        ShadowContentResolver.registerProviderInternal("0@media", media);
        // The receiver is registered only after launch and the first service run, so broadcasts
        // list only what each test's actions cause.
        activity = host.launch(null).get();
        host.runServices();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent that carries a category matches only a filter holding it, so adding the
        // default category lets broadcasts carrying it through as well as those without.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { broadcasts.add(i.getAction().substring(P.length()) + " " + i.getStringExtra(P + "MESSAGE")); }
        }, filter);
    }

    /**
     * Storage is always denied before it is optionally granted, so each call replaces the previous
     * state instead of adding to it.
     */
    private void grant(boolean settings, boolean storage) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                activity.getPackageName(), settings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).denyPermissions(STORAGE);
        if (storage) shadowOf(host.app).grantPermissions(STORAGE);
    }

    /** Picks an entry of a row's context menu; false when the menu does not offer it. */
    private boolean choose(int row, int title) {
        // Builds the context menu the row view would show on a long press and matches its entries
        // by their displayed title.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(activity.getString(title))) {
                // The activity's own return value is passed back, so a true result means the
                // selection was handled.
                return activity.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    private void answer(int message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog's message must be the expected request text before its button is
        // clicked.
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        // Lets the work queued by the click run before the caller checks its effects.
        host.idle();
    }

    private void assertSet(int type, String folder, String flag, int track) {
        // Runs the queued service work first, so the file and the row exist before they are
        // checked.
        host.runServices();
        // For example, track 3 as an alarm is expected at Alarms/track3.wav with 8000 * 3 + 44 =
        // 24044 bytes, the 44 being a standard WAV header.
        File file = new File(getExternalStoragePublicDirectory(folder), "track" + track + ".wav");
        assertEquals(file.getAbsolutePath(), stored.getAsString(DATA));
        assertEquals(8000 * track + 44, file.length());
        assertTrue(stored.getAsBoolean(flag));
        assertEquals(inserted, getActualDefaultRingtoneUri(activity, type));
    }

    @Test
    public void setsEachSoundWithBothGrants() {
        grant(true, true);
        assertTrue(choose(0, RINGTONE));
        assertSet(TYPE_RINGTONE, DIRECTORY_RINGTONES, IS_RINGTONE, 1);
        assertTrue(choose(0, NOTIFICATION));
        assertSet(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION, 1);
        assertTrue(choose(2, ALARM));
        assertSet(TYPE_ALARM, DIRECTORY_ALARMS, IS_ALARM, 3);
        // From here the provider refuses the insert, so the fourth choice ends in an ERROR
        // broadcast and not a fourth RINGTONE_SET.
        full = true;
        assertTrue(choose(1, ALARM));
        host.runServices();
        assertEquals("[RINGTONE_SET null, RINGTONE_SET null, RINGTONE_SET null]", broadcasts.subList(0, 3).toString());
        assertTrue(broadcasts.get(3).startsWith("ERROR The media store did not take "));
    }

    @Test
    public void asksForTheWriteSettingsGrantFirst() {
        grant(false, true);
        assertTrue(choose(0, NOTIFICATION));
        answer(WRITE_SETTINGS, BUTTON_POSITIVE);
        // Declining nothing but accepting the request opens the system write-settings screen for
        // this package, started for a result.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), screen.intent.getDataString());
        grant(true, true);
        // Returning from that screen with the grant now held resumes the pending notification
        // sound choice.
        activity.onActivityResult(screen.requestCode, 0, null);
        assertSet(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION, 1);
        // Cancel, or a return without the grant, leaves nothing for a later return to resume.
        for (int button : new int[] {BUTTON_NEGATIVE, BUTTON_POSITIVE}) {
            grant(false, true);
            assertTrue(choose(2, ALARM));
            answer(WRITE_SETTINGS, button);
            if (button == BUTTON_POSITIVE) activity.onActivityResult(screen.requestCode, 0, null);
            grant(true, true);
            activity.onActivityResult(screen.requestCode, 0, null);
        }
        // None of the turned-away attempts in the loop left a service start behind.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void asksForTheStorageGrant() {
        grant(true, false);
        // With a rationale due, an explanation dialog comes before the system prompt.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        assertTrue(choose(2, ALARM));
        answer(R.string.file_save_permission_request, BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, prompt.requestedPermissions);
        grant(true, true);
        // A result of 0 is PERMISSION_GRANTED, which resumes the pending alarm choice; further
        // down, -1 is PERMISSION_DENIED.
        activity.onRequestPermissionsResult(prompt.requestCode, STORAGE, new int[] {0});
        assertSet(TYPE_ALARM, DIRECTORY_ALARMS, IS_ALARM, 3);
        // Without a rationale the prompt comes at once; a denial sets nothing and leaves nothing pending.
        grant(true, false);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        assertTrue(choose(0, RINGTONE));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        prompt = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(prompt.requestCode, STORAGE, new int[] {-1});
        // A later, unrelated activity result must neither prompt again nor start a service.
        activity.onActivityResult(50, 0, null);
        assertSame(prompt, shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void turnsAwayWhatCannotBeSet() {
        grant(true, true);
        ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist.items.set(0, new AudioItem("http://127.0.0.1/live", "Live", "", AudioItem.Type.STREAM));
        assertTrue(choose(0, NOTIFICATION));
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(MEDIA_REMOVED);
        assertTrue(choose(1, ALARM));
        assertEquals("Without external storage no alarm sound can be set", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a telephone the ringtone entry is missing from the menu, so choose finds nothing
        // and returns false.
        assertFalse(choose(1, RINGTONE));
        // A hand-built item with id and group 1 reaches onContextItemSelected directly, bypassing
        // the menu, and is still answered with the toast and no service start.
        RoboMenuItem ringtone = new RoboMenuItem(1);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
