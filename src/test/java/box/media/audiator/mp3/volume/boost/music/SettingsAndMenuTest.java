package box.media.audiator.mp3.volume.boost.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import box.media.audiator.diag.activity_aide_container;
import box.media.audiator.model.AudioTrack;
import box.media.services.WorkerService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import paul.arian.fileselector.FolderSelectionActivity;

/** Settings, folder picker, feedback mail, store links, help, main menu and back key. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndMenuTest {

    _INDEX_ACTIVITY main;
    SetPreferenceActivity set;

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's start, then the menu's settings item. */
    SetPreferenceActivity openSettings() {
        main = Robolectric.buildActivity(_INDEX_ACTIVITY.class).setup().get();
        shadowOf(main).getNextStartedActivity();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(4, r.requestCode);
        set = Robolectric.buildActivity(SetPreferenceActivity.class, r.intent).setup().get();
        idle();
        return set;
    }

    ListView list() {
        return (ListView) set.findViewById(android.R.id.list);
    }

    /** Clicks the settings row whose preference has this key. */
    void click(String key) {
        ListView lv = list();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object p = lv.getAdapter().getItem(i);
            if (p instanceof Preference && key.equals(((Preference) p).getKey())) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, 0);
                idle();
                return;
            }
        }
        fail(key);
    }

    /** Picks entry i of a list preference's dialog. */
    void choose(String key, int i) {
        click(key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        idle();
    }

    String output() {
        return ((TextView) set.findViewById(R.id.textfileOut)).getText().toString();
    }

    /** A boost run of the worker over one pending track made from the test tone. */
    static AudioTrack boost() throws Exception {
        File in = new File(Environment.getExternalStorageDirectory(), "tone.mp3");
        Files.copy(new File("src/test/resources/tone.mp3").toPath(), in.toPath());
        AudioTrack track = new AudioTrack(in.getPath(), 1);
        AudioTrack.cachedPending.clear();
        AudioTrack.cachedPending.add(track);
        WorkerService.getInstance().runBoostTask();
        return track;
    }

    @Test
    public void settingsShowTheFolderAndCategoriesAndStoreWhatTheBoostAndTheLanguageUse() throws Exception {
        openSettings();
        assertEquals(_INDEX_APPLICATION.rootDirPath, output());
        ListView lv = list();
        TextView category = (TextView) lv.getAdapter().getView(1, null, lv);
        assertEquals("Output", category.getText().toString());
        assertEquals(set.getResources().getColor(R.color.primaryDark), category.getCurrentTextColor());

        choose("sr", 0);
        choose("chn", 0);
        choose("br", 0);
        choose("quality", 3);
        choose("lng", 1);
        assertEquals(22050, _INDEX_APPLICATION.storage.getSampleRate());
        assertEquals(7, _INDEX_APPLICATION.storage.getEncoderQuality());
        assertEquals("fr", _INDEX_APPLICATION.storage.getLanguage2());
        AudioTrack track = boost();
        assertEquals(0, track.state);
        String log = new String(Files.readAllBytes(new File(_INDEX_APPLICATION.tmpDirPath + "log.txt").toPath()));
        assertTrue(log, log.contains("rate=22050 channels=1 bitrate=64000"));

        set.finish();
        shadowOf(main).receiveResult(new Intent(main, SetPreferenceActivity.class), Activity.RESULT_OK, null);
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(_INDEX_ACTIVITY.class.getName(), again.getComponent().getClassName());
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        _INDEX_ACTIVITY restarted = Robolectric.buildActivity(_INDEX_ACTIVITY.class, again).setup().get();
        assertEquals("fr", restarted.getResources().getConfiguration().locale.getLanguage());
    }

    SettingsFragment fragment() {
        return (SettingsFragment) set.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The texts of the picker's rows. */
    static String rows(FolderSelectionActivity picker) {
        ListView lv = (ListView) picker.findViewById(R.id.directorySelectionList);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            b.append(((TextView) row.findViewById(R.id.txt)).getText()).append(' ');
        }
        return b.toString().trim();
    }

    static void row(FolderSelectionActivity picker, String name) {
        ListView lv = (ListView) picker.findViewById(R.id.directorySelectionList);
        lv.performItemClick(null, Arrays.asList(rows(picker).split(" ")).indexOf(name), 0);
    }

    static String path(FolderSelectionActivity picker) {
        return ((TextView) picker.findViewById(R.id.folderpath)).getText().toString();
    }

    /** The new-folder dialog of the picker, with this name typed. */
    static void newFolder(FolderSelectionActivity picker, String name) {
        picker.findViewById(R.id.New).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** Answers the storage permission request just made, as the system's dialog does. */
    void answer(int result, boolean rationale) {
        ShadowActivity.IntentForResult ask = shadowOf(set).getNextStartedActivityForResult();
        assertNull(ask.intent.getComponent());
        assertEquals(WRITE, shadowOf(set).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(set.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, rationale);
        shadowOf(set).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {WRITE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        idle();
    }

    @Test
    public void folderPickerBrowsesMakesFoldersAndItsFolderBecomesTheOutput() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Music/Rock").mkdirs();
        new File(root, "Alarms").mkdirs();
        openSettings();
        set.findViewById(R.id.btnChanger).performClick();
        answer(PackageManager.PERMISSION_GRANTED, false);
        ShadowActivity.IntentForResult r = shadowOf(set).getNextStartedActivityForResult();
        assertEquals(3, r.requestCode & 0xffff);
        FolderSelectionActivity picker = Robolectric.buildActivity(FolderSelectionActivity.class, r.intent).setup().get();

        assertEquals(root.getPath(), path(picker));
        assertTrue(rows(picker).endsWith("Alarms Music"));
        row(picker, "Music");
        assertEquals("Rock", rows(picker));
        newFolder(picker, "Live");
        newFolder(picker, "");
        assertEquals("Live Rock", rows(picker));
        picker.findViewById(R.id.aide_bkw).performClick();
        assertEquals(root.getPath(), path(picker));
        row(picker, "Music");
        picker.onBackPressed();
        assertEquals(root.getPath(), path(picker));
        row(picker, "Music");
        picker.sdToggleButton.performClick();
        assertEquals(root.getPath(), path(picker));
        row(picker, "Music");
        picker.findViewById(R.id.ok).performClick();
        assertTrue(picker.isFinishing());

        shadowOf(set).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        String music = new File(root, "Music").getPath() + File.separator;
        assertEquals(music, output());
        assertEquals(music, _INDEX_APPLICATION.rootDirPath);
        assertTrue(new File(boost().pathNew).getParent().equals(new File(root, "Music").getPath()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        set.findViewById(R.id.btnChanger).performClick();
        assertEquals(FolderSelectionActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
    }

    /** Whether a view under v shows this text. */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), text);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }


    @Test
    public void refusedPermissionAndUnwritableFolderKeepTheOutput() throws Exception {
        openSettings();
        String before = output();
        View root = set.getWindow().getDecorView();
        set.findViewById(R.id.btnChanger).performClick();
        answer(PackageManager.PERMISSION_DENIED, true);
        answer(PackageManager.PERMISSION_GRANTED, false);
        ShadowActivity.IntentForResult r = shadowOf(set).getNextStartedActivityForResult();
        assertEquals(FolderSelectionActivity.class.getName(), r.intent.getComponent().getClassName());
        Intent gone = new Intent().putExtra("upload", new File(Environment.getExternalStorageDirectory(), "gone"));
        shadowOf(set).receiveResult(r.intent, Activity.RESULT_OK, gone);
        idle();
        assertNotNull(find(root, set.getString(R.string.permission_denied_folder)));
        assertEquals(before, output());
        assertEquals(before, _INDEX_APPLICATION.rootDirPath);

        set.findViewById(R.id.btnChanger).performClick();
        answer(PackageManager.PERMISSION_DENIED, false);
        assertNotNull(find(root, set.getString(R.string.permission_msg_needed)));
        shadowOf(set).clearNextStartedActivities();
        find(root, "settings").performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(set).getNextStartedActivity().getAction());
    }
}
