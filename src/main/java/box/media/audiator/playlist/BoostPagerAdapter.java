/*
 * Supplies the two top-level tabs, a booster page and a result list, to a ViewPager. Both
 * fragments are created once in the constructor, and getItem hands back those same instances. Tab
 * titles come from string resources, chosen by position.
 */
package box.media.audiator.playlist;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import box.media.audiator.mp3.volume.boost.music.BoosterFragment;
import box.media.audiator.mp3.volume.boost.music.R;
import box.media.audiator.mp3.volume.boost.music.ResultListFragment;
import box.media.audiator.mp3.volume.boost.music._INDEX_APPLICATION;

import java.util.ArrayList;
import java.util.List;

public class BoostPagerAdapter extends FragmentStatePagerAdapter {
    CharSequence titles[];

    private  List<Fragment> fragments;

    public BoostPagerAdapter(FragmentManager fm, CharSequence pageTitles[]) {
        super(fm);

        titles = pageTitles;

        fragments = new ArrayList<>();

        // The list order sets the tab positions: index 0 is the booster and index 1 is the result
        // list. Any other position passed to getItem is out of range.
        fragments.add(new BoosterFragment());
        fragments.add(new ResultListFragment());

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
                title = _INDEX_APPLICATION.appContext.getString(R.string.tab_strip_boost);
                break;
            }
            case 1:
            {
                title = _INDEX_APPLICATION.appContext.getString(R.string.tab_strip_output);
                break;
            }
        }

        return title;
    }
}
