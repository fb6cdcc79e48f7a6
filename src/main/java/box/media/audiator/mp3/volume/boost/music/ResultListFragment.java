/*
 * Shows the output tracks in AudioTrack.cachedList in a RecyclerView through PlaylistAdapter, or
 * an image when the list is empty. onCreate must run first: it sets the static instance and
 * activity and builds the gesture detector that onCreateView and the touch callbacks use. Every
 * touch on the list passes through onInterceptTouchEvent to that detector. A single tap reaches
 * onClick, and a long press starts a contextual action mode on the activity. The static actionMode
 * and dragging fields are shared with the static finishActionMode, which _INDEX_ACTIVITY calls
 * when pages change.
 */
package box.media.audiator.mp3.volume.boost.music;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.touch.DragStartListener;
import app.touch.ItemTouchCallback;
import box.media.audiator.model.AudioTrack;
import box.media.audiator.playlist.PlaylistAdapter;
import box.media.audiator.tools.AlphaLinearLayoutManager;
import box.media.audiator.tools.UiUtils;

import java.util.List;

public class ResultListFragment extends Fragment implements DragStartListener, ActionMode.Callback, RecyclerView.OnItemTouchListener, View.OnClickListener
{
    /**
     * Set in onCreate; _INDEX_ACTIVITY reaches refreshResults through it.
     */
    public static ResultListFragment 	instance;
    public static _INDEX_ACTIVITY 		activity;
    GestureDetectorCompat 				gestureDetector;
    public RecyclerView 				recyclerView;

	public RecyclerView.LayoutManager 	layoutManager;
	public  PlaylistAdapter 			adapter;
	/**
	 * Non-null while selection mode is open, which turns a tap into a selection toggle instead of
	 * showing an ad.
	 */
	public  static ActionMode 			actionMode 					= null;
	public ImageView 					emptyView;
	
	/**
	 * True between onDragStarted and onDragEnded; while it is set, a long press does not open
	 * selection mode.
	 */
	public  static boolean 				dragging = false			;
	private ItemTouchHelper 			itemTouchHelper				;
	/**
	 * Decides whether menu_checkall selects or deselects every row; it flips on each press and
	 * resets to false when the action mode ends.
	 */
	public Boolean 						allSelected 		= false	;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Runs after onCreateView, so adapter and recyclerView already exist when the drag helper
		// is attached.
		ItemTouchCallback callback = new ItemTouchCallback(adapter);
		itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(recyclerView);
	}
	
	/**
	 * Decides from the size of the cached list, not from the adapter's item count.
	 */
	public void updateEmptyState()
	{
		if (AudioTrack.cachedList.size() > 0)
		{
			recyclerView.setVisibility	(View.VISIBLE);
			emptyView.setVisibility		(View.GONE	 );
		}
		else
		{
			recyclerView.setVisibility	(View.GONE	 );
			emptyView.setVisibility		(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fargment_booster_list_resultor, container, false);
		recyclerView =(RecyclerView) rootView.findViewById(R.id.my_recycler_view)									;
		// Uses the static activity, which onCreate assigned earlier in the fragment lifecycle.
		layoutManager = new AlphaLinearLayoutManager(activity)														;
		recyclerView.setLayoutManager(layoutManager)																;
		
		// Fills the cached list before the adapter is built and before updateEmptyState reads its
		// size.
		AudioTrack.loadAll()																						;
		adapter = new PlaylistAdapter(this)																			;
		recyclerView.setAdapter(adapter)																			;
		// Registers this fragment so every touch reaches onInterceptTouchEvent and, through it,
		// the gesture detector.
		recyclerView.addOnItemTouchListener(this)																	;
		
		emptyView = (ImageView) rootView.findViewById(R.id.my_recycler_view_bg)										;
		updateEmptyState()																							;
		return rootView																								;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance 			= this;
		activity 			= (_INDEX_ACTIVITY) getActivity();
		setHasOptionsMenu(true);
		gestureDetector 	= new GestureDetectorCompat(activity, new TapListener())								;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		activity.getMenuInflater().inflate(R.menu.main, menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Needs a non-null actionMode, because the title is set to the new selected count; both
	 * callers check for or assign it first.
	 */
	public void toggleItem(int position)
    {
        adapter.toggleSelection(position);
        String title = getString(R.string.selected_count, String.valueOf(adapter.getSelectedCount()));
        actionMode.setTitle(title);
    }
	
	/**
	 * Unlike toggleItem, leaves the title alone; the menu_checkall branch sets it once after its
	 * loop.
	 */
	private void selectItem(int position)
    {
        adapter.select(position);
    }
	private void deselectItem(int position)
    {
        adapter.deselect(position);
    }
	
	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
	{
		// Always returns false, so the detector only watches and RecyclerView keeps handling
		// scrolling and drags.
		gestureDetector.onTouchEvent(e);
		return false;
	}
	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e)
	{
	}
	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
	{
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		mode.getMenuInflater().inflate(R.menu.menu_cab_recyclerviewdemoactivity, menu);
		return true;
	}
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		return false;
	}
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		boolean 	result 	= true													;
		
		switch(item.getItemId())
		{
			case R.id.menu_delete:
			{
				// Removes from the end of the list first; with ascending positions such as [1, 3],
				// removing 3 before 1 keeps 1 valid, while removing 1 first would move the old
				// item 3 to position 2.
				List<Integer> selectedItems 	= adapter.getSelectedPositions()	;
				for(int i = selectedItems.size() - 1; i >= 0; i--)
				{
					int 	position 	= selectedItems.get(i);
					adapter.removeItem(position);
				}
				// finish() triggers onDestroyActionMode, which clears the selection and resets
				// allSelected.
				mode.finish();
				updateEmptyState()					;
				break;
			}
			case R.id.menu_checkall:
				if(allSelected == false)
				{
					for(int i = 0; i < adapter.getItemCount(); i++) 
					{
						selectItem(i);
					}   
				}
				else
				{
					for(int i = 0; i < adapter.getItemCount(); i++) 
					{
						deselectItem(i);
					}  
				}
				
                
                mode.setTitle(getString(R.string.selected_count, String.valueOf(adapter.getSelectedCount())));
                allSelected = (allSelected == false);
                break;
			default:
				// Returning false reports the item as not handled by this mode.
				result 		= false;
				break;
		}
		return result;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		actionMode = null;
		adapter.clearSelection();
		allSelected = false;
	}
	
	/**
	 * Called when the output page is selected: it reloads the cache, updates the empty view, then
	 * rebinds the adapter and redraws all rows.
	 */
	public void refreshResults()
	{
		AudioTrack.loadAll();
		updateEmptyState();
		
		adapter.reloadTracks();
		adapter.notifyDataSetChanged();
	}
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.primaryContentCardView:
				if (actionMode !=null)
		        {
					// Gets the position from the tapped card view, which TapListener passes in as
					// the child under the touch point.
					toggleItem(recyclerView.getChildAdapterPosition(view));
		        } else 
		        {
		        	// Outside selection mode a tap loads and shows an interstitial ad and clears
		        	// the drag flag.
		        	UiUtils.loadInterstitialAd(activity);
					UiUtils.showInterstitialAd(activity);
					
					dragging = false;
		        }
				break;
			default:
				break;
		}
	}
	private class TapListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			// Null when the tap lands between rows, in which case nothing is clicked.
			View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
			if (child != null)
			{
				onClick(child);
			}
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			View 	child = recyclerView.findChildViewUnder(e.getX(), e.getY())	;
			// Opens selection only if none is open, a row is under the finger and no drag is
			// running.
			if (actionMode == null && child != null)
			{
				if(!dragging)
				{
						// actionMode is assigned before toggleItem runs, because toggleItem writes
						// the title on it.
						actionMode = _INDEX_ACTIVITY.instance.startSupportActionMode(ResultListFragment.this)	;
						int adapterPosition = recyclerView.getChildAdapterPosition(child)						;
						toggleItem(adapterPosition);
						super.onLongPress(e)	;
				}
			}
		}
	}
	@Override
	public void onDragStarted(RecyclerView.ViewHolder viewHolder)
	{
		dragging = true;
		itemTouchHelper.startDrag(viewHolder);
	}
	@Override
	public void onDragEnded(RecyclerView.ViewHolder viewHolder)
	{
		dragging = false;
	}
	/**
	 * Static so the activity can call it on a page change without a fragment reference; it also
	 * clears dragging even when no mode is open.
	 */
	public static void finishActionMode()
	{
		dragging = false;
		if(actionMode != null)
		{
			actionMode.finish();
			actionMode = null;
		}
	}
	
	
}
