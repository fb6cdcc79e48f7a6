/*
 * Binds the tracks in the static AudioTrack.cachedList to RecyclerView cards, each card a two-page
 * swipeable ViewPager. Beside the list it keeps per-row state: pageStates records which page each
 * row shows, checkedItems holds multi-select marks, and selectedPosition marks the row last
 * played. Removals and drag moves change the list, pageStates and selectedPosition together and
 * persist through deleteFromDb or updateInDb. The static instance and fragment fields let the
 * static view holder reach the adapter and its host fragment. A click toggles selection while an
 * action mode is active; otherwise it opens a player dialog or a popup menu for ringtone, share,
 * remove and preview actions.
 */
package box.media.audiator.playlist;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.touch.DragStartListener;
import app.touch.ItemTouchAdapter;
import app.touch.ItemTouchViewHolder;
import box.media.audiator.design.FileSwipeableViewPager;
import box.media.audiator.diag.PlayerDialog;
import box.media.audiator.model.AudioTrack;
import box.media.audiator.mp3.volume.boost.music.R;
import box.media.audiator.mp3.volume.boost.music.ResultListFragment;
import box.media.audiator.mp3.volume.boost.music._INDEX_ACTIVITY;
import box.media.audiator.mp3.volume.boost.music._INDEX_APPLICATION;
import box.media.audiator.tools.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> implements ItemTouchAdapter {

    /**
     * Each constructor overwrites this with the adapter it builds; view holders call
     * notifyItemChanged and removeItem through it.
     */
    public static PlaylistAdapter instance;
    /**
     * Host fragment used for selection toggling, starting the share chooser and the permission
     * checks in setAsRingtone; the no-argument constructor sets it to null.
     */
    public static ResultListFragment fragment;
    /**
     * Adapter position of the row whose play button shows the "on" icon, or -1 for none; it shifts
     * down when an earlier row is removed.
     */
    public static int selectedPosition = -1;
    /**
     * The fragment, told when a drag starts or ends on a row's handle; null when built with the
     * no-argument constructor.
     */
    private final DragStartListener listener;
    /**
     * One entry per row, parallel to cachedList, holding which pager page that row shows so a
     * recycled holder can restore it at bind time. It is static so the holder's page listener can
     * write to it.
     */
    private static  List<PageState> pageStates;
    /**
     * Keys are adapter positions of checked rows. Only true is stored, and unchecking deletes the
     * key, so size() equals the number of checked rows.
     */
    private SparseBooleanArray checkedItems;
    /**
     * Scratch slot for swapping two tracks' order values in onItemMove.
     */
    int tempOrder = 0;

    /**
     * Fills pageStates with one primary-content entry for each track in cachedList at the time of
     * construction.
     */
    public PlaylistAdapter(ResultListFragment fragment){
        this.instance = this;
        this.fragment = fragment;
        this.listener = fragment;
        pageStates = new ArrayList<>();
        checkedItems = new SparseBooleanArray();
        reloadTracks();
    }

    /**
     * Creates no new pageStates list, so the static one from an earlier constructor stays in
     * place. The handle touch listener and the menu paths use listener and fragment, which this
     * constructor leaves null.
     */
    public PlaylistAdapter(){
        this.instance = this;
        this.listener = null;
        this.fragment = null;
        checkedItems = new SparseBooleanArray();
    }

    /**
     * The ordinal doubles as the pager page index, 0 for the card and 1 for the secondary frame,
     * and bind passes ordinal() straight to setCurrentItem.
     */
    private enum PageState {
        SHOWING_PRIMARY_CONTENT,
        SHOWING_SECONDARY_CONTENT
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, final int position) {
        // Text is read straight from the static list by position, so every change to cachedList
        // must be paired with the matching notify call.
        holder.nameText.setText(AudioTrack.cachedList.get(position).newFileName);
        holder.artistText.setText(AudioTrack.cachedList.get(position).artist);
        holder.timeText.setText(AudioTrack.cachedList.get(position).durationText());
        // Every bind sets the icon either way, because recycled holders may still carry the "on"
        // icon from another row.
        if(position == selectedPosition)
            holder.playButton.setImageResource(R.drawable.ic_play_wp_ii_on);
        else
            holder.playButton.setImageResource(R.drawable.ic_play_wp_ii_off);

        // If pageStates has no entry for this position, get throws; the exception is only printed,
        // and the pager keeps whatever page the recycled holder had.
        try {
            if (checkedItems.get(position, false))
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(_INDEX_APPLICATION.appContext, R.color.accent));
            else
                holder.cardView.setCardBackgroundColor(Color.WHITE);

            // Restores the page this row last showed, so swiping one row is not repeated on
            // whichever row reuses its holder.
            holder.pager.setCurrentItem(pageStates.get(position).ordinal());
        }catch (Exception e){e.printStackTrace();}

        // Registered on every bind so the listener captures the holder currently shown.
        // ACTION_DOWN starts a drag only outside action mode, ACTION_UP always ends it, and
        // returning true consumes every touch on the handle.
        holder.handle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (MotionEventCompat.getActionMasked(motionEvent)== MotionEvent.ACTION_DOWN && ResultListFragment.actionMode == null) {
                    //to turn off drag&drop when select title
                    listener.onDragStarted(holder);
                }
                if (MotionEventCompat.getActionMasked(motionEvent)== MotionEvent.ACTION_UP){
                    listener.onDragEnded(holder);
                }
                return true;
            }
        });

        // A negative state with a zero duration paints the name red; onClick applies the same test
        // to choose the failure menu.
        try {
            if (AudioTrack.cachedList.get(position).state < 0 && AudioTrack.cachedList.get(position).duration == 0)
                holder.nameText.setTextColor(ContextCompat.getColor(_INDEX_APPLICATION.appContext, R.color.my_red));
             else
                holder.nameText.setTextColor(ContextCompat.getColor(_INDEX_APPLICATION.appContext, R.color.black));
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Rebuilds pageStates with every row on primary content, sized to cachedList as of this call.
     */
    public void reloadTracks(){
        pageStates.clear();
        for(int i = 0; i < AudioTrack.cachedList.size(); i++)
            pageStates.add(i, PageState.SHOWING_PRIMARY_CONTENT);
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Appends one primary-content entry at the end each time a holder is created, whatever row
        // that holder will later show.
        pageStates.add(pageStates.size(), PageState.SHOWING_PRIMARY_CONTENT);
        ViewPager view = (ViewPager) LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_row_resultor, parent, false);
        return new TrackViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return AudioTrack.cachedList.size();
    }

    public void removeItem(int position){
        // Deletes the track's stored row before dropping it from the list. onItemDismissed removes
        // it without that call.
        AudioTrack.cachedList.get(position).deleteFromDb();
        AudioTrack.cachedList.remove(position);
        pageStates.remove(position);
        // Example: with row 5 selected, removing row 2 makes it 4, removing row 5 makes it -1, and
        // removing row 7 leaves it at 5.
        if (selectedPosition == position) selectedPosition = -1;
        else if (selectedPosition > position) selectedPosition--;
        notifyItemRemoved(position);
    }

    /**
     * Flips the mark and rebinds only that row, which then paints its card in the accent colour or
     * white.
     */
    public void toggleSelection(int pos) {
        if (checkedItems.get(pos, false)) {
            checkedItems.delete(pos);
        } else {
            checkedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    /**
     * Notifies only when the mark actually changes, so repeated calls cause no redundant rebinds.
     */
    public void select(int pos) {
        if (!checkedItems.get(pos, false)) {
            checkedItems.put(pos, true);
            notifyItemChanged(pos);
        }
    }

    /**
     * Like select, this rebinds only when a mark is actually removed.
     */
    public void deselect(int pos) {
        if (checkedItems.get(pos, false)) {
            checkedItems.delete(pos);
            notifyItemChanged(pos);
        }
    }

    /**
     * Rebinds every row, since any of them may have shown the accent colour.
     */
    public void clearSelection() {
        checkedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return checkedItems.size();
    }

    /**
     * SparseBooleanArray keeps its keys in ascending order, so the returned positions are
     * ascending too.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> items = new ArrayList<>(checkedItems.size());
        for (int i = 0; i < checkedItems.size(); ++i) {
            items.add(checkedItems.keyAt(i));
        }
        return items;
    }

    @Override
    public void onItemDismissed(int position) {
        AudioTrack.cachedList.remove(position);
        pageStates.remove(position);
        if (selectedPosition == position) selectedPosition = -1;
        else if (selectedPosition > position) selectedPosition--;
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swaps the tracks and their page states, then swaps their order fields so order values
        // stay tied to positions. Example: A at 2 with order 10 and B at 3 with order 11 become B
        // at 2 with order 10 and A at 3 with order 11. Both tracks are then written back.
        Collections.swap(AudioTrack.cachedList, fromPosition, toPosition);
        Collections.swap(pageStates, fromPosition, toPosition);
        tempOrder = AudioTrack.cachedList.get(fromPosition).order;
        AudioTrack.cachedList.get(fromPosition).order = AudioTrack.cachedList.get(toPosition).order;
        AudioTrack.cachedList.get(toPosition).order = tempOrder;

        AudioTrack.cachedList.get(toPosition).updateInDb();
        AudioTrack.cachedList.get(fromPosition).updateInDb();

        notifyItemMoved(fromPosition, toPosition);
        // Every move request is accepted.
        return true;
    }

    /**
     * Nothing is left to do here, because each step of the move was already saved in onItemMove.
     */
    @Override
    public void onMoveCompleted() {
    }

    /**
     * Static nested class, so it reaches adapter state only through the static instance, fragment,
     * selectedPosition and pageStates fields.
     */
    public static class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ItemTouchViewHolder {
        public TextView nameText, artistText, timeText;
        public ImageButton playButton, menuButton;
        public FileSwipeableViewPager pager;
        public CardView cardView;
        public ImageView handle;
        CardPagerAdapter pagerAdapter;

        public TrackViewHolder(View view) {
            super(view);
            nameText    = (TextView)    view.findViewById(R.id.frg_tv_name);
            artistText  = (TextView)    view.findViewById(R.id.frg_tv_artist);
            timeText    = (TextView)    view.findViewById(R.id.frg_tv_time);
            playButton  = (ImageButton) view.findViewById(R.id.frg_ply_ply);
            menuButton  = (ImageButton) view.findViewById(R.id.frg_ply_menu);
            pager       = (FileSwipeableViewPager)view.findViewById(R.id.viewPager);
            cardView    = (CardView)    view.findViewById(R.id.primaryContentCardView);
            handle      = (ImageView)   view.findViewById(R.id.handle);

            // Each holder gets its own two-page adapter for its card pager.
            pagerAdapter = new CardPagerAdapter();
            pager.setAdapter(pagerAdapter);

            // Keeps pageStates in step with swipes, so the page survives recycling and the next
            // bind.
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                // Last page this listener recorded; it starts at 0 to match a freshly created
                // pager.
                int lastPage = 0;

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // snap to the next page once the swipe passes a tenth of the page
                    if (positionOffset >= 0.1) {
                        // Example: dragging from page 0 with positionOffset 0.15 calls
                        // setCurrentItem(1, true), so a short swipe is enough to reach the
                        // secondary page.
                        pager.setCurrentItem(position + 1, true);
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    // Only a change of page is written; re-selecting the same page does nothing.
                    if (position != lastPage) {
                        switch (position) {
                            case 0:
                                try {
                                    // getAdapterPosition gives -1 (NO_POSITION) while the holder
                                    // is not bound, for example during removal; set then throws,
                                    // and the exception is only printed.
                                    pageStates.set(getAdapterPosition(), PageState.SHOWING_PRIMARY_CONTENT);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;

                            case 1:
                                try {
                                    pageStates.set(getAdapterPosition(), PageState.SHOWING_SECONDARY_CONTENT);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                        lastPage = position;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });




            // All five views share the onClick below, which branches on the view id.
            artistText.setOnClickListener(this);
            nameText.setOnClickListener(this);
            playButton.setOnClickListener(this);
            menuButton.setOnClickListener(this);
            cardView.setOnClickListener(this);
        }

        @Override
        public void onItemSelected() {
            // Light grey marks the row while it is being dragged.
            cardView.setCardBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // Resets to white when the drag ends; the accent colour of a checked row returns only
            // at its next bind.
            cardView.setCardBackgroundColor(Color.WHITE);
            ResultListFragment.dragging = false;
        }

        @Override
        public void onClick(View view) {

            // While an action mode is active, any click on these views toggles the row's checked
            // state through the fragment instead of playing the track or opening the menu.
            if (ResultListFragment.actionMode != null) {
                fragment.toggleItem(getAdapterPosition());
            } else {

                ResultListFragment.dragging = false;
                switch (view.getId()) {
                    case R.id.frg_ply_menu:
                        PopupMenu popupMenu = new PopupMenu(_INDEX_ACTIVITY.instance, menuButton);
                        // Tracks with a negative state and zero duration get the failure menu, the
                        // same test that paints their name red at bind time.
                        if(AudioTrack.cachedList.get(getAdapterPosition()).state < 0 && AudioTrack.cachedList.get(getAdapterPosition()).duration == 0)
                            popupMenu.getMenuInflater().inflate(R.menu.play_faild, popupMenu.getMenu());
                        else
                            popupMenu.getMenuInflater().inflate(R.menu.play, popupMenu.getMenu());
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                                // Path, title and MIME type are collected for every menu item but
                                // are used only by the three ringtone cases.
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.MediaColumns.DATA, AudioTrack.cachedList.get(getAdapterPosition()).pathNew);
                                values.put(MediaStore.MediaColumns.TITLE, AudioTrack.cachedList.get(getAdapterPosition()).newFileName);
                                values.put(MediaStore.MediaColumns.MIME_TYPE, AudioTrack.cachedList.get(getAdapterPosition()).extNew);
                                switch (menuItem.getItemId()) {
                                    case R.id.menu_play_notif:
                                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                                        // The snackbar appears only when setAsRingtone returns
                                        // true, meaning the permission was already granted.
                                        if (setAsRingtone(RingtoneManager.TYPE_NOTIFICATION, values, getAdapterPosition()))
                                            UiUtils.showSnackbar(_INDEX_APPLICATION.appContext.getString(R.string.STR_MENU_NOTIF_NOTIF));
                                        break;

                                    case R.id.menu_play_call:
                                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                        if (setAsRingtone(RingtoneManager.TYPE_RINGTONE, values, getAdapterPosition()))
                                            UiUtils.showSnackbar(_INDEX_APPLICATION.appContext.getString(R.string.STR_MENU_NOTIF_RINGTONE));
                                        break;

                                    case R.id.menu_play_alarm:
                                        values.put(MediaStore.Audio.Media.IS_ALARM, true);
                                        if (setAsRingtone(RingtoneManager.TYPE_ALARM, values, getAdapterPosition()))
                                            UiUtils.showSnackbar(_INDEX_APPLICATION.appContext.getString(R.string.STR_MENU_NOTIF_ALARM));
                                        break;

                                    case R.id.menu_prev_share:
                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        intent.setType("audio/*");
                                        String filePath = AudioTrack.cachedList.get(getAdapterPosition()).pathNew;
                                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                                        fragment.startActivity(Intent.createChooser(intent, _INDEX_APPLICATION.appContext.getString(R.string.STR_MENU_PREV_SHARE_DONE)));
                                        break;

                                    case R.id.menu_prev_rm:
                                        // Deletes the database row as well. The fragment's empty
                                        // state is refreshed afterwards, so it sees the reduced
                                        // count.
                                        instance.removeItem(getAdapterPosition());
                                        fragment.updateEmptyState();
                                        UiUtils.showSnackbar(_INDEX_APPLICATION.appContext.getString(R.string.STR_MENU_NOTIF_RM));
                                        break;

                                    case R.id.menu_prev_play:
                                        // Previews the processed file at pathNew; the next case
                                        // plays pathOld instead.
                                        PlayerDialog.newInstance(AudioTrack.cachedList.get(getAdapterPosition()).pathNew).show(_INDEX_ACTIVITY.instance.getSupportFragmentManager(), "Dialog Fragment");
                                        break;

                                    case R.id.menu_prev_play_orig:
                                        PlayerDialog.newInstance(AudioTrack.cachedList.get(getAdapterPosition()).pathOld).show(_INDEX_ACTIVITY.instance.getSupportFragmentManager(), "Dialog Fragment");
                                        break;


                                }
                                // Returns true for every item, consuming the click even when no
                                // case matches.
                                return true;
                            }
                        });
                        popupMenu.show();
                        break;
                    default:
                        // Clicks on the name, artist, play button or card land here. Both the old
                        // and the new row are notified so their icons swap. Example: with row 3
                        // selected, tapping row 7 rebinds row 3 with the "off" icon and row 7 with
                        // the "on" icon, then opens the player.
                        int lastPlayIndex = selectedPosition;
                        selectedPosition = getAdapterPosition();
                        instance.notifyItemChanged(lastPlayIndex);
                        instance.notifyItemChanged(selectedPosition);
                        PlayerDialog playerDialog = PlayerDialog.newInstance(AudioTrack.cachedList.get(getAdapterPosition()).pathNew);
                        playerDialog.show(_INDEX_ACTIVITY.instance.getSupportFragmentManager(), "Dialog Fragment");

                        break;
                }
            }
        }
    }

    /**
     * Uses the static fragment for the permission check and dialog, so a fragment must already be
     * set. The ContentValues are inserted into the MediaStore audio table chosen for the track's
     * path, and the resulting URI becomes the default for ringType (notification, ringtone or
     * alarm).
     */
    public static boolean setAsRingtone(int ringType, ContentValues values, int position) {
        // Without WRITE_SETTINGS permission it only shows the permission dialog, changes nothing
        // and returns false.
        if (!UiUtils.hasWriteSettingsPermission(fragment.getActivity())) {
            Log.e("PERM", "onClick 1");
            UiUtils.showWriteSettingsDialog(fragment.activity,  fragment.getView());
            return false;
        }
        Log.e("PERM", "onClick 2");

        // getContentUriForPath chooses the internal or external audio table based on the track's
        // path.
        Uri ringUri = MediaStore.Audio.Media.getContentUriForPath(AudioTrack.cachedList.get(position).pathNew);
        Uri newUri = _INDEX_ACTIVITY.instance.getContentResolver().insert(ringUri, values);
        RingtoneManager.setActualDefaultRingtoneUri(_INDEX_ACTIVITY.instance, ringType, newUri);
        // Returns true once the default ringtone URI has been set, which lets the caller show its
        // confirmation snackbar.
        return true;
    }
}
