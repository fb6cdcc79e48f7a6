/*
 * Drives the Boost page of the main activity through its real views, as a user would. The picker
 * activity is started for result and its answer handed back; dialogs are found by fragment tag;
 * card popup menus and raw touches on the card list are used; and the WorkerService is started by
 * hand from the intent the page sends. Much of the state is static (BoosterFragment.instance and
 * actionMode, AudioTrack.cachedPending, WorkerService.running and instance), so start() clears it
 * before each test builds the activity. until() polls while running the main looper, whereas
 * await() only sleeps. Every audio file is a copy of one test tone.
 */
package box.media.audiator.mp3.volume.boost.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.Notification;
import android.app.NotificationManager;
import android.support.v7.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.media.MediaPlayer;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import box.media.audiator.diag.BoostEditorDialog;
import box.media.audiator.diag.PlayerDialog;
import box.media.audiator.jni._INDEX_JNI;
import box.media.audiator.model.AudioTrack;
import box.media.audiator.playlist.BoostCardAdapter;
import box.media.services.WorkerService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import paul.arian.fileselector.FileSelectionActivityTabbed;
import paul.arian.fileselector.MediaTabFragment;
import paul.arian.fileselector.SdCardTabFragment;

/**
 * The Boost page's jobs, run from the app's start: pick files, edit and preview, boost, pause,
 * the card menu, selection and reorder.
 */
@RunWith(RobolectricTestRunner.class)
public class BoostPageTest {

    ActivityController<_INDEX_ACTIVITY> main;
    _INDEX_ACTIVITY activity;
    BoosterFragment page;
    ShadowActivity.IntentForResult pick;
    /**
     * This is the root the SD-card tab opens at, and each add() makes a Box folder under it.
     */
    File storage = Environment.getExternalStorageDirectory();

    /** MediaStore's audio table, the host's part: an SQLite table that answers the app's SQL. */
    public static class Media extends ContentProvider {
        /**
         * An in-memory database, since create(null) gives one with no file behind it.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The columns are untyped, which SQLite allows. They are the ones the picker and the
            // sound menu read or write, including the three flags checked after a sound is set.
            db.execSQL("CREATE TABLE audio(_id INTEGER PRIMARY KEY, title, artist, album, duration, _data,"
                    + " album_id, composer, is_music, mime_type, is_ringtone, is_alarm, is_notification)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            // The uri is ignored: every query on the authority goes to this one table,
            // MediaStore's audio uri included.
            return db.query("audio", p, sel, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // _id is INTEGER PRIMARY KEY, so the row id returned here equals _id, and
            // ContentUris.parseId on the result finds the row again, as the sound-menu test does.
            return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public int delete(Uri uri, String sel, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String sel, String[] args) {
            return 0;
        }
    }

    @Before
    public void start() {
        // Static service state survives from an earlier test in the same run, so it is cleared
        // before the activity starts, along with any open action mode.
        WorkerService.running = false;
        WorkerService.instance = null;
        BoosterFragment.finishActionMode();
        // With storage already granted, the openers start the picker directly. The permission test
        // denies it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(_INDEX_ACTIVITY.class).setup();
        activity = main.get();
        // The main screen starts the help screen when it starts, so that intent is dropped and
        // getNextStartedActivity sees only what the test causes.
        shadowOf(activity).clearNextStartedActivities();
        // The fragment publishes itself in a static field. It is read after setup(), so it is this
        // activity's page.
        page = BoosterFragment.instance;
    }

    /**
     * Runs up to 1000 rounds of 10 ms sleep plus 10 ms of main-looper time, about 10 s in all. The
     * sleep lets background threads move, and idleFor runs posted and delayed UI work. The final
     * assert turns a timeout into a failure.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the worker's thread without running the main looper, so no card moves meanwhile. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Runs 3000 rounds of 10 ms, up to about 30 s, without running any UI task, so no card
        // moves meanwhile.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Presses the booster button and starts the service from its intent, as the system would. */
    void boost() {
        // Robolectric does not run a started service, so the intent the button sent is taken and
        // the service is built from it. startCommand gets flags 0 and start id 1.
        page.boosterButton.performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WorkerService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(WorkerService.class, service).create().startCommand(0, 1);
    }

    /** Makes the first pending track ten minutes long, so a run is still on it while the test acts. */
    static void lengthenFirst() throws Exception {
        // Must run after add() and before boost(). It grows the first file in cachedPending to 601
        // copies of itself.
        File first = new File(AudioTrack.cachedPending.get(0).pathOld);
        byte[] one = Files.readAllBytes(first.toPath());
        for (int i = 0; i < 600; i++) {
            Files.write(first.toPath(), one, StandardOpenOption.APPEND);
        }
    }

    static String notification(int id) {
        // Returns the text of the notification posted under this id: 1 is the running boost and 11
        // the finished one.
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(nm).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static File tone(File folder, String name) throws Exception {
        folder.mkdirs();
        File f = new File(folder, name);
        // Files.copy refuses an existing target, so a name can be used only once per folder. add()
        // avoids clashes by using a new folder each time.
        Files.copy(new File("src/test/resources/tone.mp3").toPath(), f.toPath());
        return f;
    }

    FileSelectionActivityTabbed openPicker(View opener) {
        opener.performClick();
        // The picker starts after a delay, so 300 ms of looper time pass before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileSelectionActivityTabbed.class.getName(), pick.intent.getComponent().getClassName());
        // A fragment's request code is kept in the low 16 bits, with the upper bits carrying the
        // fragment, so the mask leaves code 2.
        assertEquals(2, pick.requestCode & 0xffff);
        // The picker runs as its own activity, built from the intent the page sent.
        return Robolectric.buildActivity(FileSelectionActivityTabbed.class, pick.intent).setup().get();
    }

    /** Presses OK in the picker and hands its result back, as the system does. */
    void pickOk(FileSelectionActivityTabbed picker, int cards) throws InterruptedException {
        picker.findViewById(R.id.ok).performClick();
        assertTrue(picker.isFinishing());
        // Robolectric does not return a result by itself, so the picker's result code and intent
        // are handed to the main activity here.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Child count is checked as well, because card(i) finds only cards that are laid out.
        until(() -> page.adapter.getItemCount() == cards && page.recyclerView.getChildCount() == cards);
    }

    static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Row names come from each adapter item's string form.
            names.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return names;
    }

    BoostCardAdapter.CardViewHolder card(int i) {
        // Returns null for a position that is not laid out on screen.
        return (BoostCardAdapter.CardViewHolder) page.recyclerView.findViewHolderForAdapterPosition(i);
    }

    SdCardTabFragment sdTab() {
        return (SdCardTabFragment) FileSelectionActivityTabbed.pager.getAdapter().instantiateItem(FileSelectionActivityTabbed.pager, 0);
    }

    /** Picks every file of a new folder holding the named tones, through the pick button. */
    void add(String... names) throws Exception {
        // The folder is named by the current card count: Box0 with no card, Box2 with two cards.
        // Each call therefore gets a new folder as long as the count has changed.
        File box = new File(storage, "Box" + page.adapter.getItemCount());
        for (String n : names) {
            tone(box, n);
        }
        FileSelectionActivityTabbed picker = openPicker(page.pickButton);
        SdCardTabFragment sd = sdTab();
        // Opens the folder and checks all its files with All; OK must then add one card per name.
        shadowOf(sd.listView).performItemClick(rows(sd.listView).indexOf(box.getName()));
        picker.findViewById(R.id.all).performClick();
        pickOk(picker, page.adapter.getItemCount() + names.length);
    }

    /** Picks an item of a card's popup menu, as a tap on its row does. */
    void menu(int i, int id) {
        card(i).menuButton.performClick();
        // The popup's content is a ListView whose items are the menu items.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int p = 0; p < list.getCount(); p++) {
            if (((MenuItem) list.getItemAtPosition(p)).getItemId() == id) {
                list.performItemClick(null, p, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T> T dialog(Class<T> type) {
        // Idling first commits any pending fragment transaction. When no such fragment exists the
        // cast gives null, which tests use to check that no dialog opened.
        shadowOf(Looper.getMainLooper()).idle();
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag("Dialog Fragment"));
    }

    /** A finger on the Boost list at a view's centre: down, held or not, then moved by dy and up. */
    void touch(View v, long hold, float... dy) {
        int[] list = new int[2], at = new int[2];
        page.recyclerView.getLocationInWindow(list);
        v.getLocationInWindow(at);
        // Coordinates are relative to the list, since the events go to it. A list at y 100 and a
        // view of height 200 at y 300 give y = 300 - 100 + 100 = 300.
        float x = at[0] - list[0] + v.getWidth() / 2f, y = at[1] - list[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        page.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A hold of 700 ms outlasts the long-press delay and selects the card; a hold of 0 gives a
        // tap or the start of a drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
        for (float d : dy) {
            y += d;
            page.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            // 20 ms after each move lets the drag helper act between moves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        page.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // 400 ms lets the drop and item animations finish before the test reads the cards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    String snackbar() {
        shadowOf(Looper.getMainLooper()).idle();
        TextView snack = activity.findViewById(android.support.design.R.id.snackbar_text);
        // Returns null when no snackbar is showing.
        return snack == null ? null : snack.getText().toString();
    }

    static List<String> pendingPaths() {
        List<String> paths = new ArrayList<>();
        // Reads the pending tracks afresh through loadPending, so order checks see what was saved.
        for (AudioTrack t : AudioTrack.loadPending()) {
            paths.add(t.pathOld);
        }
        return paths;
    }

    // Job 1: pick files from the SD-card tab, in two rounds.
    @Test
    public void pickFromSdCardTabInTwoRoundsShowsACardPerFileAndKeepsThemAll() throws Exception {
        File box = new File(storage, "Box");
        // An upper-case extension, a subfolder with one song, an empty folder and a text file, so
        // that both the listing and the picking are tested.
        File b = tone(box, "b.MP3"), a = tone(box, "a.mp3");
        File c = tone(new File(box, "Music"), "c.mp3");
        new File(box, "Album").mkdirs();
        Files.write(new File(box, "notes.txt").toPath(), "x".getBytes());

        FileSelectionActivityTabbed picker = openPicker(page.boosterButton);
        SdCardTabFragment sd = sdTab();
        shadowOf(sd.listView).performItemClick(rows(sd.listView).indexOf("Box"));
        // Folders come first, then files, each group sorted, and notes.txt is not listed.
        assertEquals(Arrays.asList("Album", "Music", "a.mp3", "b.MP3"), rows(sd.listView));
        picker.findViewById(R.id.all).performClick();
        // All checks only the two files. A second press clears them and a third checks them again.
        assertEquals(2, sd.listView.getCheckedItemCount());
        picker.findViewById(R.id.all).performClick();
        assertEquals(0, sd.listView.getCheckedItemCount());
        picker.findViewById(R.id.all).performClick();
        pickOk(picker, 2);

        assertEquals("a.mp3", card(0).title.getText().toString());
        assertEquals("b.MP3", card(1).title.getText().toString());
        // The output path keeps the input's extension as written, here .MP3.
        assertTrue(AudioTrack.cachedPending.get(1).pathNew.endsWith(".MP3"));
        // The defaults are boost x 4 and 0% done.
        assertEquals("x 4", card(0).boostText.getText().toString());
        assertEquals("0%", card(0).percentText.getText().toString());
        assertEquals(View.GONE, page.recyclerBackground.getVisibility());

        picker = openPicker(page.pickButton);
        sd = sdTab();
        shadowOf(sd.listView).performItemClick(rows(sd.listView).indexOf("Box"));
        // Row 1 is Music, which opens inside the picker.
        shadowOf(sd.listView).performItemClick(1);
        assertEquals(Arrays.asList("c.mp3"), rows(sd.listView));
        TextView path = sd.getView().findViewById(R.id.folderpath);
        // Back goes up one folder, and the SD button returns to the storage root.
        sd.backButton.performClick();
        assertEquals(box.getPath(), path.getText().toString());
        sd.sdButton.performClick();
        assertEquals(storage.getPath(), path.getText().toString());
        shadowOf(sd.listView).performItemClick(rows(sd.listView).indexOf("Box"));
        shadowOf(sd.listView).performItemClick(1);
        // Opens Music again and checks its only file, c.mp3.
        shadowOf(sd.listView).performItemClick(0);
        pickOk(picker, 3);

        assertEquals("c.mp3", card(2).title.getText().toString());
        // The store keeps the order of picking across both rounds, and each pending track has
        // state 1.
        assertEquals(Arrays.asList(a.getPath(), b.getPath(), c.getPath()), pendingPaths());
        for (AudioTrack t : AudioTrack.cachedPending) {
            assertEquals(1, t.state);
        }
    }

    // Job 1: pick songs from the media tab, found through MediaStore and the search box.
    @Test
    public void pickFromMediaTabListsMp3SongsFiltersByNameAndReturnsTheChecked() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        // MediaStore's audio uris use the authority media, so the app's queries reach the Media
        // table.
        Robolectric.setupContentProvider(Media.class, "media");
        ContentValues v = new ContentValues();
        // Only the first two rows are both music and audio/mpeg, so the tab lists 2, and of those
        // only Rock one matches the search.
        String[][] rows = {{"Rock one", "audio/mpeg", "1"}, {"Jazz", "audio/mpeg", "1"},
                {"Rock memo", "audio/mpeg", "0"}, {"Rock ogg", "audio/ogg", "1"}};
        for (String[] r : rows) {
            v.put("title", r[0]);
            v.put("mime_type", r[1]);
            v.put("is_music", Integer.valueOf(r[2]));
            v.put("_data", tone(storage, r[0] + ".mp3").getPath());
            v.put("duration", 1000);
            v.put("album_id", 1);
            activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        }

        FileSelectionActivityTabbed picker = openPicker(page.recyclerBackground);
        FileSelectionActivityTabbed.pager.setCurrentItem(1);
        MediaTabFragment media = (MediaTabFragment) FileSelectionActivityTabbed.pager.getAdapter().instantiateItem(FileSelectionActivityTabbed.pager, 1);
        assertEquals(2, media.listView.getCount());
        // Lower-case rock still matches Rock one.
        media.searchBox.setText("rock");
        assertEquals(1, media.listView.getCount());
        assertEquals("Rock one", MediaTabFragment.mediaItems.get(0).fileName);
        shadowOf(media.listView).performItemClick(0);
        pickOk(picker, 1);

        assertEquals(Arrays.asList(new File(storage, "Rock one.mp3").getPath()), pendingPaths());
    }

    // Job 1: songs checked before a search are the ones returned, though the search hides them.
    @Test
    public void mediaTabReturnsTheCheckedSongsAfterASearch() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        Robolectric.setupContentProvider(Media.class, "media");
        ContentValues v = new ContentValues();
        for (String title : new String[] {"Jazz", "Blues", "Rock one"}) {
            v.put("title", title);
            v.put("mime_type", "audio/mpeg");
            v.put("is_music", 1);
            v.put("_data", tone(storage, title + ".mp3").getPath());
            activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        }

        FileSelectionActivityTabbed picker = openPicker(page.recyclerBackground);
        FileSelectionActivityTabbed.pager.setCurrentItem(1);
        MediaTabFragment media = (MediaTabFragment) FileSelectionActivityTabbed.pager.getAdapter().instantiateItem(FileSelectionActivityTabbed.pager, 1);
        // Checks Jazz and Blues, which the search then hides.
        shadowOf(media.listView).performItemClick(0);
        shadowOf(media.listView).performItemClick(1);
        media.searchBox.setText("rock");
        pickOk(picker, 2);

        // Both checked songs come back, in list order, and the visible Rock one does not.
        assertEquals(Arrays.asList(new File(storage, "Jazz.mp3").getPath(), new File(storage, "Blues.mp3").getPath()), pendingPaths());
    }

    // Job 1: the back key closes the picker at the filesystem root, where its back button stops.
    @Test
    public void backKeyClosesThePickerAtTheRoot() {
        FileSelectionActivityTabbed picker = openPicker(page.pickButton);
        // 30 presses climb from the storage root to / and then change nothing more.
        for (int i = 0; i < 30; i++) {
            sdTab().backButton.performClick();
        }
        assertEquals("/", FileSelectionActivityTabbed.currentDir.getPath());
        // At / the back key finishes the picker.
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
    }

    // Job 2: edit and preview, from a tap on a card, then from its menu's edit.
    @Test
    public void editorStartsAtTheSavedChoicesPreviewsThroughTheEngineAndOkSavesToAll() throws Exception {
        add("a.mp3", "b.mp3");
        MediaPlayer[] player = new MediaPlayer[1];
        // Captures each player the page creates.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        String[] preview = new String[1];
        // Only the preview file is given media info, so only a player on the preview can prepare
        // and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            preview[0] = _INDEX_APPLICATION.tmpDirPath + _INDEX_APPLICATION.previewFileName;
            return source.equals(DataSource.toDataSource(preview[0])) ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null;
        });

        card(0).cardView.performClick();
        BoostEditorDialog editor = dialog(BoostEditorDialog.class);
        View view = editor.getDialog().findViewById(R.id.spin_vol).getRootView();
        Spinner vol = view.findViewById(R.id.spin_vol), opt = view.findViewById(R.id.spin_opt);
        // The defaults are volume index 3, the x 4 shown on cards, and option 0.
        assertEquals(3, vol.getSelectedItemPosition());
        assertEquals(0, opt.getSelectedItemPosition());
        // Index 1 gives boost 2 and option 2 gives +6 dB, as the log line and the saved fields
        // below show.
        vol.setSelection(1);
        opt.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Play first renders the preview through the engine, then plays it.
        view.findViewById(R.id.diagPlay).performClick();
        until(() -> player[0] != null && player[0].isPlaying());
        assertTrue(new File(preview[0]).length() > 0);
        String log = new String(Files.readAllBytes(new File(_INDEX_APPLICATION.tmpDirPath + "log.txt").toPath()));
        // The engine's log line for the preview carries the output path with the chosen boost and
        // dB.
        assertTrue(log, log.contains("out=" + preview[0] + " boost=2.000 rate=44100 channels=2 bitrate=128000 quality=2 dB=6.00 result=0"));

        ((CheckBox) view.findViewById(R.id.check_all)).setChecked(true);
        // With all checked, OK saves the choices to every card, so card 1, which was never opened,
        // shows x 2 both in the cache and in the store.
        view.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("x 2", card(1).boostText.getText().toString());
        for (AudioTrack t : Arrays.asList(AudioTrack.cachedPending.get(1), AudioTrack.loadPending().get(1))) {
            assertEquals(2.0, t.boost, 0);
            assertEquals(6.0, t.gain, 0);
            assertEquals(1, t.settings.volumeIndex);
            assertEquals(2, t.settings.optionIndex);
        }

        // Editing from the menu opens at card 1's saved choices, and index 0 then gives x 1.
        menu(1, R.id.menu_prev_edit);
        view = dialog(BoostEditorDialog.class).getDialog().findViewById(R.id.spin_vol).getRootView();
        assertEquals(1, ((Spinner) view.findViewById(R.id.spin_vol)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) view.findViewById(R.id.spin_opt)).getSelectedItemPosition());
        ((Spinner) view.findViewById(R.id.spin_vol)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        view.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("x 1", card(1).boostText.getText().toString());
    }

    // Job 3: the booster button runs the service over every pending track, then shows page 1.
    @Test
    public void boostRunsEveryPendingTrackInOrderThroughTheEngineAndEndsOnTheResults() throws Exception {
        add("a.mp3", "b.mp3", "c.mp3");
        File bad = new File(AudioTrack.cachedPending.get(1).pathOld);
        // Track b's file becomes non-audio, so its run fails while the others go on.
        Files.write(bad.toPath(), "not audio".getBytes());

        // There is no wake lock before the run, and the service holds one while it works.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        boost();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // This is the prompt about background work. Its positive button stores the got-it flag.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(_INDEX_APPLICATION.storage.getGotItBgProc());
        // Page 1, the results, is shown once every track is done.
        until(() -> _INDEX_ACTIVITY.pager.getCurrentItem() == 1);

        assertEquals(0, page.adapter.getItemCount());
        assertEquals(View.VISIBLE, page.recyclerBackground.getVisibility());
        assertEquals(0, AudioTrack.loadPending().size());
        assertEquals(3, ResultListFragment.instance.adapter.getItemCount());
        List<String> log = Files.readAllLines(new File(_INDEX_APPLICATION.tmpDirPath + "log.txt").toPath());
        // There is one log line per track, in pick order a, b, c.
        assertEquals(3, log.size());
        for (int i = 0; i < 3; i++) {
            AudioTrack done = null;
            for (AudioTrack t : AudioTrack.cachedList) {
                // The trailing space keeps one path from matching a longer one that starts with
                // it.
                done = log.get(i).contains("in=" + t.pathOld + " ") ? t : done;
            }
            assertTrue(log.get(i), done.pathOld.endsWith("abc".charAt(i) + ".mp3"));
            assertTrue(done.pathNew.startsWith(_INDEX_APPLICATION.rootDirPath));
            // Only b, the non-audio file, has a negative state and no output.
            assertEquals(i == 1, done.state < 0);
            assertEquals(i != 1, new File(done.pathNew).length() > 0);
        }
        // Notification 11 reports the finished run.
        assertEquals("Finished 3 tasks", notification(11));
    }

    // Job 3: progress on card 0 and in the notification; the pause button interrupts the run.
    @Test
    public void pauseInterruptsTheRunningBoostAndKeepsTheTrackPending() throws Exception {
        add("a.mp3", "b.mp3");
        lengthenFirst();

        boost();
        // await keeps the main looper still while the engine starts, and until then lets the UI
        // show the progress.
        await(() -> WorkerService.running && _INDEX_JNI._PROGRESS > 0);
        until(() -> card(0).seekBar.getProgress() > 0);
        // Percent is shown with two digits: progress 7 shows as 07%.
        assertEquals(String.format("%02d%%", card(0).seekBar.getProgress()), card(0).percentText.getText().toString());
        // Notification 1 gives the percent and the task's place, 1 of 2.
        assertTrue(notification(1), notification(1).matches("Boosting [0-9]+% - 1/2 tasks"));
        page.pauseButton.performClick();
        until(() -> "BOOST CANCELED".equals(snackbar()));

        // Both tracks stay pending, the page stays on Boost, and the pause button is hidden.
        assertEquals(2, page.adapter.getItemCount());
        assertEquals(2, AudioTrack.loadPending().size());
        assertEquals(0, _INDEX_ACTIVITY.pager.getCurrentItem());
        assertEquals(View.GONE, page.pauseButton.getVisibility());
    }

    // Job 4: the card menu plays the original, sets it as a sound, shares it and removes the card.
    @Test
    public void cardMenuPlaysSetsAsSoundSharesAndRemoves() throws Exception {
        add("a.mp3", "b.mp3");
        // Registers the Media table, so that setting a sound has an audio row to point at.
        Robolectric.setupContentProvider(Media.class, "media");
        String a = AudioTrack.cachedPending.get(0).pathOld;
        // Media info for a's path lets the player dialog prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a), new ShadowMediaPlayer.MediaInfo(1000, 0));

        menu(0, R.id.menu_prev_play);
        PlayerDialog player = dialog(PlayerDialog.class);
        assertEquals("a.mp3", ((TextView) player.getDialog().findViewById(R.id.diagTtl)).getText().toString());
        player.dismiss();
        Object[][] sounds = {{R.id.menu_play_call, Settings.System.RINGTONE, "is_ringtone"},
                {R.id.menu_play_alarm, Settings.System.ALARM_ALERT, "is_alarm"},
                {R.id.menu_play_notif, Settings.System.NOTIFICATION_SOUND, "is_notification"}};
        for (Object[] sound : sounds) {
            menu(0, (Integer) sound[0]);
            // Each setting holds a content uri whose id is a row of the Media table. That row must
            // point at a's file and have its flag set to 1.
            long id = ContentUris.parseId(Uri.parse(Settings.System.getString(activity.getContentResolver(), (String) sound[1])));
            Cursor row = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_id=?", new String[] {"" + id}, null);
            assertTrue(row.moveToFirst());
            assertEquals(a, row.getString(row.getColumnIndex("_data")));
            assertEquals(1, row.getInt(row.getColumnIndex((String) sound[2])));
        }

        menu(0, R.id.menu_prev_share);
        // Share starts a chooser that wraps an ACTION_SEND of the original file's uri.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(a)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Remove drops the card and its stored track.
        menu(0, R.id.menu_prev_rm);
        until(() -> page.recyclerView.getChildCount() == 1);
        assertEquals("b.mp3", card(0).title.getText().toString());
        assertEquals(1, pendingPaths().size());
    }

    // Job 5: a long press starts the selection, taps toggle cards, select-all, then delete.
    @Test
    public void longPressSelectsTapsToggleSelectAllAndDeleteRemovesTheSelected() throws Exception {
        add("a.mp3", "b.mp3", "c.mp3");
        // A 700 ms press selects card 1 and starts the action mode.
        touch(card(1).itemView, 700);
        assertEquals(Arrays.asList(1), page.adapter.getSelectedPositions());
        touch(card(2).itemView, 0);
        // Taps now toggle: card 2 on, card 1 off, which leaves only 2.
        touch(card(1).itemView, 0);
        assertEquals(Arrays.asList(2), page.adapter.getSelectedPositions());
        assertEquals("1 selected", BoosterFragment.actionMode.getTitle().toString());
        MenuItem all = BoosterFragment.actionMode.getMenu().findItem(R.id.menu_checkall);
        // All selects every card.
        page.onActionItemClicked(BoosterFragment.actionMode, all);
        assertEquals(Arrays.asList(0, 1, 2), page.adapter.getSelectedPositions());
        // A tap on card 1 then unselects it, which leaves 0 and 2.
        touch(card(1).itemView, 0);

        page.onActionItemClicked(BoosterFragment.actionMode, BoosterFragment.actionMode.getMenu().findItem(R.id.menu_delete));
        // Delete removes a and c and ends the action mode.
        until(() -> page.recyclerView.getChildCount() == 1 && BoosterFragment.actionMode == null);
        assertEquals("b.mp3", card(0).title.getText().toString());
        assertEquals(1, pendingPaths().size());

        // The next action mode starts afresh: its first "All" selects every card.
        touch(card(0).itemView, 700);
        page.onActionItemClicked(BoosterFragment.actionMode, BoosterFragment.actionMode.getMenu().findItem(R.id.menu_checkall));
        // With one card left, the fresh mode's All selects just that card.
        assertEquals(Arrays.asList(0), page.adapter.getSelectedPositions());
    }

    // Job 6: dragging a card by its handle moves it and stores the new order.
    @Test
    public void draggingACardByItsHandleMovesItAndStoresTheNewOrder() throws Exception {
        add("a.mp3", "b.mp3", "c.mp3");
        List<String> paths = pendingPaths();
        // Six moves of a quarter card height, 1.5 heights in all. The card ends one place down,
        // swapped with b.
        float h = card(0).itemView.getHeight() / 4f;
        touch(card(0).handle, 0, h, h, h, h, h, h);

        assertEquals("b.mp3", card(0).title.getText().toString());
        assertEquals("a.mp3", card(1).title.getText().toString());
        assertEquals(Arrays.asList(paths.get(1), paths.get(0), paths.get(2)), pendingPaths());
        // A long press after the drop still selects, so the drag leaves no state behind.
        touch(card(2).itemView, 700);
        assertEquals(Arrays.asList(2), page.adapter.getSelectedPositions());
    }

    // Rule of jobs 1 and 6: a track picked after a removal takes an order no stored track holds,
    // so a drag between the two rounds' cards survives a reload.
    @Test
    public void aDragBetweenCardsOfTwoPickRoundsSurvivesAReload() throws Exception {
        add("a.mp3", "b.mp3");
        // After a is removed and c added, the two cards are b and c.
        menu(0, R.id.menu_prev_rm);
        until(() -> page.recyclerView.getChildCount() == 1);
        add("c.mp3");
        List<String> paths = pendingPaths();
        float h = card(0).itemView.getHeight() / 4f;
        touch(card(0).handle, 0, h, h, h, h, h, h);

        // The store gives back the drag's new order, c before b.
        assertEquals(Arrays.asList(paths.get(1), paths.get(0)), pendingPaths());
    }

    // Rules of jobs 1 and 4: without a permission the openers ask for it and the sound menu
    // shows the permission dialog; a grant opens the picker on resume, a denial says why.
    @Test
    public void withoutPermissionsTheOpenersAskAndTheSoundMenuShowsThePermissionDialog() throws Exception {
        add("a.mp3");
        Robolectric.setupContentProvider(Media.class, "media");
        AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
        // With the settings permission refused, the sound menu opens the permission dialog and
        // sets no ringtone.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        menu(0, R.id.menu_play_call);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage denied, each opener asks for it. The first three answers deny and the
        // fourth grants.
        View[] openers = {page.boosterButton, page.recyclerBackground, page.pickButton, page.pickButton};
        for (int i = 0; i < 4; i++) {
            openers[i].performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
            ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, ask.requestedPermissions[0]);
            boolean grant = i == 3;
            Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, ask.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant ? 0 : -1});
            // Delivers the answer as the system's permission result.
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", ask.requestCode, -1, answer);
            // The picker opens on resume, and only after a grant.
            main.pause().resume();
            assertEquals(grant, shadowOf(activity).peekNextStartedActivityForResult() != null);
        }
        assertEquals(FileSelectionActivityTabbed.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The denials leave a snackbar giving the reason.
        assertEquals(activity.getString(R.string.permission_msg_needed), snackbar());
    }

    // Rules of jobs 2, 3 and 6 while a boost runs: card 0 is locked, the pick button and the
    // preview wait, and "all" in the editor leaves card 0 as it is.
    @Test
    public void whileBoostingCardZeroIsLockedAndTheEditorAppliesToTheOthers() throws Exception {
        add("a.mp3", "b.mp3");
        lengthenFirst();
        // The got-it flag is set beforehand, so no prompt holds up the run.
        _INDEX_APPLICATION.storage.setGotItBgProc(true);
        boost();
        await(() -> WorkerService.running && _INDEX_JNI._PROGRESS > 0);

        // While card 0 is boosting, a tap on it, a drag of it and the pick button all do nothing.
        card(0).cardView.performClick();
        float h = card(0).itemView.getHeight() / 4f;
        touch(card(0).handle, 0, h, h, h, h, h, h);
        page.pickButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(null, dialog(BoostEditorDialog.class));
        assertEquals("a.mp3", card(0).title.getText().toString());

        // Card 1 still opens its editor, but its preview waits and shows a busy snackbar.
        card(1).cardView.performClick();
        View view = dialog(BoostEditorDialog.class).getDialog().findViewById(R.id.spin_vol).getRootView();
        view.findViewById(R.id.diagPlay).performClick();
        assertEquals(activity.getString(R.string.sys_basy).toUpperCase(), snackbar());
        ((Spinner) view.findViewById(R.id.spin_vol)).setSelection(5);
        ((CheckBox) view.findViewById(R.id.check_all)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        view.findViewById(R.id.ok).performClick();
        // All with index 5 changes card 1 but leaves card 0 at its default of 3.
        assertEquals(3, AudioTrack.cachedPending.get(0).settings.volumeIndex);
        assertEquals(5, AudioTrack.cachedPending.get(1).settings.volumeIndex);

        // The run is interrupted before the test ends.
        page.pauseButton.performClick();
        until(() -> "BOOST CANCELED".equals(snackbar()));
    }
}
