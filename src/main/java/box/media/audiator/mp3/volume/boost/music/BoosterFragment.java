/*
 * Drives the boost screen, which shows a list of pending audio tracks that the user fills from a
 * file picker, selects and deletes through an action mode, and sends to the worker service for
 * boosting. AddTask stores the files returned by the picker, and RemoveTask deletes the selected
 * rows. Both do their database work off the main thread and change the shared
 * AudioTrack.cachedPending list and the adapter only in their post-execute step. Static fields
 * (handler, instance, activity, actionMode, isDragging, pendingFilePick) are shared with other
 * code, and the static handler turns numbered messages into UI refreshes on the main thread. The
 * order of calls matters: onCreate builds the handler and adapter, onCreateView builds the views,
 * onViewCreated attaches drag support, and onStart and onResume refresh visibility and open a
 * picker that a permission grant left pending. WorkerService.running gates most actions and
 * protects row 0, the row the progress message updates.
 */
package box.media.audiator.mp3.volume.boost.music;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.touch.DragStartListener;
import app.touch.ItemTouchCallback;
import box.media.audiator.jni._INDEX_JNI;
import box.media.audiator.model.AudioTrack;
import box.media.audiator.playlist.BoostCardAdapter;
import box.media.audiator.tools.AlphaLinearLayoutManager;
import box.media.audiator.tools.UiUtils;
import box.media.services.WorkerService;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import paul.arian.fileselector.FileSelectionActivityTabbed;

/**
 * Acts as the list's drag listener, the contextual action mode callback, the RecyclerView touch
 * interceptor and the click handler for its own buttons, so most user input on this screen ends up
 * in this class.
 */
public class BoosterFragment extends Fragment implements DragStartListener  ,
        ActionMode.Callback,
        RecyclerView.OnItemTouchListener,
        View.OnClickListener {

    public RelativeLayout footer;

    /**
     * Created in onCreate on the main thread, so every message it handles runs there. It stays
     * null until the first fragment is created.
     */
    public static Handler handler = null;
    /**
     * Set in onCreate to the most recently created fragment.
     */
    public static BoosterFragment instance = null;
    /**
     * Cast from getActivity() in onCreate, so the host must be an _INDEX_ACTIVITY or that cast
     * throws.
     */
    public static _INDEX_ACTIVITY activity = null;

    //Interface
    ProgressBar circleProgressBar;
    AppCompatButton boosterButton;
    ImageButton    pickButton,pauseButton;
    public static AppCompatTextView compliancePercentText;
    AppCompatTextView outputFileText;
    private AppCompatSpinner volumeSpinner,srSpinner;
    ArrayAdapter<CharSequence> boostAdapter,srAdapter;
    ProgressBar diagProgress;

    /**
     * Non-null only while the contextual selection bar is open. It is static, so every instance
     * shares one bar, and updateSelection needs it to be non-null.
     */
    public static ActionMode actionMode;
    GestureDetectorCompat gestureDetector;
    private static String xLabel="x 01",yLabel="01";

    private ItemTouchHelper touchHelper;
    /**
     * Set while a row is being dragged. A long press cannot open the action mode while it is true.
     */
    public static boolean isDragging = false;
    /**
     * Set when the storage permission is granted and cleared once onResume has opened the file
     * picker.
     */
    public static boolean pendingFilePick = false;
    //Recycler
    public ImageView recyclerBackground;
    public RecyclerView recyclerView;
    public BoostCardAdapter adapter;
    public RecyclerView.LayoutManager layoutManager;

    public WorkerService worker;

    private String[] boostValues;
    private String[] boostLabels;
    private String[] srValues;
    private String[] srLabels;

    /**
     * Toggled by the select-all action item and reset when the action mode is destroyed.
     */
    public Boolean allSelected = false;

    public BoosterFragment() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)  {
        super.onViewCreated(view, savedInstanceState);

        // onViewCreated runs after onCreateView, so recyclerView already exists, and after
        // onCreate, so the adapter passed to the callback is not null.
        ItemTouchCallback callback = new ItemTouchCallback(adapter);
        touchHelper = new ItemTouchHelper(callback); // Create ItemTouchHelper and pass with parameter the SimpleCallback
        touchHelper.attachToRecyclerView(recyclerView); // Attach ItemTouchHelper to RecyclerView
    }

    @Override
    public void onCreate ( Bundle savedInstanceState ) {

        super.onCreate(savedInstanceState);
        // Lets the picker return several files in one result, which AddTask then reads as a list.
        FileSelectionActivityTabbed.multiSelect = true;

        // Restores the counters that onSaveInstanceState wrote under the same two keys. If those
        // keys change in one place, they must change in the other.
        if (savedInstanceState!=null) {
            WorkerService.currentTask  = savedInstanceState.getInt( "_OP_NUM" );
            WorkerService.totalTasks = savedInstanceState.getInt( "_OP_TOT" );
        }

        instance = this;
        activity = (_INDEX_ACTIVITY) getActivity();
        worker = WorkerService.getInstance();
        // Register for broadcasts on BroadcastReceiver
        IntentFilter progress = new IntentFilter( );
        progress.addAction( "box.media.services.workerService.PROGRESS" );
        // Registered on the activity context and removed in onDestroy with the same context. The
        // receiver itself is a field that already exists before this line runs.
        LocalBroadcastManager.getInstance( activity ).registerReceiver(progressReceiver, progress );

        setHasOptionsMenu(true);

        // Message codes used here: 0 refreshes progress for row 0 and the notification, 1 removes
        // row 0 from the list, 2 refreshes the running controls and list visibility, and 3
        // switches the activity to page 1.
        handler = new Handler()  {
            public void handleMessage(Message msg)  {
                switch (msg.what) {
                    case 0:
                        try {
                            // Marks the first pending track as in progress with the current global
                            // percentage. The try block absorbs failures, such as an adapter that
                            // has no views yet.
                            if (AudioTrack.cachedPending.size()>0){
                                AudioTrack.cachedPending.get( 0 ).settings.stateCode=_INDEX_JNI._PROGRESS;
                                adapter.notifyItemChanged( 0 );
                            }
                        }
                        catch(Exception e) {
                            e.printStackTrace( );
                        }
                        onProgressChanged(_INDEX_JNI._PROGRESS);
                        // Example notification body: at 42 percent on task 2 of 5, it reads the
                        // progress label, "42% - 2/5", then the tasks label.
                        UiUtils.updateNotificationText(_INDEX_ACTIVITY.instance, _INDEX_APPLICATION.appContext.getString( R.string.not_op_progress ) + " " + String.valueOf(_INDEX_JNI._PROGRESS) + "% - "+String.valueOf(WorkerService.currentTask)+"/"+ String.valueOf(WorkerService.totalTasks) +" "+ _INDEX_APPLICATION.appContext.getString( R.string.not_op_tasks ) );
                        break;
                    case 1:
                        try {
                            // Only notifies the adapter; removing the track from cachedPending
                            // must already have happened somewhere else, or the adapter count and
                            // the list will disagree.
                            adapter.notifyItemRemoved( 0 );
                        }
                        catch (Exception e) {
                            e.printStackTrace( );
                        }
                        break;
                    case 2:
                        updateRunningState();
                        updateVisibility();
                        break;
                    case 3:
                        _INDEX_ACTIVITY.instance.showPage( 1 );
                        break;
                }
            }
        };

        // Every RecyclerView touch is fed to this detector through onInterceptTouchEvent, which is
        // how taps and long presses on rows are recognised.
        gestureDetector = new GestureDetectorCompat( activity, new GestureListener( ) );
        // Loads the pending tracks before the adapter is built, so the list is already filled when
        // the adapter is first bound.
        AudioTrack.loadPending();
        adapter = new BoostCardAdapter( this );
        UiUtils.loadInterstitialAd(  activity );

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate( R.layout.fargment_booster_list, container, false);

        footer =(RelativeLayout) rootView.findViewById(R.id.footer);
        // Gives the footer the same height as the application's stored action bar size.
        footer.getLayoutParams().height =_INDEX_APPLICATION.actionBarSize;
           xLabel="X 01";
           yLabel="01";
           diagProgress = (ProgressBar) rootView.findViewById(R.id.diagProg);

           boosterButton =(AppCompatButton) rootView.findViewById(R.id.booster);
           boosterButton.setOnClickListener(this);

           outputFileText =(AppCompatTextView) rootView.findViewById(R.id.textfileOut);
           compliancePercentText =(AppCompatTextView) rootView.findViewById(R.id.compliance_percentage);

           pickButton=(ImageButton)rootView.findViewById( R.id.buttonpick_img );
           pickButton.setOnClickListener(this);
        pauseButton=(ImageButton)rootView.findViewById( R.id.buttonpause_img );
        pauseButton.setOnClickListener(this);

        boostLabels = getResources().getStringArray(R.array.StrArrboostIndexView);
        boostValues = getResources().getStringArray(R.array.StrArrboostIndexVal);
        srLabels = getResources().getStringArray(R.array.StrArrSrView);
        srValues = getResources().getStringArray(R.array.StrArrSrVal);

        srSpinner = (AppCompatSpinner) rootView.findViewById(R.id.spin_sr);
        volumeSpinner = (AppCompatSpinner) rootView.findViewById(R.id.spin_vol);

        boostAdapter = new ArrayAdapter<CharSequence>( activity, R.layout.spinner_item, boostLabels);
        srAdapter = new ArrayAdapter<CharSequence>( activity, R.layout.spinner_item, srLabels);

        boostAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        srAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        //recycler interface
        recyclerBackground = (ImageView) rootView.findViewById( R.id.my_recycler_view_bg );
           recyclerBackground.setOnClickListener( this );

           circleProgressBar = (ProgressBar)rootView.findViewById(R.id.circle_progress_bar);
           recyclerView = (RecyclerView) rootView.findViewById( R.id.my_recycler_view );
           // A fresh layout manager is made on each view creation because a layout manager can
           // belong to only one RecyclerView.
           layoutManager = new AlphaLinearLayoutManager( activity );
           recyclerView.setLayoutManager(layoutManager);
           // Adds and removes animate over 500 ms, which is the motion AddTask and RemoveTask
           // trigger through their range notifications.
           recyclerView.getItemAnimator().setAddDuration(   500 );
           recyclerView.getItemAnimator().setRemoveDuration( 500 );
           recyclerView.setAdapter(adapter);
           // The fragment watches touches on the list so it can detect taps and long presses
           // without consuming them.
           recyclerView.addOnItemTouchListener(this);

        return rootView;
    }

    /**
     * Turns gestures on list rows into selection actions, while keeping row 0 out of reach during
     * a running boost.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event)   {
            // Finds the row under the finger. A tap on empty space gets null and does nothing
            // beyond the default handling.
            View child = recyclerView.findChildViewUnder(event.getX(), event.getY());

            if (child != null)   {
                // Row 0 is the one being boosted, so a tap on it is consumed while the worker runs
                // and never reaches onClick.
                if (WorkerService.running && recyclerView.getChildAdapterPosition( child ) == 0) {
                    return true;
                }
                // Routing goes by view id, so a row reaches the selection branch of onClick only
                // if its id is R.id.viewPager.
                onClick( child );
            }
            return super.onSingleTapConfirmed( event );
        }

        @Override
        public void onLongPress(MotionEvent event)   {
            View child = recyclerView.findChildViewUnder( event.getX( ), event.getY( ) );

            // Opens the action mode only when none is open, a row was hit, no drag is in progress
            // and the worker is not running.
            if (actionMode == null && child != null && isDragging==false && !WorkerService.running
                    && ( !WorkerService.running || recyclerView.getChildAdapterPosition( child ) != 0)) {

                // startSupportActionMode calls onCreateActionMode on this fragment, and the
                // returned mode is stored so updateSelection can set its title.
                actionMode = _INDEX_ACTIVITY.instance.startSupportActionMode( BoosterFragment.this );

                int idx = recyclerView.getChildAdapterPosition( child );
                updateSelection( idx );
                super.onLongPress( event );
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Brings back the empty-state image or the list, depending on whether any tracks are
        // pending.
        updateVisibility();
        Log.e( "PERM", "onResume 1" );

        // After a storage permission grant, the picker opens here, once the permission dialog has
        // closed and the fragment is resumed again.
        if (pendingFilePick){
            Log.e("PERM","onResume 2");
            Intent intent = new Intent(activity, FileSelectionActivityTabbed.class);
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult( intent,2 );
            // Cleared after launching, so later resumes do not open the picker again.
            pendingFilePick = false;
        }

    }

    public  void onStart(){
        super.onStart();
        updateVisibility();
        // Posted rather than called directly, so the running-state refresh runs after the current
        // lifecycle callbacks have finished.
        handler.sendEmptyMessage( 2 );
    }


    /**
     * @param requestCode The request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 is the multi-file picker. Request code 1 handles a single content Uri
        // result.
        switch (requestCode) {

            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    String selFilePath="";
                    try {
                        // Resolves the Uri to a file path and only logs it. A failed lookup, such
                        // as an empty cursor, throws and is caught below.
                        selFilePath = getFilePath(data.getData());
                        File file=new File(selFilePath);
                        Log.e( "DATA PATH", file.getAbsolutePath());
                        onProgressChanged( 0 );
                    } catch (Exception e) {
                        e.printStackTrace( );
                    }
                }
            }
                break;

            case 2: {
                if (resultCode == Activity.RESULT_OK) {
                    // Files picked while a boost is running are dropped, so the pending list
                    // cannot change under the worker.
                    if (!WorkerService.running) {
                        // An empty Integer array is passed on purpose, because doInBackground
                        // casts its parameters to Integer[].
                        new AddTask(data).execute(new Integer[0]);
                    }
                }
            }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        activity.getMenuInflater().inflate( R.menu.main, menu );
    }

    @Override
    public void onClick(View view) {
        Log.e("CardAdp", "0");
        switch( view.getId()) {
            // A click on a list row: inside the action mode it toggles that row's selection;
            // outside it, it only asks to show an interstitial ad.
            case R.id.viewPager:
                // A pager view was clicked...
                Log.e("CardAdp", "1");
                BoosterFragment.isDragging = false;
                if (actionMode != null) {
                    final int idx = recyclerView.getChildAdapterPosition(view);
                    // Row 0 cannot be selected while the worker runs, which matches the rule
                    // applied to taps and to select-all.
                    if (!(WorkerService.running && idx == 0)) {
                        updateSelection(idx);
                    }
                } else {
                    UiUtils.showInterstitialAd(activity);
                }
                break;
            // The main button either opens the picker when the list is empty or starts the boost
            // on the pending tracks, after closing any open selection.
            case R.id.booster:
                if (actionMode != null) {
                    actionMode.finish();
                }
                //Button action
                if (!WorkerService.running) {
                    // Without write permission, it only asks for it with request code 1. The
                    // picker then opens from onResume once onRequestPermissionsResult has marked
                    // it pending.
                    if ( ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                        requestPermissions( new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },1 );
                        Log.e( "PERM", "onClick 1" );
                    } else {
                        if (AudioTrack.cachedPending.size() == 0) {
                            //first file
                                Intent intent = new Intent(activity, FileSelectionActivityTabbed.class);
                                intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivityForResult( intent,2 );
                        } else {

                            try {
                                // The background-processing notice appears until the user answers
                                // yes once. The dialog does not block, so startBoost runs right
                                // after show() either way.
                                if (!_INDEX_APPLICATION.storage.getGotItBgProc()){
                                    AlertDialog.Builder builder= new AlertDialog.Builder( activity ).setTitle( _INDEX_APPLICATION.appContext.getString( R.string.index_bg_title ) )
                                            .setMessage( _INDEX_APPLICATION.appContext.getString( R.string.index_bg_msg ) )
                                            .setNegativeButton( _INDEX_APPLICATION.appContext.getString( R.string.no ), null )
                                            .setPositiveButton( _INDEX_APPLICATION.appContext.getString( R.string.yes ), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    _INDEX_APPLICATION.storage.setGotItBgProc( true );
                                                    // Moves the whole task to the background so the
                                                    // boost carries on while the user leaves the app.
                                                    activity.moveTaskToBack( true );
                                                }
                                            } );

                                    AlertDialog warning = builder.create();
                                    warning.show();
                                }
                            //BOOST FROM PENDING
                                startBoost("Boost");
                            } catch (Exception e) {
                                    e.printStackTrace( );
                                    Log.e("NATIVE:" ,"SERVICE:"+e.getMessage() );
                                }
                            }
                        }
                    }
                break;
            // Opens the picker after a half-turn animation of the button. The picker starts in the
            // animation's end action, so there is a 250 ms delay.
            case R.id.buttonpick_img:
                if (actionMode != null) {
                    actionMode.finish();
                }

                if (!WorkerService.running) {
                    if ( ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                        requestPermissions( new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },1 );
                        Log.e( "PERM", "onClick 3" );
                    } else {
                        ViewCompat.animate(view)
                                .withLayer()
                                .rotationBy(180)
                                .setDuration(250)
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(activity, FileSelectionActivityTabbed.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivityForResult(intent, 2 );
                                    }
                                });

                        BoosterFragment.isDragging = false;
                    }
                }
                break;
            // The pause button interrupts a running boost, or just resets the flags when nothing
            // is running.
            case R.id.buttonpause_img:
                if (actionMode != null) {
                    actionMode.finish();
                }
                // Both interrupt flags are raised first. While running they stay at 1 and the
                // native interrupt is requested; when idle they are reset at once so a later boost
                // does not start already interrupted.
                _INDEX_JNI._INTERRUPT_C = 1;
                _INDEX_JNI._INTERRUPT_JAVA = 1;
                if (WorkerService.running){
                    _INDEX_JNI.naBoostInterrupt(1);
                }
                else{
                    _INDEX_JNI._INTERRUPT_C = 0;
                    _INDEX_JNI._INTERRUPT_JAVA = 0;
                }
                // Marks the worker stopped right away, before the interrupted task has finished.
                // Message 2 then re-enables the controls.
                WorkerService.running=false;
                handler.sendEmptyMessage( 2 );
                Log.e("INTEERUPTION","INTEERUPTION");
                UiUtils.showInterstitialAd(activity);
                break;
            // A tap on the empty-list image works like the pick button, with a full turn instead
            // of a half turn, and it also needs the worker to be idle and the permission granted.
            case R.id.my_recycler_view_bg:
                if (actionMode != null) {
                    actionMode.finish();
                }
                // Button action
                if (!WorkerService.running) {
                    if ( ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                        requestPermissions( new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },1 );
                        Log.e( "PERM", "onClick 1" );
                    } else {
                        ViewCompat.animate(view)
                                .withLayer()
                                .rotationBy(360)
                                .setDuration(250)
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(activity, FileSelectionActivityTabbed.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivityForResult(intent, 2 );
                                    }
                                });
                        BoosterFragment.isDragging = false;
                    }
                }
                break;
        }
    }

    /**
     * Shows the list when at least one track is pending and the placeholder image otherwise, so
     * exactly one of the two is visible.
     */
    public void updateVisibility(){
        if (AudioTrack.cachedPending.size()>0){
            recyclerView.setVisibility(View.VISIBLE);
            recyclerBackground.setVisibility(View.GONE);
        }
        else{
            recyclerView.setVisibility(View.GONE);
            recyclerBackground.setVisibility(View.VISIBLE);
        }
    }

    public void onProgressChanged(int pChange) {
        // The argument is always replaced by the global native progress value before the check.
        pChange=_INDEX_JNI._PROGRESS;

        if (pChange<=100 && pChange<0){
        }
    }

    /**
     * Looks up the DATA column for a content Uri and returns its first row. loadInBackground runs
     * the query synchronously on the calling thread.
     */
    private String getFilePath(Uri uri){
        String[] projection = {MediaStore.Images.Media.DATA};
        String result = null;

        CursorLoader cursorLoader = new CursorLoader(
                activity,
                uri, projection, null, null, null);
        Cursor cursor = cursorLoader.loadInBackground();

        int column_index =
                cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

        // With no rows, moveToFirst returns false and getString throws, so callers must catch;
        // onActivityResult does.
        cursor.moveToFirst();
        result = cursor.getString(column_index);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies WorkerService.running to the controls. While running, the progress bar and pause
     * button show and the buttons and placeholder stop taking clicks; when idle, the reverse.
     */
    public void updateRunningState(){

        if(WorkerService.running ) {
            Log.e( "_IS_RUNNING", "_IS_RUNNING TRUE" );
        }
        else{
            Log.e( "_IS_RUNNING", "_IS_RUNNING FALSE" );
        }
        try {
            if(WorkerService.running ) {
                diagProgress.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.VISIBLE);
                boosterButton.setClickable(false);
                pickButton.setClickable( false );
                recyclerBackground.setClickable(false);
                // Row 0 is re-bound in both states so its card shows whether it is being
                // processed.
                adapter.notifyItemChanged( 0 );
            }
            else{
                diagProgress.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
                boosterButton.setClickable( true );
                pickButton.setClickable( true );
                recyclerBackground.setClickable(true);
                adapter.notifyItemChanged( 0 );
            }
        }catch (Exception e){
        }
    }

    /**
     * Toggles one row and puts the new selected count in the action bar title. actionMode must be
     * open before this is called.
     */
    public void updateSelection(final int idx)    {
        adapter.toggleSelection(idx);
        String title = "";
        try {
            // If the string lookup fails, for example while the fragment is detached, the title is
            // set to an empty string.
            title = getString( R.string.selected_count, String.valueOf( adapter.getSelectedCount() ) );
        } catch (Exception e) {
            e.printStackTrace( );
        }
        actionMode.setTitle(title);
    }

    private void selectItem(final int idx)   {
        adapter.selectItem(idx);
    }

    private void deselectItem(final int idx) {
        adapter.deselectItem(idx);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e)  {
        gestureDetector.onTouchEvent(e);
        // Returning false leaves touches to the RecyclerView and its rows, so scrolling and
        // dragging still work while the detector watches them.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent)   {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_cab_recyclerviewdemoactivity, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)  {
        // Returning false tells the framework the menu did not change, so it is not redrawn.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)   {
        boolean handled = false;

        switch (item.getItemId()){
            case R.id.menu_delete:
                // Deletes every selected position in the background; RemoveTask closes the action
                // mode when it finishes.
                new RemoveTask(adapter.getSelectedPositions()).execute(new Integer[0]);
                handled = true;
                break;
            case R.id.menu_checkall:
                    if (allSelected == false) {
                        for ( int i = 0; i < adapter.getItemCount(); i++ ) {
                            // Skips row 0 only while the worker runs. For example, with 4 rows
                            // during a boost, rows 1 to 3 are changed.
                            if (!WorkerService.running || !(i == 0)) {
                                selectItem( i );
                            }
                        }
                    } else {
                        for ( int i = 0; i < adapter.getItemCount(); i++ ) {
                            if (!WorkerService.running || !(i == 0)) {
                                deselectItem( i );
                            }
                        }
                    }
                mode.setTitle( getString( R.string.selected_count, String.valueOf( adapter.getSelectedCount() ) ) );
                // Flips the flag after the loop, so the next tap does the opposite action.
                allSelected = allSelected ? false : true;
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs for every way the mode closes, so the selection and select-all flag never outlive
        // the bar.
        actionMode = null;
        adapter.clearSelection();
        allSelected = false;
    }

    /**
     * Saves the worker's task counters so onCreate can restore them after the fragment is
     * recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt( "_OP_NUM", WorkerService.currentTask );
        outState.putInt( "_OP_TOT", WorkerService.totalTasks );
    }

    //asynck classes
    public class AddTask extends AsyncTask {
        /**
         * Adds the files returned by the picker. Database inserts happen in the background, and
         * the shared pending list and adapter change only in onPostExecute on the main thread.
         */
        int previousCount=0,addedCount=0;
        ArrayList <AudioTrack> newItems= new ArrayList<>();
        Intent intent=null;

        @Override
        protected Object doInBackground(Object[] params) {
            // The raw AsyncTask parameters are cast to Integer[], so execute must be given an
            // Integer array.
            return addInBackground((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object res) {
            onAddFinished((Integer) res);
        }

        public AddTask(Intent intc)  {
            intent=intc;
        }

        @Override
        protected void onPreExecute() {
            Log.e("MyAsyncTaskAdd", "MyAsyncTaskAdd Pre Started");
            boosterButton.setClickable( false );
            pickButton.setClickable( false );
            recyclerBackground.setClickable( false );
            diagProgress.setVisibility( View.VISIBLE );
            Log.e("MyAsyncTaskAdd","MyAsyncTaskAdd Pre Finished");
        }

        /**
         * Reads the "upload" extra as a list of files. A missing extra makes media null and the
         * background step fails.
         */
        protected  Integer addInBackground (Integer... params)   {
            Log.e("MyAsyncTaskAdd","MyAsyncTaskAdd BG STARTED ");
            int i = 0;
            ArrayList<File> media = (ArrayList<File>)intent.getSerializableExtra("upload");
            addedCount=media.size();
            String selection[] = new String[media.size()];
            previousCount = AudioTrack.cachedPending.size();
            // New tracks go after the largest stored order. For example, with a stored maximum of
            // 7, three picked files get orders 8, 9 and 10.
            int firstOrder = _INDEX_APPLICATION.database.queryMaxOrder() + 1;
            for (Iterator<File> iterator = media.iterator(); iterator.hasNext(); ) {
                selection[i] = iterator.next().getAbsolutePath();
                Log.e("Choosen","C:"+selection[i]);
                // The second argument is the track's order: its place after every track stored,
                // pending or finished.
                AudioTrack item=  new AudioTrack( selection[i], firstOrder + i );
                newItems.add(item);
                // Each track is written to the database here, but it is not yet in cachedPending;
                // onAddFinished adds it there.
                item.insertIntoDb(  );
                i++;
            }

            Log.e("MyAsyncTaskAdd","MyAsyncTaskAdd BG FINISHED: " + String.valueOf(i));
            return 0;
        }

        protected void onAddFinished(Integer res) {
            Log.e("MyAsyncTaskAdd", "MyAsyncTaskAdd Post STARTED: ");

            Log.e("MyAsyncTask", "Post enetred");

            diagProgress.setVisibility( View.GONE );
            // Adding on the main thread, just before notifying, keeps the adapter count and its
            // notifications in step.
            AudioTrack.cachedPending.addAll(newItems);
            adapter.resetPageStates();

            // With exactly one track now, a single insert at 0 is reported. Otherwise the new rows
            // are reported as a range: after 2 pending and 3 added, that is positions 2 to 4.
            if (AudioTrack.cachedPending.size()==1){
                adapter.notifyItemInserted( 0 );
            }
            else{
                adapter.notifyItemRangeInserted(previousCount, addedCount);
            }

            boosterButton.setClickable(true);
            recyclerBackground.setClickable(true);
            pickButton.setClickable( true );

            updateVisibility();
            Log.e("MyAsyncTaskAdd", "MyAsyncTaskAdd Post FINISHED: ");
            UiUtils.showInterstitialAd(activity);
        }
    }

    /**
     * Deletes the given adapter positions, first from the database in the background and then from
     * the list on the main thread, in the same back-to-front order.
     */
    public class RemoveTask extends AsyncTask {
        int progress=0,total=0;
        ArrayList<AudioTrack> items = new ArrayList<>();
        List<Integer> positions =null;

        @Override
        protected Object doInBackground(Object[] params) {
            // Like AddTask, this expects an Integer array from execute.
            return removeAll((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object res) {
            onRemoveFinished((Integer) res);
        }

        public RemoveTask(List<Integer> p)  {
            positions=p;
        }

        @Override
        protected void onPreExecute() {
            Log.e("MyAsyncTaskRemove", "MyAsyncTaskRemove Started");
            boosterButton.setClickable( false );
            pickButton.setClickable( false );
            diagProgress.setVisibility( View.VISIBLE);
        }

        protected  Integer removeAll (Integer... params)   {
            try{
                // Walks the positions from last to first. With ascending positions, removing the
                // higher ones first keeps the lower indexes valid.
                for ( int i = positions.size( )-1; i >= 0; i-- ) {
                    final int idx = positions.get( i );
                    // Any failure stops the loop and is only logged, so the rows already deleted
                    // stay deleted.
                    adapter.deleteFromDb( idx );
                }
            }
            catch (Exception ex){
                Log.e("MyAsyncTaskRemove", "doInBackground Exited with problems");
            }
            return 0;
        }

        protected void onRemoveFinished(Integer res) {
            try {
                // List removal mirrors the database pass. A failure is only logged, so the action
                // mode still closes and the buttons are re-enabled below.
                for ( int i = positions.size( ) - 1; i >= 0; i-- ) {
                    final int idx = positions.get( i );
                    adapter.removeItem( idx );
                }
            }
            catch (Exception ex){
                Log.e("MyAsyncTaskRemove", "onPostExecute Exited with problems");
            }

            // Closing the mode clears the selection through onDestroyActionMode.
            if (actionMode != null) {
                actionMode.finish();
            }
            updateVisibility();
            diagProgress.setVisibility( View.GONE );
            boosterButton.setClickable( true );
            pickButton.setClickable( true );
        }
    }

    /**
     * Starts a drag on the touched row through the touch helper and sets isDragging, which blocks
     * long-press selection until onDragEnded.
     */
    @Override
    public void onDragStarted(RecyclerView.ViewHolder viewHolder) {
        BoosterFragment.isDragging = true;
        touchHelper.startDrag(viewHolder);
    }

    @Override
    public void onDragEnded(RecyclerView.ViewHolder viewHolder) {
        BoosterFragment.isDragging = false;
    }

    /**
     * Static so other code can close the selection bar without a fragment reference. It also
     * resets the drag flag.
     */
    public static void finishActionMode() {
        BoosterFragment.isDragging = false;
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }


    @Override
    public void onDestroy() {
        // Removes the receiver registered in onCreate, on the same activity context, so it no
        // longer gets broadcasts.
        super.onDestroy();
        // Unregister the progress receiver.
        LocalBroadcastManager.getInstance( activity ).unregisterReceiver( progressReceiver );
    }

    /**
     * Shows each progress broadcast from the worker service as a snackbar. A missing extra is
     * shown as "P: null".
     */
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver( ) {
        @Override
        public void onReceive( Context c, Intent i) {
            Log.e("BOOST SERVICE", ">> BroadcastReceiver final receive <<");
            if (i.getAction( ).equals( "box.media.services.workerService.PROGRESS" )) {
                String progress = i. getStringExtra( "box.media.services.workerService.PROGRESS_01" );
                Log.e("BOOST SERVICE", ">> BroadcastReceiver ACTION_PROGRESS   <<");
                UiUtils.showSnackbar("P: " + progress);
            }
        }
    };

    /**
     * Hands the boost to the worker with the application context, so the work is not tied to this
     * fragment's activity.
     */
    protected void startBoost(String id ) {
        worker.startBoost( _INDEX_APPLICATION.appContext,id );
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        Log.e( "PERM", "onRequestPermissionsResult 1" );
        switch (requestCode) {
            case 1:
            {
                // A grant only marks the picker as pending; onResume opens it once the fragment is
                // in front again.
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    Log.e("PERM","onRequestPermissionsResult 2");
                    pendingFilePick=true;
                } else {
                    Log.e("PERM","onRequestPermissionsResult 3");
                    if (getActivity()!=null) {
                        // If a rationale should be shown, the permission is asked for again right
                        // away. Otherwise a snackbar offers to open the app's system settings
                        // page.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            requestPermissions( new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1 );
                        } else {
                            Snackbar snack = Snackbar.make( getView(), R.string.permission_msg_needed, Snackbar.LENGTH_LONG );
                            snack.setAction( "settings", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (getActivity() != null) {
                                        Intent intent = new Intent();
                                        intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
                                        Uri uri = Uri.fromParts( "package", getActivity().getPackageName(), null );
                                        intent.setData( uri );
                                        activity.startActivity( intent );
                                    }
                                }
                            } );
                            snack.show();
                        }
                        // After a denial, nothing is left pending, so onResume will not open the
                        // picker.
                        pendingFilePick = false;
                    }
                }
            }
                break;
            default:
                break;
        }
    }

}
