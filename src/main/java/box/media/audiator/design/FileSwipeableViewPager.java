/*
 * Subclasses ViewPager and only passes both constructors through, so it behaves exactly like a
 * plain ViewPager.
 */
package box.media.audiator.design;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class FileSwipeableViewPager extends ViewPager {

public FileSwipeableViewPager(Context context, AttributeSet attrs) {
	super(context, attrs);
}

public FileSwipeableViewPager(Context context) {
	super(context);
}

}
