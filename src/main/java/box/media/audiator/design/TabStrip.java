package box.media.audiator.design;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tabs inside SlidingTabLayout. It draws the selected-tab indicator under the tabs, in
 * the colorizer's colour, and moves it with the pager.
 */
class TabStrip extends LinearLayout {

	private final Paint indicatorPaint = new Paint();
	private final int indicatorHeight;
	private int selectedPosition;
	private float selectionOffset;
	private SlidingTabLayout.TabColorizer tabColorizer;
	private int[] indicatorColors = { 0xFFFFFFFF };

	TabStrip(Context context) {
		super(context);
		setWillNotDraw(false);
		// 3 dp: on a density of 2.0 this is 6 px.
		indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
	}

	void setTabColorizer(SlidingTabLayout.TabColorizer colorizer) {
		tabColorizer = colorizer;
		invalidate();
	}

	void setSelectedIndicatorColors(int... colors) {
		tabColorizer = null;
		indicatorColors = colors;
		invalidate();
	}

	/**
	 * An offset of 0.5 at position 0 draws the indicator halfway between tabs 0 and 1.
	 */
	void setIndicatorPosition(int position, float offset) {
		selectedPosition = position;
		selectionOffset = offset;
		invalidate();
	}

	private int indicatorColor(int position) {
		return tabColorizer != null ? tabColorizer.getIndicatorColor(position)
				: indicatorColors[position % indicatorColors.length];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getChildCount() == 0) {
			return;
		}
		View selected = getChildAt(Math.min(selectedPosition, getChildCount() - 1));
		int left = selected.getLeft();
		int right = selected.getRight();
		if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
			View next = getChildAt(selectedPosition + 1);
			left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
			right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
		}
		indicatorPaint.setColor(indicatorColor(selectedPosition));
		canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
	}
}
