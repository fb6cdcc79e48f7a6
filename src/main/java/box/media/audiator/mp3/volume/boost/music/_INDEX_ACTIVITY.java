/*
 * Hosts the main screen: a toolbar, a two-page pager with tabs and no swiping, a banner ad and the
 * options menu. Page changes end the action mode of a page fragment, and selecting page 1 also
 * reloads the result list. Leaving the settings screen, whose request code is 4, relaunches this
 * activity so the language is applied again. Back on page 0 asks whether to leave, and on other
 * pages it returns to page 0. The static pager and instance let fragments and static helpers reach
 * this activity.
 */
package box.media.audiator.mp3.volume.boost.music;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import box.media.audiator.design.NonSwipeableViewPager;
import box.media.audiator.design.SlidingTabLayout;
import box.media.audiator.diag.activity_aide_container;
import box.media.audiator.playlist.BoostPagerAdapter;
import box.media.audiator.tools.UiUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class _INDEX_ACTIVITY extends AppCompatActivity
{
    /**
     * Static so the static showRestartDialog can pass it on.
     */
    public static NonSwipeableViewPager 	pager;
    /**
     * Assigned before super.onCreate, so it is already non-null while that call runs.
     */
    public static _INDEX_ACTIVITY 			instance;
	public static Toolbar 					toolbar;
	
	SlidingTabLayout 						tabLayout;
	AdView 									adView;
	
	/**
	 * Fixed titles for the two pages; index 1 is the page that onPageSelected treats as the
	 * results page.
	 */
	CharSequence 							tabTitles[] 				 = {"Boost" , "Output" };
	private BoostPagerAdapter 				pagerAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        instance =  this;
    	super.onCreate(savedInstanceState);
    	super.setContentView(R.layout.activity_index);
    	_INDEX_APPLICATION.storage.applyLanguage(this);
    	
    	//
    	// LAYOUT OBJECTS
    	//
    	
    	toolbar 	= (Toolbar) 				 	findViewById(R.id.my_awesome_toolbar);
    	adView 		= (com.google.android.gms.ads.AdView) 	findViewById(R.id.MyAdViewA01)		 ;
		
		setSupportActionBar(toolbar);
		// Height computed once in the application's onCreate; it is -1 if the attribute could not
		// be resolved.
		toolbar.setMinimumHeight(_INDEX_APPLICATION.actionBarSize);
		toolbar.setTitle(R.string.app_name_audiator);
		toolbar.setLogo(null);
		
		pagerAdapter 		= new BoostPagerAdapter(getSupportFragmentManager(), tabTitles)	;
		pager 				= (NonSwipeableViewPager) findViewById(R.id.pager) 				;
		pager.setAdapter(pagerAdapter) 														;
 		pager.addOnPageChangeListener(pageChangeListener)									;
 	 	
 		pager.requestDisallowInterceptTouchEvent(false)										;
 		
 		tabLayout = (SlidingTabLayout) findViewById(R.id.tabs) 								;
		tabLayout.setDistributeEvenly(true) 												;
		tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() 
		{
            @Override
            public int getIndicatorColor(int position)
            {
                // Every tab gets the same white indicator, whatever its position.
                return getResources().getColor(R.color.white);
            }
        });
		
        tabLayout.setViewPager(pager)														;
        
        // HELP
        if(_INDEX_APPLICATION.storage.getLaunch())
        {
        	// The application sets this flag true on every process start, so help opens the first
        	// time this activity is created after each start.
        	_INDEX_APPLICATION.storage.setLaunch(false);
        	startActivity(new Intent(this,activity_aide_container.class));
        }

        //AD
        AdRequest 		adRequest 			=  new AdRequest.Builder().build()	 	;
		adView.loadAd														 	(adRequest) ;
		adView.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded() 
			{
				super.onAdLoaded()					;
				// The banner is shown only once an ad has loaded and is hidden again when the ad
				// closes.
				adView.setVisibility(View.VISIBLE) 	;
			}
			
			@Override
			public void onAdClosed() 
			{
				super.onAdClosed()					;
				adView.setVisibility(View.GONE) 	;
			}
		});
	}
	
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageSelected(int position)
		{
			// Any page other than 1 ends the BoosterFragment action mode; page 1 needs
			// ResultListFragment.instance to be set, reloads it and ends its mode.
			switch(position)
			{
				default:
					BoosterFragment.finishActionMode();
					break;
				case 1:
					ResultListFragment.instance.refreshResults();
					ResultListFragment.finishActionMode();
					break;
			}
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) 
		{
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) 
		{
		}
	};
	
	public void showPage(int index)
	{	
		// true makes the pager scroll smoothly to the page.
		pager.setCurrentItem(index, true);	
	}
	
	// RE-CREATE INDEX
    // *********************************************************
	private void restartSelf( )
	{
		// The language is applied first; CLEAR_TOP then removes the activities above this one, so
		// the new instance builds its views with that language.
		_INDEX_APPLICATION.storage.applyLanguage(instance);
		Intent 	intent 		= new Intent(instance,_INDEX_ACTIVITY.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		instance.startActivity(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result 	= true;
		int 	id 		= item.getItemId();
		
		if (id == R.id.action_settings)
		{
			Intent intent = new Intent();
			intent.setClass(instance,SetPreferenceActivity.class);
			// Request code 4 is what onActivityResult matches to trigger restartSelf.
			startActivityForResult(intent,4);
		} 
		else if (id == R.id.action_result)
		{
			showPage(1);
		} 
		else if (id == R.id.action_pro)
		{
			new AlertDialog.Builder(instance)
			.setTitle(_INDEX_APPLICATION.appContext			.getString(R.string.index_pro_title))
			.setMessage(_INDEX_APPLICATION.appContext		.getString(R.string.index_pro_msg))
			.setNegativeButton(_INDEX_APPLICATION.appContext.getString(R.string.no), null)
			.setPositiveButton(_INDEX_APPLICATION.appContext.getString(R.string.yes),new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialoginterface, int i)
				{
					// Stores the flag before the store page opens for the given package name.
					_INDEX_APPLICATION.storage.setGotItBgProc(true);
					UiUtils.openMarketPage(instance, "box.media.audiator.mp3.volume.boost.music.pro");
				}
			}).create().show();
		} 
		else if (id == R.id.action_help)
		{
			startActivity(new Intent(this,activity_aide_container.class));
		} else
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected void onDestroy() 
	{
		Log.e("BOOSTOR _INDEX_ACTIVITY",">> onDestroy <<");
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data)	;
		switch (requestCode)
		{
			case 4:
				// Runs for any result code, including a cancelled settings screen.
				restartSelf();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onBackPressed() 
	{
	    switch(pager.getCurrentItem())
	    {
	    	case 0:
	      	    new AlertDialog.Builder(this).setTitle(getString(R.string.index_exit_title))
              		.setMessage(getString(R.string.index_exit_msg))
              		.setNegativeButton(getString(R.string.no),null)
              		.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener()
			    {
		            public void onClick(DialogInterface dialog, int which) 
		            {
		            	// moveTaskToBack sends the task to the background without finishing this
		            	// activity.
		            	moveTaskToBack(true)	;
		            }
		        }).create().show();
	    		break;
	    	case 1:
	    		showPage(0);
	    		break;
	    	default: 
	    		showPage(0);
	    		break;
	    }
	}
	
	public static void showRestartDialog()
	{
		// Relies on the static instance and pager, so it only works after onCreate has run.
		UiUtils.showRestartDialog(instance,pager);

	}

}
