/*
 * Drives the app's Output page end to end under Robolectric. Each test first stores tracks in the
 * database with track(), then starts the main activity through start() or a boost run. It then
 * acts on the result list through helpers that lay out the RecyclerView, click cards, pick
 * popup-menu items and dispatch raw touch events. Helpers that set off UI work call idle() or
 * wait() to run the main looper before any assertion. Track names are read back both from
 * AudioTrack.cachedList (names) and from the database's done query (stored), so a test can check
 * that the screen and storage agree.
 */
package box.media.audiator.mp3.volume.boost.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import box.media.audiator.diag.PlayerDialog;
import box.media.audiator.model.AudioTrack;
import box.media.audiator.playlist.PlaylistAdapter.TrackViewHolder;
import box.media.services.WorkerService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The Output page (page 1): results list, player, result menu, selection and reorder, each run
 * from the app's start on tracks the database holds as finished (state <= 0).
 */
@RunWith(RobolectricTestRunner.class)
public class OutputPageTest {

    /**
     * Set by start() or directly by a test; the helpers reach fragments and menus through it and
     * through the static ResultListFragment.instance.
     */
    _INDEX_ACTIVITY activity;

    /** MediaStore's audio table, as far as the app uses it: the rows inserted. */
    public static class Media extends ContentProvider {
        /**
         * Inserts are kept in order, and each returned id is the row's 1-based position. A test
         * maps a returned content Uri back to its row with parseId(uri) - 1; for example, the
         * third insert returns id 3 and sits at rows.get(2).
         */
        final List<ContentValues> rows = new ArrayList<>();
        public boolean onCreate() { return true; }
        public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        public String getType(Uri uri) { return null; }
        /**
         * Only inserts are recorded; query, update and delete do nothing, so tests check what the
         * app wrote by reading rows directly.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        public int delete(Uri u, String s, String[] a) { return 0; }
    }

    static void idle() {
        // Runs the tasks already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void wait(int ms) {
        // Moves the looper clock forward by ms and runs the tasks that fall due, which delayed
        // work such as the long-press timeout and player progress updates needs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A track stored as the Boost page stores a picked file, then given its finished state. */
    static AudioTrack track(String name, int state, double duration, int order) {
        // Builds a path under the output root, and sets state, duration and artist before
        // insertIntoDb, so the stored row carries them rather than the constructor's defaults.
        AudioTrack t = new AudioTrack(new File(_INDEX_APPLICATION.rootDirPath, name + ".mp3").getPath(), order);
        t.state = state;
        t.duration = duration;
        t.artist = "by " + name;
        t.insertIntoDb();
        return t;
    }

    /** The app from its start, on page 1. */
    void start() {
        // setup() runs create, start and resume. The start-up's launched activities are then
        // discarded, so a later getNextStartedActivity sees only what the test triggers. The
        // result menu item switches the pager to page 1.
        activity = Robolectric.buildActivity(_INDEX_ACTIVITY.class).setup().get();
        shadowOf(activity).clearNextStartedActivities();
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_result));
        idle();
    }

    RecyclerView list() {
        return ResultListFragment.instance.recyclerView;
    }

    TrackViewHolder card(int position) {
        // Measuring and laying out the list at a fixed 480x800 makes the RecyclerView bind its
        // visible holders. Without this, findViewHolderForAdapterPosition can return null right
        // after the adapter changes.
        list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 480, 800);
        return (TrackViewHolder) list().findViewHolderForAdapterPosition(position);
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        // File names in the order of AudioTrack.cachedList; the drag test compares this with
        // stored() to check that a reorder reached both memory and the database.
        for (AudioTrack t : AudioTrack.cachedList) {
            names.add(t.fileName);
        }
        return names;
    }

    static List<String> stored() {
        List<String> names = new ArrayList<>();
        // Keeps only the last path segment of each done row's pathOld, so names come out as a.mp3
        // and match the form names() gives.
        Cursor c = _INDEX_APPLICATION.database.queryDone();
        for (boolean row = c.moveToFirst(); row; row = c.moveToNext()) {
            names.add(new File(c.getString(c.getColumnIndex("pathOld"))).getName());
        }
        c.close();
        return names;
    }

    /** Picks an item of a card's popup menu as a tap on its row does. */
    void menu(int position, int itemId) {
        // The overflow tap shows a popup whose content, after idle(), is a ListView of MenuItem
        // objects. It is searched by id, so the helper does not depend on how many items a card
        // offers or their order.
        card(position).menuButton.performClick();
        idle();
        ListView items = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        // If the popup lacks the id, the test fails here instead of going on with nothing clicked.
        throw new AssertionError("no such item");
    }

    /** The middle of a view, in the list's coordinates. */
    float[] middle(View view) {
        int[] at = new int[2];
        int[] base = new int[2];
        view.getLocationInWindow(at);
        list().getLocationInWindow(base);
        // Subtracting the list's window position turns window coordinates into the list's own,
        // which dispatchTouchEvent on the list expects. For example, a view at window y 300 with
        // height 80, in a list at window y 100, gives y 240.
        return new float[] {at[0] - base[0] + view.getWidth() / 2f, at[1] - base[1] + view.getHeight() / 2f};
    }

    void touch(int action, float[] at, float dy) {
        // Each event gets the same down time and event time, now. dy shifts only y, so a sequence
        // of calls drags straight down from the start point.
        long now = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0], at[1] + dy, 0));
        idle();
    }

    void longPress(int position) {
        touch(MotionEvent.ACTION_DOWN, middle(card(position).nameText), 0);
        // Holding the press for 1000 ms of looper time goes past the platform's long-press
        // timeout, so a long press is reported. No UP is sent.
        wait(1000);
    }

    void action(int itemId) {
        // actionMode is static on ResultListFragment and is null whenever no selection mode is
        // active, so this helper only works after a long press.
        ResultListFragment.actionMode.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    PlayerDialog player() {
        // Idles first so that a pending fragment transaction showing the dialog has committed
        // before the lookup by tag.
        idle();
        return (PlayerDialog) activity.getSupportFragmentManager().findFragmentByTag("Dialog Fragment");
    }

    String text(PlayerDialog dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    static int icon(View button) {
        // Gives the drawable resource id the ImageView's drawable was created from, so tests can
        // compare it with R.drawable ids.
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    boolean snackbarShows(View view, String text) {
        // Searches the view tree depth first for a TextView that shows the text in upper case.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text.toUpperCase())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (snackbarShows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void endOfABoostRunShowsTheFinishedTracksHighestOrderFirst() throws Exception {
        // A finished track (order 2) and a failed one (state -3, order 1) are stored before the
        // activity starts; a waiting track (state 1, order 9) and the real tone file are added
        // after.
        track("good", 0, 65000, 2);
        track("failed", -3, 0, 1);
        activity = Robolectric.buildActivity(_INDEX_ACTIVITY.class).setup().get();
        track("waiting", 1, 0, 9);
        File tone = new File(_INDEX_APPLICATION.rootDirPath, "tone.mp3");
        Files.copy(new File("src/test/resources/tone.mp3").toPath(), tone.toPath());
        AudioTrack boosted = new AudioTrack(tone.getPath(), 5);
        boosted.insertIntoDb();
        AudioTrack.cachedPending.add(boosted);

        // The assertions below expect this run to leave the pager on page 1 with the boosted tone
        // listed first.
        WorkerService.instance.runBoostTask();
        idle();

        assertEquals(1, _INDEX_ACTIVITY.pager.getCurrentItem());
        // Three cards: the boosted tone (order 5), good (order 2) and failed (order 1). The
        // waiting track has the highest order but is left out because of its state.
        assertEquals(3, list().getAdapter().getItemCount());
        assertTrue(new File(boosted.pathNew).length() > 0);
        assertEquals(boosted.newFileName, card(0).nameText.getText().toString());
        // The shown name is the original name with a suffix; the pattern accepts any three
        // characters between good_ and the fixed tail.
        assertTrue(card(1).nameText.getText().toString().matches("good_..._X04_0.0.mp3"));
        assertEquals("by good", card(1).artistText.getText().toString());
        // 65000 ms is shown as 01:05, with minutes and seconds both padded to two digits.
        assertEquals("01:05", card(1).timeText.getText().toString());
        assertEquals(0xFF000000, card(1).nameText.getCurrentTextColor());
        assertTrue(card(2).nameText.getText().toString().startsWith("failed_"));
        // A failed track's name is drawn in a different color from the black of a finished one.
        assertEquals(0xFFD32F2F, card(2).nameText.getCurrentTextColor());
    }

    @Test
    public void noResultsShowTheEmptyImageAndTheOutputTabReloadsTheList() {
        start();
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(View.VISIBLE, ResultListFragment.instance.emptyView.getVisibility());

        // The track is added after the page has loaded, so it can only appear if going back to the
        // Output tab reloads from the database. Tapping tab 0 first makes the tab 1 tap a real
        // switch.
        track("later", 0, 1000, 1);
        ((ViewGroup) activity.tabLayout.getChildAt(0)).getChildAt(0).performClick();
        ((ViewGroup) activity.tabLayout.getChildAt(0)).getChildAt(1).performClick();
        idle();

        assertEquals(1, _INDEX_ACTIVITY.pager.getCurrentItem());
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(View.GONE, ResultListFragment.instance.emptyView.getVisibility());
        assertTrue(card(0).nameText.getText().toString().startsWith("later_"));
    }

    @Test
    public void tappingAResultPlaysItAndTheBarFollowsSeeksPausesAndEnds() {
        AudioTrack t = track("song", 0, 10000, 1);
        // Registers a 10000 ms duration for pathNew so the shadow player can prepare it; the
        // create listener captures the player the dialog makes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(t.pathNew), new MediaInfo(10000, 0));
        MediaPlayer[] played = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = player);
        start();

        card(0).cardView.performClick();
        PlayerDialog dialog = player();
        assertEquals(t.newFileName, text(dialog, R.id.diagTtl));
        assertTrue(played[0].isPlaying());
        assertEquals(R.drawable.ic_play_wp_ii_on, icon(card(0).playButton));
        // After one second of looper time, the labels and bar have updated: 1000 of 10000 ms is
        // progress 10 on the 0-100 bar.
        wait(1000);
        assertEquals("0:10", text(dialog, R.id.songTotalDurationLabel));
        assertEquals("0:01", text(dialog, R.id.songCurrentDurationLabel));
        SeekBar bar = dialog.getDialog().findViewById(R.id.diagSeek);
        assertEquals(10, bar.getProgress());

        // Setting progress 50 and ending the touch seeks to 50% of 10000 ms, which reads 0:05
        // after the update 150 ms later.
        bar.setProgress(50);
        dialog.onStopTrackingTouch(bar);
        wait(150);
        assertEquals("0:05", text(dialog, R.id.songCurrentDurationLabel));
        assertEquals(50, bar.getProgress());

        View play = dialog.getDialog().findViewById(R.id.diagPlay);
        play.performClick();
        assertFalse(played[0].isPlaying());
        assertEquals(R.drawable.ic_play_prp_ii_on, icon(play));
        play.performClick();
        assertTrue(played[0].isPlaying());
        assertEquals(R.drawable.ic_play_prp_ii_off, icon(play));

        // 6000 ms more from 5000 passes the 10000 ms end, so playback completes, the bar fills to
        // 100 and the button shows the paused icon again.
        wait(6000);
        assertFalse(played[0].isPlaying());
        assertEquals(100, bar.getProgress());
        assertEquals(R.drawable.ic_play_prp_ii_on, icon(play));
    }

    @Test
    public void aFailedTrackOffersItsOriginalWhichCannotBePlayedHereAndItsRemoval() {
        // Its card menu offers exactly two items: playing the original and removal.
        AudioTrack t = track("broken", -1, 0, 1);
        start();

        card(0).menuButton.performClick();
        idle();
        ListView items = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(2, items.getAdapter().getCount());
        menu(0, R.id.menu_prev_play_orig);

        // No media info is registered for the original path, so the dialog opens with the original
        // file name and a snackbar reports the play error.
        assertEquals(t.fileName, text(player(), R.id.diagTtl));
        assertTrue(snackbarShows(activity.findViewById(android.R.id.content), activity.getString(R.string.play_error)));
        player().dismiss();

        // Removing the only row empties the database's done list and switches the page to its
        // empty image.
        menu(0, R.id.menu_prev_rm);
        assertEquals(0, stored().size());
        assertEquals(View.VISIBLE, ResultListFragment.instance.emptyView.getVisibility());
        assertEquals(View.GONE, list().getVisibility());
    }

    @Test
    public void resultMenuSetsTheSoundsSharesPlaysAndRemoves() {
        AudioTrack t = track("song", 0, 10000, 2);
        track("other", 0, 10000, 1);
        // Registering Media under the MediaStore authority routes the sound-setting items' inserts
        // into its rows.
        Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        start();

        int[][] sounds = {
            {R.id.menu_play_notif, RingtoneManager.TYPE_NOTIFICATION},
            {R.id.menu_play_call, RingtoneManager.TYPE_RINGTONE},
            {R.id.menu_play_alarm, RingtoneManager.TYPE_ALARM}};
        String[] flags = {MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM};
        // For each sound type, the default Uri's id minus one indexes the inserted row. That row
        // must hold the boosted path and the matching IS_ flag.
        for (int i = 0; i < 3; i++) {
            menu(0, sounds[i][0]);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, sounds[i][1]);
            assertNotNull(sound);
            ContentValues row = media.rows.get((int) ContentUris.parseId(sound) - 1);
            assertEquals(t.pathNew, row.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(row.getAsBoolean(flags[i]));
        }

        // Sharing wraps an ACTION_SEND, whose stream is the boosted file as a file Uri, in a
        // chooser.
        menu(0, R.id.menu_prev_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(t.pathNew)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        menu(0, R.id.menu_prev_play);
        assertEquals(t.newFileName, text(player(), R.id.diagTtl));
        player().dismiss();

        // Removing card 0 leaves the other track both in the list and in storage.
        menu(0, R.id.menu_prev_rm);
        assertEquals(1, list().getAdapter().getItemCount());
        assertTrue(card(0).nameText.getText().toString().startsWith("other_"));
        assertEquals(1, stored().size());
    }

    @Test
    public void withoutWriteSettingsASoundAsksForThePermission() {
        track("song", 0, 10000, 1);
        start();
        AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
        // MODE_ERRORED for WRITE_SETTINGS makes the app's system-settings write check fail, so no
        // default ringtone is written and a dialog asks first.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);

        menu(0, R.id.menu_play_call);

        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        // The positive button opens the system's write-settings screen for this package.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void longPressSelectsTapsToggleSelectAllTogglesAndDeleteRemovesTheSelected() {
        track("a", 0, 1000, 3);
        track("b", 0, 1000, 2);
        track("c", 0, 1000, 1);
        start();
        ResultListFragment page = ResultListFragment.instance;

        // Long-pressing card 1 starts the action mode with only that card selected.
        longPress(1);
        assertNotNull(ResultListFragment.actionMode);
        assertEquals(1, page.adapter.getSelectedCount());
        assertEquals(page.adapter.getSelectedPositions().get(0), Integer.valueOf(1));
        // In selection mode, taps toggle rather than play. Card 0 joins the selection, then the
        // tap on card 1's name removes it, leaving position 0 alone and the title counting one.
        card(0).cardView.performClick();
        card(1).nameText.performClick();
        assertEquals(Integer.valueOf(0), page.adapter.getSelectedPositions().get(0));
        assertEquals("1 selected", ResultListFragment.actionMode.getTitle().toString());

        // Select-all selects all three cards. Tapping card 1 then deselects it, while card 2 keeps
        // the selected background color.
        action(R.id.menu_checkall);
        assertEquals(3, page.adapter.getSelectedCount());
        card(1).cardView.performClick();
        assertEquals(0xFFFFC107, card(2).cardView.getCardBackgroundColor().getDefaultColor());
        // Deleting removes positions 0 and 2 from the list and the database and ends the action
        // mode, leaving only b.
        action(R.id.menu_delete);
        assertNull(ResultListFragment.actionMode);
        assertEquals(1, list().getAdapter().getItemCount());
        assertTrue(card(0).nameText.getText().toString().startsWith("b_"));
        assertEquals(1, stored().size());

        // The next selection starts afresh: select-all selects all, a second press clears.
        track("d", 0, 1000, 0);
        // refreshResults reloads from the database, so d (order 0) appears below b.
        page.refreshResults();
        longPress(0);
        // With two cards and one already selected by the long press, select-all selects both and a
        // second press clears them all, so no earlier selection lingers.
        action(R.id.menu_checkall);
        assertEquals(2, page.adapter.getSelectedCount());
        action(R.id.menu_checkall);
        assertEquals(0, page.adapter.getSelectedCount());
    }

    @Test
    public void draggingACardByItsHandleMovesItAndSwapsTheStoredOrder() {
        track("a", 0, 1000, 3);
        track("b", 0, 1000, 2);
        track("c", 0, 1000, 1);
        start();
        // The drag distance, one card height plus 10 pixels, carries the touch past the start of
        // the next card.
        int height = card(0).itemView.getHeight();

        float[] handle = middle(card(0).handle);
        touch(MotionEvent.ACTION_DOWN, handle, 0);
        // Six MOVE steps of a sixth each let the drag helper follow the touch gradually instead of
        // seeing one jump.
        for (int i = 1; i <= 6; i++) {
            touch(MotionEvent.ACTION_MOVE, handle, i * (height + 10) / 6f);
        }
        touch(MotionEvent.ACTION_UP, handle, height + 10);
        // Waiting lets the drop settle before the order is read.
        wait(1000);

        // a and b have swapped both in memory and in the stored order, and c has not moved.
        assertEquals("[b.mp3, a.mp3, c.mp3]", names().toString());
        assertEquals(names(), stored());
        assertTrue(card(0).nameText.getText().toString().startsWith("b_"));

        // Once dropped, a long press starts the selection again.
        longPress(2);
        assertNotNull(ResultListFragment.actionMode);
    }
}
