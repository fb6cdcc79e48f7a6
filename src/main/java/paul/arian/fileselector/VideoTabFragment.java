/*
 * Lists the tracks that MediaLibrary.loadVideoTracks returns, shows them through a
 * VideoListAdapter, and filters them by the search text. The checked entries go back to the
 * hosting FileSelectionActivityTabbed as File objects in the "upload" extra. onCreate sets the
 * activity field that the view setup later reads. loadItems fills the static mediaItems list,
 * which filter and uploadSelected index by list position. selectionMode switches between single
 * and multiple choice in updateChoiceMode. checkedItems carries checks across filtering because it
 * keys them by track rather than by row.
 */
package paul.arian.fileselector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import box.media.audiator.model.AudioTrack;
import box.media.audiator.mp3.volume.boost.music.R;
import box.media.audiator.mp3.volume.boost.music._INDEX_APPLICATION;
import box.media.audiator.tools.MediaLibrary;
import box.media.audiator.tools.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class VideoTabFragment extends Fragment
{

    FileSelectionActivityTabbed activity;
    TextView pathView;
    public ListView listView;

    private ArrayList<File> selectedFiles;
    private ArrayList<String> names = new ArrayList<String>();
    /**
     * Shared by every instance of this fragment through static. loadItems clears and refills it in
     * the order given to the adapter.
     */
    public static ArrayList<AudioTrack> mediaItems = new ArrayList<AudioTrack>();

    int unusedPosition = 0;
    int unusedCount = 0;
    Boolean allChecked = false;
    Boolean unusedFlagB = false;
    public boolean selectionMode = false;
    VideoTabFragment self;
    public VideoListAdapter adapter;
    public EditText searchBox;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Any other host activity makes this cast throw ClassCastException. The view setup and
        // uploadSelected rely on this field.
        activity = (FileSelectionActivityTabbed) getActivity();
        self = this;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle state)
    {
        View rootView = inflater.inflate(R.layout.file_tab_three_video, container, false);

        // Get textview which holds current directory
        pathView = (TextView) rootView.findViewById(R.id.folderpath);


        searchBox = (EditText) rootView.findViewById(R.id.mediaSearch);
        searchBox.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged (Editable s)
            {
                // Runs once per edit, so each keystroke refilters the list.
                String text = searchBox.getText().toString();
                filter(text);
            }
        });

        listView = (ListView) rootView.findViewById(R.id.directorySelectionList);

        try
        {
            // If loading fails, a message is shown and the whole activity closes instead of
            // showing an empty tab.
            loadItems();
        }
        catch (Exception e)
        {
            UiUtils.showSnackbar(_INDEX_APPLICATION.appContext.getString(R.string.not_file_inv));
            activity.finish();
        }
        //Set the choicemode

        updateChoiceMode();
        return rootView;
    }


    /**
     * The checked tracks, kept by track, as the filter moves them to other list positions or hides
     * them.
     */
    private HashSet<AudioTrack> checkedItems = new HashSet<AudioTrack>();

    public void filter (String text)
    {
        // Saves checks by track before the rows change. With single choice a checked row empties
        // the set first, so only that track stays. With multiple choice an unchecked row removes
        // its track, and tracks beyond the row count keep their saved state.
        for (int i = 0; i < listView.getCount(); i++)
        {
            if (listView.isItemChecked(i) && ! selectionMode) checkedItems.clear();
            if (listView.isItemChecked(i)) checkedItems.add(mediaItems.get(i));
            else checkedItems.remove(mediaItems.get(i));
        }
        // The adapter changes its rows between reading the old checks and writing them back.
        adapter.filter(text);
        for (int i = 0; i < mediaItems.size(); i++)
        {
            // Example: rows A, B, C with B checked save {B}. mediaItems.get(1) is B, so row 1 is
            // checked again. The loop covers the full track count even when fewer rows are shown.
            listView.setItemChecked(i, checkedItems.contains(mediaItems.get(i)));
        }
    }


    private void loadItems ()
    {
        // mediaItems is cleared before refilling so a second load does not duplicate entries. The
        // adapter receives this same items list.
        ArrayList<AudioTrack> items = MediaLibrary.loadVideoTracks(activity);
        names = new ArrayList<String>();
        mediaItems.clear();
        for (AudioTrack item : items)
        {
            mediaItems.add(item);
            names.add(item.fileName);
        }
        adapter = new VideoListAdapter(activity, items);
        listView.setAdapter(adapter);
    }

    public void uploadSelected ()
    {
        Log.d("FileSelection", "Upload clicked, finishing activity");

        // Obten los objetos seleccionados por el usuario
        selectedFiles = new ArrayList<File>();
        // Every track back in the list with its check, so that list positions index the full list.
        filter("");

        for (int i = 0; i < listView.getCount(); i++)
        {
            if (listView.isItemChecked(i))
            {
                // Each checked position is mapped to the track at that index and converted to a
                // File from its pathOld.
                selectedFiles.add(new File(mediaItems.get(i).pathOld));
            }
        }

        if (selectedFiles.isEmpty())
        {

            activity.finish();
        }

        // The launching intent carries the result, and setResult must precede finish for the
        // caller to see it.
        Intent data = activity.getIntent();
        data.putExtra("upload", selectedFiles);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    public void updateChoiceMode ()
    {
        // Multiple choice shows the select-all button. Single choice allows at most one checked
        // row.
        if (selectionMode)
        {
            activity.allButton.setVisibility(View.VISIBLE);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
        else
        {
            activity.allButton.setVisibility(View.INVISIBLE);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }
}
