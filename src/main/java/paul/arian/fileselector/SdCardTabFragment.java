/*
 * Browses the file system from the static FileSelectionActivityTabbed.currentDir, listing that
 * folder's subfolders followed by its .mp3 files, and returns the checked mp3 files to the hosting
 * activity. reloadDirectory reads currentDir into the directories and files lists, and
 * refreshAdapter joins them through a MergeAdapter. As a result, a position p below
 * directories.size() is a folder, and any other p is files.get(p - directories.size()). Folder
 * clicks, the back button and the storage button each change currentDir and then reload.
 * detectStorage chooses the two roots that the storage button switches between.
 */
package paul.arian.fileselector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import box.media.audiator.mp3.volume.boost.music.R;
import box.media.audiator.mp3.volume.boost.music._INDEX_APPLICATION;
import box.media.audiator.tools.UiUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import com.widget.merge.adapter.MergeAdapter;

public class SdCardTabFragment extends Fragment
{
	FileSelectionActivityTabbed activity;
	TextView pathView;
    public ListView listView;
    /**
     * Holds the folder rows, in the same order as the top of the list. Row clicks and
     * finishWithSelection use its size to tell folders from files.
     */
    public ArrayList<File> directories = new ArrayList<File>();
    private ArrayList<String> dirNames = new ArrayList<String>();
    private ArrayList<File> files = new ArrayList<File>();
    private ArrayList<String> fileNames = new ArrayList<String>();
    private ArrayList<File> selectedFiles;
    public ImageButton backButton;
    public ImageButton sdButton;
    SdCardTabFragment fragment;
    /**
     * Set on every row click and applied after the back button, so the parent folder reopens near
     * the row the user left from.
     */
    int savedPosition = 0;
    int savedOffset = 0;
    Boolean usingInternal = false;
    /**
     * Records which root the storage button switched to last. It starts false whatever folder
     * currentDir holds at first.
     */
    Boolean onSecondaryStorage = false;
    Boolean allChecked = false;
    /**
     * Both are filled by detectStorage. When no second root is found, onCreateView points
     * secondaryStorage at externalStorage.
     */
    String secondaryStorage;
    String externalStorage;

    public boolean showCheckboxes = false;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = (FileSelectionActivityTabbed) getActivity();
        fragment = this;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle state)
    {
        View rootView = inflater.inflate(R.layout.file_tab_one_sdcard, container, false);

        // Get textview which holds current directory
        pathView = (TextView) rootView.findViewById(R.id.folderpath);

        // Switches between the primary and the secondary storage
        sdButton = (ImageButton) rootView.findViewById(R.id.aide_sd);
        sdButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View arg0)
            {
                try
                {
                    if ( ! onSecondaryStorage)
                    {
                        // The flag changes only after reloadDirectory returns. If listing the new
                        // root throws, the next press targets the same root again.
                        FileSelectionActivityTabbed.currentDir = new File(secondaryStorage);
                        reloadDirectory();
                        onSecondaryStorage = true;
                    } else
                    {
                        FileSelectionActivityTabbed.currentDir = new File(externalStorage);
                        reloadDirectory();
                        onSecondaryStorage = false;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Go back button that goes back one level into the filesystem
        backButton = (ImageButton) rootView.findViewById(R.id.aide_bkw);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                try
                {
                    // At the root getParentFile would return null, so this check stops currentDir
                    // from becoming null.
                    if (!FileSelectionActivityTabbed.currentDir.getAbsolutePath().equalsIgnoreCase("/"))
                    {
                        FileSelectionActivityTabbed.currentDir = FileSelectionActivityTabbed.currentDir.getParentFile();
                        reloadDirectory();
                        // Restores the scroll saved by the most recent row click. That click is
                        // the one that entered this folder whenever the user went one level down.
                        listView.setSelectionFromTop(savedPosition, savedOffset);
                    }
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
        });

        // Allows folder selection
        listView = (ListView) rootView.findViewById(R.id.directorySelectionList);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id)
            {
                // Saves the first visible row and its pixel offset from the top. With no child
                // views the offset is 0.
                savedPosition = listView.getFirstVisiblePosition();
                View v = listView.getChildAt(0);
                savedOffset = (v == null) ? 0 : v.getTop();
                //The scrollPosition is remembered so it can be restored when going back.
                File previousDir = FileSelectionActivityTabbed.currentDir;

                // Enter the clicked folder; on failure stay in the current one
                try
                {
                    // Rows at or past directories.size() are mp3 files and only toggle their
                    // check. Example: with 3 folders and 2 files, position 3 is files.get(0) and
                    // leaves currentDir as it is.
                    if (position < directories.size())
                    {
                        FileSelectionActivityTabbed.currentDir = directories.get(position);
                        reloadDirectory();
                    }
                }
                catch (Throwable t)
                {
                    // If the folder cannot be listed, currentDir is put back and the old listing
                    // is rebuilt. A second failure at this point is not caught.
                    FileSelectionActivityTabbed.currentDir = previousDir;
                    reloadDirectory();
                }
            }
        });
        try
        {
            reloadDirectory();
        }
        catch (Exception e)
        {
            // A failed first listing only shows a message. The tab stays open with whatever the
            // list already holds.
            UiUtils.showSnackbar(_INDEX_APPLICATION.appContext.getString(R.string.not_file_inv));
        }

        //Se detecta el almacenamiento secundario (sd)
        try
        {
            // Errors here are ignored and leave the storage fields as far as they were set.
            detectStorage();
        }
        catch (Exception e)
        {}

        if (secondaryStorage == null)
        {
            // With no second root known, the storage button switches between the same folder
            // twice.
            secondaryStorage = externalStorage;
        }
        //Establece el modo de acción
        updateChoiceMode();
        return rootView;
    }

    /**
     * Shows the select-all button and multiple choice only when checkboxes are enabled.
     */
    public void updateChoiceMode ()
    {
        if (showCheckboxes)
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

    /**
     * Reads the current directory and lists its subfolders and mp3 files,
     * each sorted by name.
     */
    public void reloadDirectory ()
    {
        FileFilter extFilter = new FileFilter()
        {
            public boolean accept (File file)
            {
                // The extension check ignores case, so SONG.MP3 is listed. Any other file is
                // hidden.
                return file.isFile() && file.getName().toLowerCase().endsWith(".mp3");
            }
        };

        FileFilter dirFilter = new FileFilter()
        {
            public boolean accept (File file)
            {
                return file.isDirectory();
            }
        };

        // This directory holds the directories (Folders)
        File[] dirs = FileSelectionActivityTabbed.currentDir.listFiles(dirFilter);
        // New lists are created on every reload and replace those the previous adapters were built
        // from.
        directories = new ArrayList<File>();
        dirNames = new ArrayList<String>();

        if (dirs != null && dirs.length > 0)
        {
            Arrays.sort(dirs, new Comparator()
            {
                public int compare (Object o1, Object o2)
                {
                    return compareFiles((File) o1, (File) o2);
                }

                public int compareFiles (File fd, File nd)
                {
                    // String.compareTo is case-sensitive, so "Zed" sorts before "alpha" because
                    // uppercase letters come first.
                    return fd.getName().compareTo(nd.getName());
                }
            });

            for (File file : dirs)
            {
                directories.add(file);
                dirNames.add(file.getName());
            }
        }

        // This holds the mp3 files
        File[] mp3Files = FileSelectionActivityTabbed.currentDir.listFiles(extFilter);
        files = new ArrayList<File>();
        fileNames = new ArrayList<String>();
        if (mp3Files != null && mp3Files.length > 0)
        {
            Arrays.sort(mp3Files, new Comparator()
            {
                public int compare (Object o1, Object o2)
                {
                    return compareFiles((File) o1, (File) o2);
                }

                public int compareFiles (File fd, File nd)
                {
                    return fd.getName().compareTo(nd.getName());
                }
            });

            for (File file : mp3Files)
            {
                files.add(file);
                fileNames.add(file.getName());
            }
        }

        // Set the path in the path indicator
        pathView.setText(FileSelectionActivityTabbed.currentDir.toString());

        // Without this call the list would keep showing the old folder's rows.
        refreshAdapter();
    }

    public void refreshAdapter ()
    {
        //Update adapter
        String[] directoryNameArray = new String[dirNames.size()];
        directoryNameArray = dirNames.toArray(directoryNameArray);

        String[] fileNameArray = new String[fileNames.size()];
        fileNameArray = fileNames.toArray(fileNameArray);

        // FileListAdapter2 joins this path with each folder name to pick the icon for the row.
        FileListAdapter2 directoryAdapter = new FileListAdapter2(activity,
            directoryNameArray, FileSelectionActivityTabbed.currentDir.getPath());

        FileListAdapter fileAdapter = new FileListAdapter(activity,
            fileNameArray, FileSelectionActivityTabbed.currentDir.getPath());

        // Folders first, then files, in one list
        MergeAdapter adapter = new MergeAdapter();
        adapter.addAdapter(directoryAdapter);
        adapter.addAdapter(fileAdapter);
        listView.setAdapter(adapter);
    }

    public void finishWithSelection ()
    {

        // Get objects selected by user
        selectedFiles = new ArrayList<File>();

        // A checked position becomes a file by subtracting the folder count. Example: with 2
        // folders checked row 4 maps to files.get(2).
        for (int i = 0; i < listView.getCount(); i++)
        {
            if (listView.isItemChecked(i))
            {
                selectedFiles.add(files.get(i - directories.size()));
            }
        }

        if (selectedFiles.isEmpty())
        {
            Log.d("FileSelection", "Nada seleccionado");
            activity.finish();
        }

        Log.e("FileSelection", "Files: " + selectedFiles.toString());
        // The launching intent is reused as the result, and setResult comes before finish so the
        // caller receives the list.
        Intent data = activity.getIntent();
        data.putExtra("upload", selectedFiles);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    public void detectStorage ()
    {

        // Candidate roots are probed in the order listed, and the first match wins.
        String[] paths = new String[]
            {
                "/storage/sdcard1",
                "/storage/extsdcard",
                "/storage/sdcard0/external_sdcard",
                "/mnt/extsdcard",
                "/mnt/sdcard/external_sd",
                "/mnt/external_sd",
                "/mnt/media_rw/sdcard1",
                "/removable/microsd",
                "/mnt/emmc",
                "/storage/external_SD",
                "/storage/ext_sd",
                "/storage/removable/sdcard1",
                "/data/sdext",
                "/data/sdext2",
                "/data/sdext3",
                "/data/sdext4",
                "/storage/sdcard0"
            };

        // Almacenamiento principal desde la variable EXTERNAL_STORAGE
        externalStorage = System.getenv("EXTERNAL_STORAGE");

        // Almacenamiento secundario desde la variable SECONDARY_STORAGE
        secondaryStorage = System.getenv("SECONDARY_STORAGE");
        // It may list several folders, separated by colons: the first one is used.
        if (secondaryStorage != null) secondaryStorage = secondaryStorage.split(":")[0];

        if (externalStorage == null)
        {
            // Appending the empty string turns the returned File into its path text.
            externalStorage = Environment.getExternalStorageDirectory() + "";
        }

        // Si no hay almacenamiento secundario, se usa la primera
        // de las rutas conocidas que exista como carpeta.
        if (secondaryStorage == null)
        {

            for (String value : paths)
            {
                File path = new File(value);
                // A path counts only if it exists as a directory. If none matches,
                // secondaryStorage stays null and onCreateView substitutes externalStorage.
                if (path.exists() && path.isDirectory())
                {
                    secondaryStorage = value;
                    break;
                }
            }

        }
    }
}
