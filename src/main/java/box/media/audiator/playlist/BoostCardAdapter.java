/*
 * Shows each track of the shared pending list as a card, and applies card gestures and menu
 * actions back to that list and to the database. Binding reads the track, the expanded position,
 * the selection and the page state. Touching the handle reports drag start and end to the
 * listener, and the resulting moves come back through onItemMove, which swaps list entries, page
 * states and stored order values and then saves both tracks. Removal goes through removeItem from
 * the card menu or through onItemDismissed, and both keep pageStates and expandedPosition in step
 * with the list. Holders reach the adapter and fragment through the static instance and
 * boostFragment, so an adapter must be constructed before any card is clicked.
 */
package box.media.audiator.playlist;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.touch.DragStartListener;
import app.touch.ItemTouchAdapter;
import app.touch.ItemTouchViewHolder;
import box.media.audiator.design.FileSwipeableViewPager;
import box.media.audiator.diag.BoostEditorDialog;
import box.media.audiator.diag.PlayerDialog;
import box.media.audiator.model.AudioTrack;
import box.media.audiator.mp3.volume.boost.music.BoosterFragment;
import box.media.audiator.mp3.volume.boost.music.R;
import box.media.audiator.mp3.volume.boost.music._INDEX_ACTIVITY;
import box.media.audiator.mp3.volume.boost.music._INDEX_APPLICATION;
import box.media.audiator.tools.StringArrays;
import box.media.audiator.tools.UiUtils;
import box.media.services.WorkerService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Card list over AudioTrack.cachedPending, which it reads and changes in place. Each card
 * is a two-page ViewPager, and pageStates keeps, by position, which page is showing so that
 * recycled views show the right page. Selection is also kept by position, in selectedItems.
 */
public class BoostCardAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {
    /**
     * The fragment given to the constructor; it is null when the no-argument constructor was used.
     */
    private final DragStartListener dragListener;
    private SparseBooleanArray selectedItems;
    /**
     * Temporary holder for one track's order value while two order values are exchanged in
     * onItemMove.
     */
    int swapValue = 0;
    /**
     * Adapter position of the card whose play button shows the "on" drawable, or -1 for none. It
     * is static, and removals shift it.
     */
    public static int expandedPosition = -1;
    /**
     * Used by setAsRingtone, by the share action and by the remove action; it is set only by the
     * fragment constructor.
     */
    public static BoosterFragment boostFragment;
    /**
     * The most recently constructed adapter, which holders call for removal and rebinding.
     */
    public static BoostCardAdapter instance;
    /**
     * Static and replaced on every construction, so it belongs to the latest adapter. It is
     * indexed by adapter position, in step with cachedPending.
     */
    private static List<ContentState> pageStates;


    /**
     * The ordinal of each state equals the pager page index: primary is page 0 and secondary is
     * page 1.
     */
    private enum ContentState{
        SHOWING_PRIMARY_CONTENT,
        SHOWING_SECONDARY_CONTENT
    }

    public BoostCardAdapter(BoosterFragment frg) {
        instance = this;
        boostFragment = frg;
        // The same fragment also receives the drag start and end events from each card's handle.
        dragListener = frg;
        pageStates = new ArrayList<>();
        selectedItems = new SparseBooleanArray();
        resetPageStates();
    }

    public BoostCardAdapter() {
        dragListener = null;
        instance = this;
        pageStates = new ArrayList<>();
        selectedItems = new SparseBooleanArray();
        resetPageStates();
    }

    /**
     * Rebuilds one primary entry per track, so five pending tracks give five entries and every
     * card opens on page 0.
     */
    public void resetPageStates(){
        pageStates.clear();
        for (int i = 0; i < AudioTrack.cachedPending.size(); i++){
            pageStates.add(i, ContentState.SHOWING_PRIMARY_CONTENT);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int v) {
        return createHolder(viewGroup, v);
    }



    /**
     * The cast holds because onCreateViewHolder returns only what createHolder builds, which is
     * always a CardViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {
        bindViewHolder((CardViewHolder) vh, position);
    }




    @Override
    public int getItemCount() {
        return AudioTrack.cachedPending.size();
    }


    // Create new views (invoked by the layout manager)
    public CardViewHolder createHolder(ViewGroup parent, int viewType) {

        pageStates.add(pageStates.size(), ContentState.SHOWING_PRIMARY_CONTENT);

        ViewPager cardPager = (ViewPager)LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_row_boostor, parent, false);

        return new CardViewHolder(cardPager);

    }

    // Replace the contents of a view (invoked by the layout manager)
    public void bindViewHolder(final CardViewHolder holder, final int position) {
        // Get element from your dataset at this position
        // Replace the contents of the view with that element

        holder.title.setText(AudioTrack.cachedPending.get(position).fileName);

        // Only the expanded card gets the "on" play icon. Every other card is reset to "off",
        // because recycled views keep their last icon.
        if (position == expandedPosition)
            holder.playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_play_prp_ii_on, 0, 0);
        else
            holder.playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_play_prp_ii_off, 0, 0);

        // A missing pageStates entry or another failure is only printed, and then the card keeps
        // its previous colour or page.
        try {
            if (selectedItems.get(position, false)){
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(_INDEX_APPLICATION.appContext, R.color.accent));
            } else {
                holder.cardView.setCardBackgroundColor(Color.WHITE);
            }

            // The state's ordinal selects the page, so a card swiped to its second page shows that
            // page again after being recycled.
            holder.pager.setCurrentItem(pageStates.get(position).ordinal());
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.seekBar.setProgress(AudioTrack.cachedPending.get(position).settings.stateCode);
        // Pads single-digit values with a zero: 5 becomes "05%", while 0 stays "0%" and 10 is
        // "10%".
        holder.percentText.setText(AudioTrack.cachedPending.get(position).settings.stateCode < 10 && AudioTrack.cachedPending.get(position).settings.stateCode > 0 ?
                "0" + AudioTrack.cachedPending.get(position).settings.stateCode + "%" : AudioTrack.cachedPending.get(position).settings.stateCode + "%");

        // volumeIndex indexes boostLabels directly, so it must lie within that array.
        holder.boostText.setText(StringArrays.boostLabels[AudioTrack.cachedPending.get(position).settings.volumeIndex]);

        // The listener consumes every event on the handle. ACTION_DOWN may start a drag, ACTION_UP
        // always reports its end even if no drag started, and other actions are only logged. The
        // position tested is the one captured when the card was bound.
        holder.handle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.e("Dragging", String.valueOf(event.getActionMasked()));
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.e("Drag DOWN", "Called");
                        // A drag is refused while the worker is running and this is the first
                        // card, or while an action mode is open.
                        if ((!(WorkerService.running && (position == 0))) && (BoosterFragment.actionMode == null)){
                            dragListener.onDragStarted(holder);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.e("Drag UP", "Called");
                        dragListener.onDragEnded(holder);
                        break;
                }
                return true;
            }
        });

    }



    /**
     * Needs the write-settings permission. Without it, only the permission dialog is shown,
     * nothing is inserted and false is returned. Relies on the static boostFragment, so an adapter
     * must first have been built with a fragment.
     */
    public static boolean setAsRingtone(int type, ContentValues values, int position) {

        if (!UiUtils.hasWriteSettingsPermission(BoostCardAdapter.boostFragment.getActivity())) {
            Log.e("PERM", "onClick 1");
            UiUtils.showWriteSettingsDialog(BoosterFragment.activity, BoostCardAdapter.boostFragment.getView());
            return false;

        } else {

            Log.e("PERM", "onClick 2");

            // The content table is chosen from the track's pathNew, while the row's columns are
            // whatever the caller put in values.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(AudioTrack.cachedPending.get(position).pathNew);
            Uri newUri = _INDEX_ACTIVITY.instance.getContentResolver().insert(uri, values);

            // Makes the newly inserted row the system default sound for the given type, which is a
            // ringtone, alarm or notification.
            RingtoneManager.setActualDefaultRingtoneUri(
                    _INDEX_ACTIVITY.instance,
                    type,
                    newUri
            );
        }
        return true;
    }

    public void refreshItem(int position){
        notifyItemChanged(position);
    }

    /**
     * Only the stored row is deleted; the list and the view are untouched, so callers pair this
     * with removeItem.
     */
    public void deleteFromDb(int position){
        AudioTrack.cachedPending.get(position).deleteFromDb();
    }

    /**
     * The list and pageStates lose the same index so they stay aligned. For expandedPosition,
     * removing the expanded card clears it to -1, and removing an earlier card shifts it down, so
     * 5 becomes 4 after removing 2.
     */
    public void removeItem(int position) {

        AudioTrack.cachedPending.remove(position);
        pageStates.remove(position);
        if (expandedPosition == position) expandedPosition = -1;
        else if (expandedPosition > position) expandedPosition--;
        notifyItemRemoved(position);
        // Rebinds every card after the removed one, so handle listeners get their new positions.
        // With 10 tracks and position 3 removed, 9 remain and positions 3 to 8 are rebound.
        notifyItemRangeChanged(position, AudioTrack.cachedPending.size() - position);

    }

    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            // Deleting the key instead of storing false keeps the array's size equal to the number
            // of selected cards.
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public void selectItem(int position){
        // Rebinds only when the state actually changes; deselectItem follows the same rule.
        if (!selectedItems.get(position, false)){
            selectedItems.put(position, true);
            notifyItemChanged(position);
        }
    }

    public void deselectItem(int position){
        if (selectedItems.get(position, false)){
            selectedItems.delete(position);
            notifyItemChanged(position);
        }
    }

    public void clearSelection() {
        selectedItems.clear();
        // Any card might have been highlighted, so all of them are rebound.
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        // Accurate because deselected positions are deleted, not stored as false.
        return selectedItems.size();
    }

    public List<Integer> getSelectedPositions() {
        // SparseBooleanArray keeps its keys sorted, so the positions come back in ascending order.
        List<Integer> items = new ArrayList<Integer>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); ++i) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    /**
     * Card holder that finds its views once and acts as the click handler for its buttons and
     * texts. It records which page of its two-page pager is shown.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ItemTouchViewHolder {
        public TextView title;
        public ProgressBar seekBar;
        public TextView percentText;
        public TextView boostText;

        Button playButton;
        public ImageButton menuButton;

        public FileSwipeableViewPager pager;
        public CardView cardView;

        public ImageView handle;

        /**
         * Each holder gets its own pager adapter, set once here and kept when the holder is
         * recycled.
         */
        CardPagerAdapter pagerAdapter;

        public CardViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.frg_tv_name);
            seekBar = (ProgressBar) v.findViewById(R.id.frg_seek);
            percentText = (TextView) v.findViewById(R.id.frg_tv_pgr);
            boostText = (TextView) v.findViewById(R.id.frg_tv_boost);
            playButton = (Button) v.findViewById(R.id.frg_ply_ply);
            menuButton = (ImageButton) v.findViewById(R.id.frg_ply_menu);
            pager = ((FileSwipeableViewPager)v.findViewById(R.id.viewPager));
            cardView = ((CardView) v.findViewById(R.id.primaryContentCardView));
            handle = (ImageView) v.findViewById(R.id.handle);

            pagerAdapter = new CardPagerAdapter();
            pager.setAdapter(pagerAdapter);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // The last page this listener recorded, so selecting the same page again does not
                // rewrite pageStates.
                int lastPage = 0;

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                      // Once the reported offset reaches 0.1, the pager is sent to the page after
                      // position with animation. For example, dragging page 0 by 15% of its width
                      // finishes on page 1.
                      if (positionOffset >= 0.1){
                          pager.setCurrentItem(position + 1, true);
                      }
                }

                @Override
                public void onPageSelected(int position) {

                    if (position != lastPage){
                        switch (position){
                            case 0:{
                                try {
                                    // getAdapterPosition returns -1 while the holder has no
                                    // current position. The resulting index error is caught and
                                    // printed, and no state is stored.
                                    pageStates.set(getAdapterPosition(), ContentState.SHOWING_PRIMARY_CONTENT);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            case 1:{
                                try {
                                    pageStates.set(getAdapterPosition(), ContentState.SHOWING_SECONDARY_CONTENT);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                        lastPage = position;
                    }


                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // Define a listener that responds to clicks

            playButton.setOnClickListener(this);
            // The menu button opens the popup menu; the other five views fall into the default
            // branch of onClick.
            menuButton.setOnClickListener(this);
            title.setOnClickListener(this);
            percentText.setOnClickListener(this);
            cardView.setOnClickListener(this);
            boostText.setOnClickListener(this);

        }

        @Override
        public void onItemSelected() {
            // Light grey marks the card while the touch helper has it in a drag or swipe.
            cardView.setCardBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // Returns to white even when the card was selected, until the next bind paints the
            // accent colour again. It also clears the fragment's dragging flag.
            cardView.setCardBackgroundColor(Color.WHITE);
            BoosterFragment.isDragging = false;
        }

        @Override
        public void onClick(View v) {
            Log.e("CardAdp", "A");
            // Clicks do nothing while an action mode is open, or on the first card while the
            // worker is running.
            if ((BoosterFragment.actionMode == null) && (!(WorkerService.running && (getAdapterPosition() == 0)))) {
                BoosterFragment.isDragging = false;


                switch (v.getId()) {
                    case R.id.frg_ply_menu: {
                        Log.e("CardAdp", "B");

                        PopupMenu popup = new PopupMenu(_INDEX_ACTIVITY.instance, menuButton);
                        popup.getMenuInflater().inflate(R.menu.prev, popup.getMenu());

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                ContentValues values;

                                values = new ContentValues();

                                // The values are built on every menu click, but only the three
                                // ringtone actions use them. The row points at the track's
                                // original path, title and extension, read at the current adapter
                                // position.
                                values.put(MediaStore.MediaColumns.DATA, AudioTrack.cachedPending.get(getAdapterPosition()).pathOld);
                                values.put(MediaStore.MediaColumns.TITLE, AudioTrack.cachedPending.get(getAdapterPosition()).fileName);
                                values.put(MediaStore.MediaColumns.MIME_TYPE, AudioTrack.cachedPending.get(getAdapterPosition()).extOld);

                                switch (item.getItemId()) {
                                    case R.id.menu_prev_play:{
                                        // The preview plays the track's original file, not the
                                        // boosted output.
                                        PlayerDialog.newInstance(AudioTrack.cachedPending.get(getAdapterPosition()).pathOld).show(_INDEX_ACTIVITY.instance.getSupportFragmentManager(), "Dialog Fragment");
                                        break;
                                    }
                                    case R.id.menu_play_call:{
                                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                        // The snackbar appears only when setAsRingtone returns
                                        // true, that is, once the write-settings permission is
                                        // held. The alarm and notification cases below work the
                                        // same way.
                                        if (setAsRingtone(RingtoneManager.TYPE_RINGTONE, values, getAdapterPosition()))
                                            UiUtils.showSnackbar(_INDEX_APPLICATION.appContext.getString(R.string.STR_MENU_NOTIF_RINGTONE));
                                        break;
                                    }
                                    case R.id.menu_play_alarm:{
                                        values.put(MediaStore.Audio.Media.IS_ALARM, true);
                                        if (setAsRingtone(RingtoneManager.TYPE_ALARM, values, getAdapterPosition()))
                                            UiUtils.showSnackbar(_INDEX_APPLICATION.appContext.getString(R.string.STR_MENU_NOTIF_ALARM));
                                        break;
                                    }
                                    case R.id.menu_play_notif:{
                                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                                        if (setAsRingtone(RingtoneManager.TYPE_NOTIFICATION, values, getAdapterPosition()))
                                            UiUtils.showSnackbar(_INDEX_APPLICATION.appContext.getString(R.string.STR_MENU_NOTIF_NOTIF));
                                        break;
                                    }
                                    case R.id.menu_prev_share:{
                                        // Shares the original file as an audio stream through the
                                        // system chooser, started from the fragment.
                                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                        intent.setType("audio/*");

                                        String filePath = AudioTrack.cachedPending.get(getAdapterPosition()).pathOld;
                                        intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));

                                        boostFragment.startActivity(Intent.createChooser(intent, _INDEX_APPLICATION.appContext.getString(R.string.STR_MENU_PREV_SHARE_UNDONE)));
                                        break;
                                    }
                                    // deleteFromDb must run before removeItem, because removal
                                    // shifts the next track into this position.
                                    case R.id.menu_prev_rm:{
                                        instance.deleteFromDb(getAdapterPosition());
                                        instance.removeItem(getAdapterPosition());
                                        boostFragment.updateVisibility();

                                        UiUtils.showSnackbar(_INDEX_APPLICATION.appContext.getString(R.string.STR_MENU_NOTIF_RM));
                                        break;
                                    }
                                    case R.id.menu_prev_edit:{
                                        // Opens the editor for this card's current position.
                                        BoostEditorDialog.newInstance(getAdapterPosition()).show(_INDEX_ACTIVITY.instance.getSupportFragmentManager(), "Dialog Fragment");
                                        break;
                                    }
                                }

                                return true;
                            }
                        });


                        popup.show();

                        break;
                    }
                    default: {

                        // Makes this card the expanded one and rebinds both the old and the new
                        // card so their play icons switch. If card 2 was expanded and card 5 is
                        // clicked, cards 2 and 5 are rebound.
                        int oldPos = expandedPosition;
                        expandedPosition = getAdapterPosition();
                        instance.notifyItemChanged(oldPos);
                        instance.notifyItemChanged(expandedPosition);

                        BoostEditorDialog.newInstance(expandedPosition).show(_INDEX_ACTIVITY.instance.getSupportFragmentManager(), "Dialog Fragment");

                        break;
                    }
                }
            }
        }
    }

    /**
     * Nothing to do here, because onItemMove already saves the new order of both tracks.
     */
    @Override
    public void onMoveCompleted() {

    }

    /**
     * Reached from the touch callback's onSwiped. It shifts the list, pageStates and
     * expandedPosition like removeItem, but it does not delete the database row or rebind the
     * following cards.
     */
    @Override
    public void onItemDismissed(int position) {
        AudioTrack.cachedPending.remove(position);
        pageStates.remove(position);
        if (expandedPosition == position) expandedPosition = -1;
        else if (expandedPosition > position) expandedPosition--;
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int from, int to) {
        // While the worker is running, the first card stays in place: nothing is swapped into or
        // out of position 0.
        if ((WorkerService.running) && ((from == 0) || (to == 0))){
            return false;
        }

        // Both lists are swapped together so page states stay with their tracks.
        Collections.swap(AudioTrack.cachedPending, from,  to);
        Collections.swap(pageStates, from, to);

        // The order values are then swapped back, so each position keeps its order. With A at 1
        // (order 1) and B at 2 (order 2), after the move B is at 1 with order 1 and A is at 2 with
        // order 2, and both are saved.
        swapValue = AudioTrack.cachedPending.get(from).order;
        AudioTrack.cachedPending.get(from).order = AudioTrack.cachedPending.get(to).order;
        AudioTrack.cachedPending.get(to).order = swapValue;
        AudioTrack.cachedPending.get(to).updateInDb();
        AudioTrack.cachedPending.get(from).updateInDb();

        notifyItemMoved(from, to);
        return true;
    }
}
