/*
 * Horizontally scrolling strip of tab titles kept in step with a ViewPager. setViewPager builds
 * one tab view per adapter page inside a TabStrip child and installs a PageListener on the pager.
 * That listener moves the strip's indicator, scrolls the current tab toward the center, marks the
 * selected tab and forwards each event to an optional outside listener. Tab clicks work the other
 * way, selecting the matching pager page. Settings such as setDistributeEvenly must be made before
 * setViewPager, because tabs are only built there.
 */
package box.media.audiator.design;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import box.media.audiator.mp3.volume.boost.music.R;

public class SlidingTabLayout extends HorizontalScrollView {

	/**
	 * Lets a caller choose the indicator color per tab position; the instance is handed straight
	 * to the TabStrip.
	 */
	public interface TabColorizer {
		public int getIndicatorColor(int position);
	}

	private int tabLayoutResId;
	private int tabTitleResId;
	private ViewPager viewPager;
	private boolean distributeEvenly;
	private SparseArray<String> tabContentDescriptions = new SparseArray<String>();
	private int minTabWidth;
	private final TabStrip tabStrip;
	/**
	 * Optional outside listener that PageListener calls after updating the strip. Callers register
	 * here rather than on the pager, because setViewPager replaces the pager's listener.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setHorizontalScrollBarEnabled(false);
		// Stretches the strip to at least this view's width, so a few tabs still fill the bar and
		// distributeEvenly weights have room to share.
		setFillViewport(true);
		minTabWidth = (int) (24 * getResources().getDisplayMetrics().density);

		// The strip is the single child a HorizontalScrollView allows, and every tab view is added
		// to it rather than to this layout.
		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setCustomTabColorizer(TabColorizer tabColorizer) {
			tabStrip.setTabColorizer(tabColorizer);
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	public void setSelectedIndicatorColors(int... colors) {
		tabStrip.setSelectedIndicatorColors(colors);
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.pageChangeListener = listener;
	}

	public void setViewPager(ViewPager viewPager) {
		// Old tabs are cleared first, so calling again with another pager, or with null, leaves no
		// stale tabs.
		tabStrip.removeAllViews();
		this.viewPager = viewPager;
		if (viewPager != null) {
			viewPager.setOnPageChangeListener(new PageListener());
			populateTabStrip();
		}
	}

	/**
	 * Default tab look: centered white 12sp sans-serif text on the theme's selectable background.
	 * populateTabStrip later overrides the color with the tab selector and the size with 14.
	 */
	protected TextView createTabView(Context context) {
		TextView textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		textView.setTypeface(Typeface.SANS_SERIF);
		textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

		TypedValue selectableBackground = new TypedValue();
		getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);
		textView.setBackgroundResource(selectableBackground.resourceId);
		// A failing setAllCaps is only logged, and the text keeps its original case.
		try
		{
			textView.setAllCaps(true);
		}
		catch (Throwable e)
		{
			Log.e("SlidingTabLayoutFile", "setAllCaps II");
		}
		// Padding is based on 8dp converted to pixels, giving 24dp left and right and 8dp top and
		// bottom; at density 2.0 that is 48 px and 16 px.
		int basePadd = (int) (8 * getResources().getDisplayMetrics().density);
		textView.setPadding(basePadd*3, basePadd, basePadd*3, basePadd);
		return textView;
	}

	private void populateTabStrip() {
		// The pager must already have an adapter. Tabs are built in page order, so a tab's index
		// equals its page index, which the click and page listeners rely on.
		final PagerAdapter adapter = viewPager.getAdapter();
		final TabClickListener tabClickListener = new TabClickListener();

		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView = null;
			TextView tabTitleView = null;
			if (tabLayoutResId != 0) {
				tabView = LayoutInflater.from(getContext()).inflate(tabLayoutResId, tabStrip, false);
				tabTitleView = (TextView) tabView.findViewById(tabTitleResId);
			}
			if (tabView == null) {
				tabView = createTabView(getContext());
			}
			// A tab view that is itself a TextView serves as its own title, which holds for every
			// tab createTabView builds.
			if (tabTitleView == null && TextView.class.isInstance(tabView)) {
				tabTitleView = (TextView) tabView;
			}
			if (distributeEvenly) {
				// Zero width with weight 1 makes the strip share its width evenly among all tabs.
				tabView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			}

			tabTitleView.setText(adapter.getPageTitle(i));
			tabTitleView.setSingleLine(true);
			tabTitleView.setEllipsize(TextUtils.TruncateAt.END);
			tabView.setOnClickListener(tabClickListener);
			String desc = tabContentDescriptions.get(i, null);
			if (desc != null) {
				tabView.setContentDescription(desc);
			}
			// Only the first two tabs get a leading icon; any further tabs show text only.
			switch (i)
			{
				case 0:
					tabTitleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_conv_op_on, 0, 0, 0);
					break;

				case 1:
					tabTitleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_conv_res_on, 0, 0, 0);
					break;

			}
			tabStrip.addView(tabView);
			// Marks the tab for the pager's current page so the color selector shows it as
			// selected before any page change.
			if (i == viewPager.getCurrentItem()) {
				tabView.setSelected(true);
			}
			tabTitleView.setTextColor(getResources().getColorStateList(R.color.selector_tab));
			tabTitleView.setTextSize(14f);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (viewPager != null) {
			scrollToTab(viewPager.getCurrentItem(), 0);
		}
	}

	/**
	 * Scrolls so the tab's center, shifted by positionOffset pixels, sits at this view's center;
	 * indexes out of range do nothing. For example, a tab at left 300 and width 100 in a 400-wide
	 * view gives 300 + 0 − 200 + 50 = 150.
	 */
	private void scrollToTab(int tabIndex, int positionOffset) {
		final int tabStripChildCount = tabStrip.getChildCount();
		if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
			return;
		}

		View selectedChild = tabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			// Center the selected tab horizontally
			int targetScrollX = selectedChild.getLeft() + positionOffset - (getWidth() / 2 ) + (selectedChild.getWidth() / 2);
			scrollTo(targetScrollX, 0);
		}
	}

	/**
	 * Maps a clicked tab back to its page through its index among the strip's children.
	 */
	private class TabClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				if (v == tabStrip.getChildAt(i)) {
					viewPager.setCurrentItem(i);
					return;
				}
			}
		}
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		/**
		 * Last scroll state the pager reported; onPageSelected reads it to decide whether to move
		 * the indicator itself.
		 */
		private int scrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			int tabStripChildCount = tabStrip.getChildCount();
			if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
				return;
			}
			tabStrip.setIndicatorPosition(position, positionOffset);
			View selectedTitle = tabStrip.getChildAt(position);
			// Turns the fractional page offset into pixels of the current tab, so the strip
			// scrolls smoothly between tabs; 0.5 across a 120-px tab gives 60.
			int extraOffset = (selectedTitle != null)
							  ? (int) (positionOffset *
									   selectedTitle.getWidth())
							  : 0;
			scrollToTab(position, extraOffset);
			if (pageChangeListener != null) {
				pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;

			if (pageChangeListener != null) {
				pageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Only when idle is the indicator moved here, since during a drag or settle
			// onPageScrolled already moves it.
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				tabStrip.setIndicatorPosition(position, 0);
				scrollToTab(position,0);
			}
			// Each tab is updated on every selection, so only the chosen tab keeps the selected
			// state.
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				tabStrip.getChildAt(i).setSelected(position == i);
			}
			if (pageChangeListener != null) {
				pageChangeListener.onPageSelected(position);
			}
		}

	}

}
