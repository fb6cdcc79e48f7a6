/*
 * Hosts the help screen. It applies the stored language to this activity, inflates its layout and,
 * on first creation, adds a single AideFragment to the container.
 */
package box.media.audiator.diag;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import box.media.audiator.mp3.volume.boost.music.R;
import box.media.audiator.mp3.volume.boost.music._INDEX_APPLICATION;

public class activity_aide_container extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before setContentView, so the layout is inflated only after the language has been
        // applied.
        _INDEX_APPLICATION.storage.applyLanguage(this);
        setContentView(R.layout.activity_aide_container);

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.container,
                    new AideFragment());
            ft.commit();
        }


    }


}
