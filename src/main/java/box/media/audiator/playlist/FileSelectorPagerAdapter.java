/*
 * Supplies the two file-picking tabs, storage browsing and media listing, to a ViewPager. The
 * constructor sets both fragments to single or multiple selection before adding them, and getItem
 * returns those same instances. Titles are looked up from string resources by position.
 */
package box.media.audiator.playlist;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import box.media.audiator.mp3.volume.boost.music.R;
import box.media.audiator.mp3.volume.boost.music._INDEX_APPLICATION;

import java.util.ArrayList;
import java.util.List;

import paul.arian.fileselector.MediaTabFragment;
import paul.arian.fileselector.SdCardTabFragment;

public class FileSelectorPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Mirrors the selection mode that was passed to the constructor.
     */
    public boolean multiSelect = false;
    public CharSequence titles[];

    private List<Fragment> fragments;

    public FileSelectorPagerAdapter(FragmentManager fm, CharSequence pageTitles[], boolean isMultiSelect) {
        super(fm);
        multiSelect = isMultiSelect;

        titles = pageTitles;

        fragments = new ArrayList<>();

        SdCardTabFragment sdCard = new SdCardTabFragment();
        MediaTabFragment media  = new MediaTabFragment();

        // Both tabs get the same multi-select flag through their own fields, before the pager can
        // show them.
        sdCard.showCheckboxes = isMultiSelect;
        media.selectionMode = isMultiSelect;

        // Adding order fixes the positions: storage is 0 and media is 1, and they match the titles
        // returned below.
        fragments.add(sdCard);
        fragments.add(media);
    }


    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions other than 0 and 1 get an empty title.
        String title = "";

        switch (position)
        {
            case 0:
            {
                title = _INDEX_APPLICATION.appContext.getString(R.string.tab_strip_file_sdcard);
                break;
            }
            case 1:
            {
                title = _INDEX_APPLICATION.appContext.getString(R.string.tab_strip_file_media);
                break;
            }
        }

        return title;
    }
}
