/*
 * Preference category header that keeps the standard category binding, then recolors its title
 * text with the app's primaryDark color resource.
 */
package box.media.audiator.design;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import box.media.audiator.mp3.volume.boost.music.R;
import box.media.audiator.mp3.volume.boost.music._INDEX_APPLICATION;

public class PrefCategory extends PreferenceCategory {

	public PrefCategory(Context context) {
		super(context);
	}

	public PrefCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PrefCategory(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		TextView titleView = (TextView) view.findViewById(android.R.id.title);
		// The color is read through a static application context rather than the view's own
		// context, so that context must be set before any preference screen binds.
		titleView.setTextColor(_INDEX_APPLICATION.appContext.getResources().getColor(R.color.primaryDark));
	}

}
