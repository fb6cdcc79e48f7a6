/*
 * Supplies a two-page adapter for a row's ViewPager, returning views already inside the container,
 * looked up by id rather than inflated. Page 0 is the primary card and page 1 is the secondary
 * frame.
 */
package box.media.audiator.playlist;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import box.media.audiator.mp3.volume.boost.music.R;

class CardPagerAdapter extends PagerAdapter {

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Stays 0 only for positions other than 0 and 1, which getCount never produces.
        int viewId = 0;
        switch (position) {
            case 0:
                viewId = R.id.primaryContentCardView;
                break;

            case 1:
                viewId = R.id.secondaryContentFrameLayout;
                break;
        }
        return container.findViewById(viewId);
    }

    @Override
    public  boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public float getPageWidth(int position) {
        // Page 1 is declared as 0.2 of the pager width, so it fills a fifth of the visible area;
        // any other position keeps the full-width default.
        float pageWidth = 1.f;
        switch (position) {
            case 0:
                pageWidth = 1.f;
                break;
            case 1:
                pageWidth = .2f;
                break;
        }
        return pageWidth;
    }
}
