/*
 * Hosts the tabbed file picker: a swipeable pager of tab fragments under a sliding tab strip, with
 * OK, All, Cancel and close buttons whose clicks go to the fragment on the page the pager
 * currently shows. The pager, currentDir, storagePath, instance and multiSelect are public
 * statics, so other classes can reach the open picker. onCreate sets instance and currentDir
 * before building the pager adapter, and onPostCreate finishes the activity at once if the storage
 * root cannot be listed. The button handlers set resultOk before finishing, and onPause reads it
 * to choose the exit animation.
 */
package paul.arian.fileselector;

import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import box.media.audiator.design.FileSwipeableViewPager;
import box.media.audiator.design.SlidingTabLayout;
import box.media.audiator.mp3.volume.boost.music.BoosterFragment;
import box.media.audiator.mp3.volume.boost.music.R;
import box.media.audiator.mp3.volume.boost.music._INDEX_ACTIVITY;
import box.media.audiator.mp3.volume.boost.music._INDEX_APPLICATION;
import box.media.audiator.playlist.FileSelectorPagerAdapter;
import box.media.audiator.tools.UiUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class FileSelectionActivityTabbed extends AppCompatActivity implements View.OnClickListener {

    //BASIC CONTROLS

    public static FileSwipeableViewPager pager;

    public ImageButton closeButton;
    Button okButton;
    Button allButton;
    Button cancelButton;
    AdView adView;

    private FileSelectorPagerAdapter pagerAdapter;
    /**
     * Only a starting value: onCreate and onPostCreate both replace it with a File built from
     * storagePath.
     */
    public static File currentDir = new File("" + Environment.getExternalStorageDirectory());
    /**
     * Concatenating with "" turns the File into its path string.
     */
    public static String storagePath = "" + Environment.getExternalStorageDirectory();
    /**
     * Assigned at the start of onCreate and cleared in onDestroy only while it still points at
     * this activity.
     */
    public static FileSelectionActivityTabbed instance;

    /**
     * Read once in onCreate, when it is passed by value to the pager adapter; changing it later
     * leaves an open picker's adapter as it was.
     */
    public static boolean multiSelect = false;

    /**
     * Titles handed to the pager adapter, one per tab in order.
     */
    CharSequence tabTitles[] = {"SD CARD", "BIBLIO"};
    SlidingTabLayout tabLayout;


    // ACTIVITY FUNCTIONS

    @Override
    public void onStart() {
        super.onStart();
        // Applied on every start, after the call in onCreate, so the full width and
        // content-wrapped height are imposed again each time the activity becomes visible.
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

    }

    @Override
    protected void onPause() {
        // onPause runs on every pause, not only on finish. With resultOk true, from an OK press,
        // the zoom_out_b_c exit is used; back, Cancel and close leave it false and get
        // zoom_out_b_r.
        if (resultOk)
            overridePendingTransition(R.anim.hold, R.anim.zoom_out_b_c);
        else
            overridePendingTransition(R.anim.hold, R.anim.zoom_out_b_r);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The static fields let go of a finished picker, unless a newer one has taken them over.
        if (instance == this) {
            instance = null;
            pager = null;
        }
        super.onDestroy();
    }

    /**
     * Starts false and becomes true only in the OK branches of onClick; Cancel and close set it
     * back to false.
     */
    boolean resultOk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so it is already set while the super call restores any
        // saved fragments.
        instance = this;
        super.onCreate(savedInstanceState);

        try {
            // The EXTERNAL_STORAGE variable is preferred; when it is null, the Environment
            // directory is used. If getenv throws, storagePath keeps whatever static value it
            // already had.
            storagePath = System.getenv("EXTERNAL_STORAGE");
            if (storagePath == null) storagePath = "" + Environment.getExternalStorageDirectory();
        } catch (Exception e) {e.printStackTrace();}
        // currentDir is static and outlives a picker, so it is reset here; otherwise a new picker
        // would open wherever the last one stopped.
        currentDir = new File(storagePath);

        _INDEX_APPLICATION.storage.applyLanguage(this);
        setContentView(R.layout.file_activity_file_selection_index_tab);
        // Entry animation; onPause picks the matching exit one.
        overridePendingTransition(R.anim.zoom_in_b_r, R.anim.hold);

        adView = (AdView)findViewById(R.id.MyAdViewA02);
        okButton = (Button)findViewById(R.id.ok);
        allButton = (Button)findViewById(R.id.all);
        cancelButton = (Button)findViewById(R.id.cancel);
        closeButton = (ImageButton)findViewById(R.id.aide_close);


        closeButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        allButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The adapter gets the fragment manager, the two titles and the multiSelect value as read
        // at this moment.
        pagerAdapter = new FileSelectorPagerAdapter(getSupportFragmentManager(), tabTitles, multiSelect);

        // Assigning the ViewPager
        pager = (FileSwipeableViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(pageListener);
        // Passing false lets ancestors of the pager keep intercepting touch events.
        pager.requestDisallowInterceptTouchEvent(false);

        // Assiging the Sliding Tab Layout View
        tabLayout = (SlidingTabLayout)findViewById(R.id.tabs);
        tabLayout.setDistributeEvenly(true)	;

        // Setting Custom Color for the Scroll bar indicator of the Tab View
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // The same white indicator is returned for every position.
                return getResources().getColor(R.color.white);
            }

        });

        tabLayout.setViewPager(pager);

        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // The ad view is made visible only once an ad has loaded and is hidden again when the ad
        // is closed.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                adView.setVisibility(View.GONE);
            }

        });

    }

    /**
     * On tab 0, back climbs one directory and finishes once currentDir equals the grandparent of
     * the external storage directory (for /storage/emulated/0 that is /storage), or the
     * filesystem root, which a storage outside that grandparent climbs to. On tab 1, back
     * returns to tab 0, and on tab 2 it is ignored. Failures are only logged.
     */
    @Override
    public void onBackPressed() {

        switch (pager.getCurrentItem()){

            case 0:

                SdCardTabFragment fragment0 = (SdCardTabFragment) pagerAdapter.getItem(0);

                try {
                    if (currentDir.equals(Environment.getExternalStorageDirectory().getParentFile().getParentFile())
                            || currentDir.getParentFile() == null) {
                        finish();
                    } else {
                        // currentDir moves up before reloadDirectory is called, so the fragment
                        // lists the parent; for example /storage/emulated/0/Music becomes
                        // /storage/emulated/0.
                        currentDir = currentDir.getParentFile();
                        fragment0.reloadDirectory();
                        fragment0.listView.setSelectionFromTop(savedTop, savedOffset);
                    }
                } catch (Throwable t) {t.printStackTrace();}

            break;

            case 1:

                pager.setCurrentItem(0);

                break;

            case 2:

                break;}

    }

    @Override
    public void onClick(View view) {

        // Dispatch first picks the fragment for the current page, then branches on the button id,
        // so the same button acts on whichever tab is showing.
        switch (pager.getCurrentItem()){

            case 0:

                SdCardTabFragment fragment0 = (SdCardTabFragment) pagerAdapter.getItem(0);

                switch (view.getId()) {

                    case R.id.ok:

                        // Set before finishWithSelection, so onPause, which runs as the activity
                        // finishes, picks the OK exit animation.
                        resultOk = true;
                        fragment0.finishWithSelection();
                        break;

                    case R.id.all:

                        if (!fragment0.allChecked){
                            // Starting at directories.size() skips that many leading rows, so only
                            // the rows after them are checked; with 3 directories and a count of
                            // 8, rows 3 to 7 are checked.
                            for (int i = fragment0.directories.size(); i < fragment0.listView.getCount(); i++) {
                                fragment0.listView.setItemChecked(i, true);}

                            // The label switches to the none string, and allChecked flips, so the
                            // next press takes the unchecking branch.
                            allButton.setText(getString(R.string.none));
                            fragment0.allChecked = true;
                        }

                        else if (fragment0.allChecked){
                            for (int i = fragment0.directories.size(); i < fragment0.listView.getCount(); i++) {
                                fragment0.listView.setItemChecked(i, false);}

                            allButton.setText(getString(R.string.all));
                            fragment0.allChecked = false;
                        }

                        break;

                    case R.id.cancel:
                    case R.id.aide_close:

                        // Cancel and close share this branch; resultOk false selects the cancel
                        // exit animation in onPause.
                        resultOk = false;
                        finish();
                        break;}

                break;

            case 1:

                MediaTabFragment fragment1 = (MediaTabFragment) pagerAdapter.getItem(1);

                switch (view.getId()){

                    case R.id.ok:

                        resultOk = true;
                        fragment1.uploadSelected();
                        break;

                    case R.id.all:

                        if(!fragment1.allChecked){
                            // On this tab every row from position 0 is checked, with no leading
                            // rows skipped.
                            for(int i = 0; i < fragment1.listView.getCount(); i++){
                                fragment1.listView.setItemChecked(i, true);}

                            allButton.setText(getString(R.string.none));
                            fragment1.allChecked = true;
                        }

                        else if (fragment1.allChecked) {
                            for (int i = 0; i < fragment1.listView.getCount(); i++) {
                                fragment1.listView.setItemChecked(i, false);
                            }

                            allButton.setText(getString(R.string.all));
                            fragment1.allChecked = false;
                        }

                        break;

                    case R.id.cancel:
                    case R.id.aide_close:

                        resultOk = false;
                        finish();
                        break;}

                break;

            case 2:

                VideoTabFragment fragment2 = (VideoTabFragment) pagerAdapter.getItem(2);

                switch (view.getId()){

                    case R.id.ok:

                        resultOk = true;
                        fragment2.uploadSelected();
                        break;

                    case R.id.all:

                        if(!fragment2.allChecked){
                            for(int i = 0; i < fragment2.listView.getCount(); i++){
                                fragment2.listView.setItemChecked(i, true);}

                            allButton.setText(getString(R.string.none));
                            fragment2.allChecked = true;
                        }

                        else if (fragment2.allChecked) {
                            for (int i = 0; i < fragment2.listView.getCount(); i++) {
                                fragment2.listView.setItemChecked(i, false);
                            }

                            allButton.setText(getString(R.string.all));
                            fragment2.allChecked = false;
                        }

                        break;

                    case R.id.cancel:
                    case R.id.aide_close:

                        resultOk = false;
                        finish();
                        break;}

                break;
        }


    }


    // FEATURES

    int savedTop = 0, savedOffset = 0;

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Reset again after onCreate, so the check below tests storagePath itself.
        currentDir = new File(storagePath);

        //If storage path is unavailable , cancel pending picks
        if (currentDir.listFiles() == null) {
            // The pending pick flag is cleared before finishing, so the pick is treated as
            // cancelled.
            BoosterFragment.pendingFilePick = false;

            UiUtils.showSnackbar(_INDEX_APPLICATION.appContext.getString(R.string.not_file_inv));
            _INDEX_ACTIVITY.showRestartDialog();
            FileSelectionActivityTabbed.this.finish();
        }

    }

    /**
     * All three callbacks are empty, so page changes trigger nothing here.
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    };

}
