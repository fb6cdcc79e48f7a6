/*
 * CoordinatorLayout behavior that hides a floating action button while content scrolls toward its
 * end and shows it again when content scrolls back. The two overridden callbacks only delegate to
 * public methods of the same class, which hold the logic. The coordinator calls
 * onStartNestedScroll first, and onNestedScroll events follow only when it returned true.
 */
package box.media.audiator.design;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

	/**
	 * CoordinatorLayout uses this (Context, AttributeSet) form when the behavior is named in a
	 * layout; it stores nothing.
	 */
	public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
	}

	@Override
	public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
					   FloatingActionButton child,
					   View directTargetChild,
					   View target,
					   int nestedScrollAxes) {
		return shouldStartNestedScroll(coordinatorLayout,
				child,
				directTargetChild,
				target,
				nestedScrollAxes);
	}


	@Override
	public void onNestedScroll(CoordinatorLayout coordinatorLayout,
				   FloatingActionButton child,
				   View target,
				   int dxConsumed,
				   int dyConsumed,
				   int dxUnconsumed,
				   int dyUnconsumed) {
		handleNestedScroll(coordinatorLayout,
				child,
				target,
				dxConsumed,
				dyConsumed,
				dxUnconsumed,
				dyUnconsumed);
	}

	// Event handlers.
	public boolean shouldStartNestedScroll(CoordinatorLayout coordinatorLayout,
				       FloatingActionButton child,
				       View directTargetChild,
				       View target,
				       int nestedScrollAxes) {
		// Accepts any purely vertical nested scroll; for other axes, the base FloatingActionButton
		// behavior decides.
		return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout,
				child,
				directTargetChild,
				target,
				nestedScrollAxes);
	}

	public void handleNestedScroll(CoordinatorLayout coordinatorLayout,
				       FloatingActionButton child,
				       View target,
				       int dxConsumed,
				       int dyConsumed,
				       int dxUnconsumed,
				       int dyUnconsumed) {
		super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);


		// Positive dyConsumed (scrolling toward the end) hides a visible button, and negative
		// shows a hidden one; zero changes nothing.
		if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
			child.hide();
		} else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
			child.show();
		}
	}
}
