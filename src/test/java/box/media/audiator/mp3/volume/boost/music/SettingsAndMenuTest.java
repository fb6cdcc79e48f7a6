/*
 * Covers the settings screen and the main screen's menu under Robolectric. openSettings() starts
 * the main activity, picks the settings item and builds SetPreferenceActivity from the intent it
 * started. Other helpers click preference rows and answer list dialogs, the storage permission
 * request and pickers by feeding results back through the shadow activity. Started activities are
 * not really launched: a test reads the next started intent and, where needed, builds the target
 * activity from it by hand. boost() runs the worker over the test tone, so a test can check that
 * stored settings reach the encoder and the finishing notification.
 */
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
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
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
import android.view.MenuItem;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import paul.arian.fileselector.FolderSelectionActivity;

/** Settings, folder picker, feedback mail, store links, help, main menu and back key. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndMenuTest {

    /**
     * Both are set by openSettings(). list(), click() and answer() act on set, while menu() acts
     * on whichever main activity is passed.
     */
    _INDEX_ACTIVITY main;
    SetPreferenceActivity set;

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the main screen's toolbar menu. */
    static void menu(_INDEX_ACTIVITY a, int id) {
        // Idles first so the toolbar menu has been inflated. It asserts the item is visible, so a
        // test cannot pass by triggering an item the user could not see.
        idle();
        MenuItem item = _INDEX_ACTIVITY.toolbar.getMenu().findItem(id);
        assertTrue(item.isVisible());
        a.onOptionsItemSelected(item);
    }

    /** The app's start, then the menu's settings item. */
    SetPreferenceActivity openSettings() {
        main = Robolectric.buildActivity(_INDEX_ACTIVITY.class).setup().get();
        // Drops the intent the start-up launched, so the next one read is the settings request.
        shadowOf(main).getNextStartedActivity();
        menu(main, R.id.action_settings);
        ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        // Settings must be started for a result with request code 4, which the test later answers
        // through receiveResult.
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
        // Settings rows are Preference objects in a ListView. performItemClick is given a real row
        // view built with getView, and a missing key fails the test with the key as its message.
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
        // The list preference's dialog is the latest alert dialog; clicking entry i stores that
        // entry's value and closes the dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        idle();
    }

    String output() {
        return ((TextView) set.findViewById(R.id.textfileOut)).getText().toString();
    }

    /** A boost run of the worker over one pending track made from the test tone. */
    static AudioTrack boost() throws Exception {
        // Copies the real tone into external storage so the encoder has input. Clearing
        // cachedPending first makes this the only pending track. Callers read the track's state
        // and output right after this returns.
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
        // Row 1 of the settings list is a category header, and its text color must be primaryDark.
        TextView category = (TextView) lv.getAdapter().getView(1, null, lv);
        assertEquals("Output", category.getText().toString());
        assertEquals(set.getResources().getColor(R.color.primaryDark), category.getCurrentTextColor());

        // Picks entry 0 for sr, chn and br, entry 3 for quality and entry 1 for lng. The storage
        // getters then return 22050, 7 and fr.
        choose("sr", 0);
        choose("chn", 0);
        choose("br", 0);
        choose("quality", 3);
        choose("lng", 1);
        assertEquals(22050, _INDEX_APPLICATION.storage.getSampleRate());
        assertEquals(7, _INDEX_APPLICATION.storage.getEncoderQuality());
        assertEquals("fr", _INDEX_APPLICATION.storage.getLanguage());
        AudioTrack track = boost();
        assertEquals(0, track.state);
        // The worker's log in tmpDirPath records the encoder parameters, which must show the
        // chosen rate, one channel and a 64000 bitrate.
        String log = new String(Files.readAllBytes(new File(_INDEX_APPLICATION.tmpDirPath + "log.txt").toPath()));
        assertTrue(log, log.contains("rate=22050 channels=1 bitrate=64000"));

        set.finish();
        // A RESULT_OK from settings makes the main activity relaunch itself with CLEAR_TOP. With
        // the standard launch mode this finishes and recreates it, so the new instance applies the
        // stored language.
        shadowOf(main).receiveResult(new Intent(main, SetPreferenceActivity.class), Activity.RESULT_OK, null);
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(_INDEX_ACTIVITY.class.getName(), again.getComponent().getClassName());
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, main.getPackageManager().getActivityInfo(again.getComponent(), 0).launchMode);
        _INDEX_ACTIVITY restarted = Robolectric.buildActivity(_INDEX_ACTIVITY.class, again).setup().get();
        assertEquals("fr", restarted.getResources().getConfiguration().locale.getLanguage());
    }

    SettingsFragment fragment() {
        // The settings are hosted as a fragment in the content frame; findPreference on it is used
        // to read summaries.
        return (SettingsFragment) set.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The texts of the picker's rows. */
    static String rows(FolderSelectionActivity picker) {
        // Builds each row through the adapter and joins their txt labels with single spaces,
        // giving, for example, Live Rock.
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
        // Clicks the row whose label equals name, found by its index among rows(); the click opens
        // that folder.
        lv.performItemClick(null, Arrays.asList(rows(picker).split(" ")).indexOf(name), 0);
    }

    static String path(FolderSelectionActivity picker) {
        return ((TextView) picker.findViewById(R.id.folderpath)).getText().toString();
    }

    /** The new-folder dialog of the picker, with this name typed. */
    static void newFolder(FolderSelectionActivity picker, String name) {
        // Types the name into the dialog's EditText and confirms with the positive button.
        picker.findViewById(R.id.New).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** Answers the storage permission request just made, as the system's dialog does. */
    void answer(int result, boolean rationale) {
        // The permission request shows up as an activity started for result with no component. The
        // helper checks that WRITE was asked for and sets whether a rationale is now due. It then
        // returns the grant result in the two EXTRA_REQUEST_PERMISSIONS extras, the way the
        // system's request dialog does.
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
        // Music/Rock and Alarms give the picker nested folders to browse.
        new File(root, "Music/Rock").mkdirs();
        new File(root, "Alarms").mkdirs();
        openSettings();
        set.findViewById(R.id.btnChanger).performClick();
        answer(PackageManager.PERMISSION_GRANTED, false);
        ShadowActivity.IntentForResult r = shadowOf(set).getNextStartedActivityForResult();
        // Masking to the low 16 bits removes the fragment index that the support library packs
        // into request codes started from a fragment, leaving the picker's code 3.
        assertEquals(3, r.requestCode & 0xffff);
        FolderSelectionActivity picker = Robolectric.buildActivity(FolderSelectionActivity.class, r.intent).setup().get();

        assertEquals(root.getPath(), path(picker));
        // endsWith leaves room for any other folders the storage root already holds.
        assertTrue(rows(picker).endsWith("Alarms Music"));
        row(picker, "Music");
        assertEquals("Rock", rows(picker));
        newFolder(picker, "Live");
        // Creating Live adds it; an empty name adds nothing, so only Live and Rock are listed.
        newFolder(picker, "");
        assertEquals("Live Rock", rows(picker));
        // The back button, the back key and the storage toggle each return from Music to the root.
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

        // The picker's result intent is fed back to the settings screen. The chosen folder, with a
        // trailing separator, becomes both the shown output and rootDirPath, and a boost then
        // writes into that folder.
        shadowOf(set).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        String music = new File(root, "Music").getPath() + File.separator;
        assertEquals(music, output());
        assertEquals(music, _INDEX_APPLICATION.rootDirPath);
        assertTrue(new File(boost().pathNew).getParent().equals(new File(root, "Music").getPath()));
        // With the permission already granted, the button leads straight to the picker and no
        // request is answered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        set.findViewById(R.id.btnChanger).performClick();
        picker = Robolectric.buildActivity(FolderSelectionActivity.class, shadowOf(set).getNextStartedActivity()).setup().get();
        // From the root, two back presses climb two levels above it without finishing the picker;
        // a third press finishes it.
        picker.onBackPressed();
        picker.onBackPressed();
        assertEquals(root.getParentFile().getParent(), path(picker));
        assertFalse(picker.isFinishing());
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
    }

    /** The view under v that shows this text. */
    static View find(View v, String text) {
        // Depth-first search that returns the first TextView whose text matches exactly, or null.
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
        // A denial while a rationale is due leads to a second request; granting that one starts
        // the picker.
        answer(PackageManager.PERMISSION_DENIED, true);
        answer(PackageManager.PERMISSION_GRANTED, false);
        ShadowActivity.IntentForResult r = shadowOf(set).getNextStartedActivityForResult();
        assertEquals(FolderSelectionActivity.class.getName(), r.intent.getComponent().getClassName());
        // Answers the picker with a folder that does not exist, in the upload extra. The app shows
        // permission_denied_folder and keeps the previous output and rootDirPath.
        Intent gone = new Intent().putExtra("upload", new File(Environment.getExternalStorageDirectory(), "gone"));
        shadowOf(set).receiveResult(r.intent, Activity.RESULT_OK, gone);
        idle();
        assertNotNull(find(root, set.getString(R.string.permission_denied_folder)));
        assertEquals(before, output());
        assertEquals(before, _INDEX_APPLICATION.rootDirPath);

        set.findViewById(R.id.btnChanger).performClick();
        // A denial with no rationale due shows permission_msg_needed; its settings action opens
        // this app's details screen.
        answer(PackageManager.PERMISSION_DENIED, false);
        assertNotNull(find(root, set.getString(R.string.permission_msg_needed)));
        shadowOf(set).clearNextStartedActivities();
        find(root, "settings").performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(set).getNextStartedActivity().getAction());
    }

    /** MediaStore's audio table, the host's part: one sound, "Chime". */
    public static class Sounds extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Every query, whatever its selection, returns the single row with id 7 and title Chime,
         * from which the preference summary takes the picked sound's title.
         */
        public Cursor query(Uri u, String[] c, String s, String[] a, String o) {
            MatrixCursor m = new MatrixCursor(new String[] {"_id", "title"});
            m.addRow(new Object[] {7, "Chime"});
            return m;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Opens the ringtone picker from the settings and answers it with this sound (null: silent). */
    Uri pick(Uri sound) {
        // Clicking the ringtone row starts the system picker for result, with code 9 after
        // masking. The helper answers with the given Uri in EXTRA_RINGTONE_PICKED_URI and returns
        // the EXTRA_RINGTONE_EXISTING_URI the app sent, which is what it held before this pick.
        click("ringtone");
        ShadowActivity.IntentForResult r = shadowOf(set).getNextStartedActivityForResult();
        assertEquals(9, r.requestCode & 0xffff);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, r.intent.getAction());
        assertTrue(r.intent.hasExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        shadowOf(set).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        return r.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
    }

    @Test
    public void notificationSoundIsPickedStoredShownAndRungAtTheEndOfABoost() throws Exception {
        Uri chime = Uri.parse("content://media/internal/audio/media/7");
        Robolectric.setupContentProvider(Sounds.class, "media");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), chime), new ShadowMediaPlayer.MediaInfo(1000, 0));
        openSettings();

        // With nothing stored yet, the picker opens on the default notification sound. After the
        // pick, the chime Uri is stored and its title is shown.
        assertEquals(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI, pick(chime));
        assertEquals(chime.toString(), _INDEX_APPLICATION.storage.getRingtone());
        assertEquals("Chime", fragment().findPreference("ringtone").getSummary());
        boost();
        NotificationManager nm = (NotificationManager) set.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 11, posted when the boost ends, carries the stored sound.
        assertEquals(chime, shadowOf(nm).getNotification(11).sound);
        // A fresh settings screen must read the summary back from storage.
        set = Robolectric.buildActivity(SetPreferenceActivity.class).setup().get();
        assertEquals("Chime", fragment().findPreference("ringtone").getSummary());

        // Picking silent (null) hands the chime over as the existing sound and stores an empty
        // string. The next pick then sends a null existing Uri.
        assertEquals(chime, pick(null));
        assertEquals("", _INDEX_APPLICATION.storage.getRingtone());
        assertNull(pick(chime));
    }

    @Test
    public void feedbackMailSendsTheChosenSubjectAndTextAndCancelCloses() {
        openSettings();
        // pref_com opens a mail dialog fragment whose subject spinner has three entries.
        click("pref_com");
        DialogFragment mail = (DialogFragment) set.getSupportFragmentManager().findFragmentByTag("Dialog Fragment");
        android.app.Dialog d = mail.getDialog();
        Spinner subject = (Spinner) d.findViewById(R.id.spin_sub);
        assertEquals(3, subject.getCount());
        subject.setSelection(1);
        ((EditText) d.findViewById(R.id.diagMailContent)).setText("Louder, please");
        // OK starts an ACTION_SEND with the feedback address, the subject at index 1 and the typed
        // text.
        d.findViewById(R.id.ok).performClick();
        Intent sent = shadowOf(set).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("feedback@app.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Bug report", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Louder, please", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Cancel dismisses the dialog and removes its fragment.
        d.findViewById(R.id.cnc).performClick();
        idle();
        assertFalse(d.isShowing());
        assertNull(set.getSupportFragmentManager().findFragmentByTag("Dialog Fragment"));
    }

    /** The yes button of the support dialog shown last. */
    static void yes() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    String link(String key) {
        click(key);
        Intent i = shadowOf(set).getNextStartedActivity();
        // Null when the click started nothing, as happens while no installed activity handles the
        // link.
        return i == null ? null : i.getDataString();
    }

    @Test
    public void storeAndPageLinksStartWhereAnActivityHandlesThem() {
        openSettings();
        // Before any activity handles the market scheme, the rate row starts nothing.
        assertNull(link("pref_rate"));
        ComponentName store = new ComponentName("store.example", "store.example.Main");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        // Registers an activity with a VIEW filter on that scheme; after this, each store row
        // starts its details link.
        shadowOf(set.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(set.getPackageManager()).addIntentFilterForActivity(store, market);

        String page = "market://details?id=box.media.audiator.";
        assertEquals(page + "mp3.volume.boost.music", link("pref_rate"));
        assertEquals(page + "mp3.volume.boost.music.pro", link("pref_pro"));
        assertEquals(page + "mp3cutter.audio.editor.ringtone.maker", link("pref_top"));
        assertEquals(page + "audio.mp3.video.convert", link("pref_top_util"));
        // Until the package checked below is installed, the page row opens an https page; once it
        // is installed, the row uses that app's own scheme instead.
        assertEquals("https://www.facebook.com/examplepage", link("pref_fb"));
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(set.getPackageManager()).installPackage(facebook);
        assertEquals("fb://page/examplepage", link("pref_fb"));

        shadowOf(main).clearNextStartedActivities();
        // The pro menu item asks first. Yes opens the pro store page and sets getGotItBgProc to
        // true.
        menu(main, R.id.action_pro);
        yes();
        assertEquals(page + "mp3.volume.boost.music.pro", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(_INDEX_APPLICATION.storage.getGotItBgProc());
    }

    @Test
    public void helpShowsOncePerStartAndFromTheMenuAndItsButtonCloses() {
        main = Robolectric.buildActivity(_INDEX_ACTIVITY.class).setup().get();
        // The first main activity launches help when it starts; a second one in the same run does
        // not.
        assertNotNull(shadowOf(main).getNextStartedActivity());
        _INDEX_ACTIVITY second = Robolectric.buildActivity(_INDEX_ACTIVITY.class).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());
        menu(second, R.id.action_help);
        Intent help = shadowOf(second).getNextStartedActivity();
        // recreate() checks that rebuilding the help screen keeps a single fragment rather than
        // adding another.
        activity_aide_container aide = Robolectric.buildActivity(activity_aide_container.class, help).setup().recreate().get();
        assertEquals(1, aide.getSupportFragmentManager().getFragments().size());
        WebView page = (WebView) aide.findViewById(R.id.wv_aide);
        // Help loads the bundled aide.html asset into its WebView, and the close button finishes
        // the activity.
        assertEquals("file:///android_asset/html/aide.html", shadowOf(page).getLastLoadedUrl());
        aide.findViewById(R.id.aide_close).performClick();
        assertTrue(aide.isFinishing());
    }

    @Test
    public void backAsksBeforeLeavingPageZeroAndReturnsFromPageOneAndTabsSwitchPages() {
        main = Robolectric.buildActivity(_INDEX_ACTIVITY.class).setup().get();
        ViewGroup tabs = (ViewGroup) main.tabLayout.getChildAt(0);
        tabs.getChildAt(1).performClick();
        idle();
        assertEquals(1, _INDEX_ACTIVITY.pager.getCurrentItem());
        // Back on page 1 returns to page 0 instead of leaving the app.
        main.onBackPressed();
        idle();
        assertEquals(0, _INDEX_ACTIVITY.pager.getCurrentItem());
        menu(main, R.id.action_result);
        idle();
        assertEquals(1, _INDEX_ACTIVITY.pager.getCurrentItem());
        // The menu's result item and the tabs also switch pages.
        tabs.getChildAt(0).performClick();
        idle();
        assertEquals(0, _INDEX_ACTIVITY.pager.getCurrentItem());

        // Back on page 0 asks first. Confirming moves the task to the back without finishing the
        // activity.
        main.onBackPressed();
        assertFalse(shadowOf(main).isTaskMovedToBack());
        yes();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }
}
