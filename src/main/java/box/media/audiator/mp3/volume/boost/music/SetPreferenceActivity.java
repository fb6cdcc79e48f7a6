/*
 * Applies the stored language, then fills the content area with a SettingsFragment so the settings
 * screen opens in the chosen language.
 */
package box.media.audiator.mp3.volume.boost.music;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SetPreferenceActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_INDEX_APPLICATION.storage.applyLanguage(this);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
