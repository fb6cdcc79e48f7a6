/*
 * Starts the app the way Robolectric does from the manifest: the Application is built before the
 * test body runs, then setup() takes the main activity through create, start and resume. The test
 * reads the toolbar, the tab row, the pager's page and the activity started over the main screen,
 * and prints them before any assertion runs.
 */
package box.media.audiator.mp3.volume.boost.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import box.media.audiator.diag.activity_aide_container;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The app's start, as the launcher does it: the Application from the manifest, then the main
 * screen. It prints what the main screen shows, and so doubles as README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsMainScreenAndHelp() {
        // These are fields that _INDEX_APPLICATION sets at start, so they exist before any
        // activity is built.
        assertNotNull(_INDEX_APPLICATION.database.writableDb);
        assertTrue(new File(_INDEX_APPLICATION.rootDirPath).isDirectory());
        assertTrue(new File(_INDEX_APPLICATION.tmpDirPath).isDirectory());

        _INDEX_ACTIVITY activity = Robolectric.buildActivity(_INDEX_ACTIVITY.class).setup().get();

        CharSequence title = _INDEX_ACTIVITY.toolbar.getTitle();
        // Child 0 of the tab layout is the row of tab views, and its children 0 and 1 are the two
        // tabs.
        ViewGroup strip = (ViewGroup) activity.tabLayout.getChildAt(0);
        TextView boostTab = (TextView) strip.getChildAt(0);
        TextView outputTab = (TextView) strip.getChildAt(1);
        // Takes the first activity the main screen started, which must be the help screen.
        Intent help = Shadows.shadowOf(activity).getNextStartedActivity();
        System.out.println("Toolbar: " + title);
        System.out.println("Tabs: " + boostTab.getText() + " | " + outputTab.getText());
        System.out.println("Page shown: " + _INDEX_ACTIVITY.pager.getCurrentItem());
        System.out.println("Started over it: " + help.getComponent().getClassName());

        assertEquals(activity.getString(R.string.app_name_audiator), title.toString());
        assertEquals("Boost", boostTab.getText().toString());
        assertEquals("Output", outputTab.getText().toString());
        // Index 0 is the left drawable, so each tab must show an icon.
        assertNotNull(boostTab.getCompoundDrawables()[0]);
        assertNotNull(outputTab.getCompoundDrawables()[0]);
        assertEquals(activity_aide_container.class.getName(), help.getComponent().getClassName());
    }
}
