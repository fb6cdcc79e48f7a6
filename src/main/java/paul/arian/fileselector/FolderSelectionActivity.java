/*
 * Lets the user browse directories and return one as the result: the list shows the subfolders and
 * then the files of currentDir, a tap on a folder descends into it, back and the back button
 * climb, the SD button swaps between the primary and a secondary storage root, and a dialog
 * creates a new folder. Each navigation sets currentDir first and then calls listDirectory, which
 * rebuilds the name lists and the merged adapter from that directory. OK puts currentDir into the
 * launching intent under "upload" and finishes.
 */
package paul.arian.fileselector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import box.media.audiator.mp3.volume.boost.music.R;
import box.media.audiator.mp3.volume.boost.music._INDEX_APPLICATION;
import box.media.audiator.tools.UiUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.widget.merge.adapter.MergeAdapter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FolderSelectionActivity extends Activity {

    Button okButton;
    Button cancelButton;
    Button newFolderButton;

    public ImageButton sdToggleButton;
    public ImageButton backButton;

    TextView pathView;

    String externalPath;
    String secondaryPath;

    AdView adView;

    private ListView listView;
    /**
     * Starts at external storage and changes only through the navigation handlers.
     */
    File currentDir = new File("" + Environment.getExternalStorageDirectory());

    /**
     * Kept in the same order as dirNames and replaced by new lists on each listDirectory call; the
     * click handler maps a list position to a folder through it.
     */
    private ArrayList<File> dirFiles = new ArrayList<File>();
    private ArrayList<String> dirNames = new ArrayList<String>();

    private ArrayList<File> fileFiles = new ArrayList<File>();
    private ArrayList<String> fileNames = new ArrayList<String>();

    /**
     * Records which root the SD button chose last; starting false, the first press goes to
     * secondaryPath.
     */
    Boolean onSdCard = false;

    /**
     * Set on each row tap to the first visible position and its pixel top, then reapplied after
     * climbing, so going back restores the scroll the list had when the last tap was made.
     */
    int savedTop = 0;
    int savedOffset = 0;

    @Override
    public void onStart() {
        super.onStart();

        // Reapplied on every start, so the window keeps full width and content-wrapped height
        // whenever it becomes visible.
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_activity_file_selection_index);

        listView = (ListView) findViewById(R.id.directorySelectionList);
        okButton = (Button) findViewById(R.id.ok);
        cancelButton = (Button) findViewById(R.id.cancel);
        newFolderButton = (Button) findViewById(R.id.New);
        pathView = (TextView) findViewById(R.id.folderpath);

        // If the first listing throws, finish is requested and a snackbar shown, but onCreate
        // keeps running to its end, since finish does not return early.
        try {listDirectory();}
        catch (Exception e) {
            finish();
            UiUtils.showSnackbar(_INDEX_APPLICATION.appContext.getString(R.string.not_file_inv));
        }

        detectStoragePaths();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int index, long arg3) {
                // The scroll is captured before the listing changes; the offset is 0 when the list
                // has no children.
                savedTop = listView.getFirstVisiblePosition();
                View view = listView.getChildAt(0);
                savedOffset = (view == null ? 0 : view.getTop());

                File oldPath = currentDir;
                try {
                    // The directory adapter comes first in the merged list, so positions below
                    // dirFiles.size() are folders; with 2 folders, a tap on position 3 is a file
                    // and does nothing.
                    if (index < dirFiles.size()) {
                        currentDir = dirFiles.get(index);
                        listDirectory();
                    }
                } catch (Throwable t) {
                    // If descending throws, currentDir goes back to the directory it left and that
                    // one is listed again.
                    currentDir = oldPath;
                    listDirectory();
                }

            }});

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelection();}});

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FolderSelectionActivity.this.finish();}});

        newFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(getString(R.string.New));
                builder.setMessage(getString(R.string.CNew));

                final EditText input = new EditText(v.getContext());
                builder.setView(input);
                builder.setPositiveButton(getString(R.string.create), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String dirName = input.getText().toString();
                        // Empty input creates nothing. mkdirs also creates any missing parents, so
                        // a name such as "a/b" makes two nested folders, and the listing is
                        // refreshed either way.
                        if (dirName != null && dirName.length() > 0) {
                            new File(currentDir.getPath() + "/" + dirName + "/").mkdirs();
                            FolderSelectionActivity.this.listDirectory();
                        }
                    }});

                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }});

                builder.show();}});

        backButton = (ImageButton)findViewById(R.id.aide_bkw);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Climbing stops at "/", where getParentFile would be null; unlike
                    // onBackPressed, this button can climb all the way to the root.
                    if (!currentDir.getAbsolutePath().equalsIgnoreCase("/")) {
                        currentDir = currentDir.getParentFile();
                        listDirectory();
                        listView.setSelectionFromTop(savedTop, savedOffset);
                    }
                } catch (Throwable t) {t.printStackTrace();}
            }});

        sdToggleButton = (ImageButton)findViewById(R.id.aide_sd);
        sdToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (!onSdCard) {
                        currentDir = new File(secondaryPath);
                        listDirectory();
                        // The flag flips only after listDirectory returns, so a throw from either
                        // branch leaves onSdCard as it was and the next press tries the same root
                        // again.
                        onSdCard = true;
                    } else {
                        currentDir = new File(externalPath);
                        listDirectory();
                        onSdCard = false;
                    }
                } catch (Throwable t) {}
            }});

        try {detectStoragePaths();}
        catch (Exception e) {e.printStackTrace();}
        // With no secondary storage found, the SD button switches to the primary path and just
        // lists it again.
        if (secondaryPath == null) secondaryPath = externalPath;

        AdRequest adRequest = new AdRequest.Builder().build();

        adView = (AdView)findViewById(R.id.MyAdViewA02);
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                adView.setVisibility(View.GONE);
            }});}

    @Override
    public void onBackPressed(){
        try {
            // Uses the same stop rule as the tabbed picker: finish at the grandparent of the
            // external storage directory, or at the filesystem root.
            if (currentDir.equals(Environment.getExternalStorageDirectory().getParentFile().getParentFile())
                    || currentDir.getParentFile() == null) {
                finish();
            } else {
                currentDir = currentDir.getParentFile();
                listDirectory();
                listView.setSelectionFromTop(savedTop, savedOffset);
            }
        } catch (Throwable t) {}}

    public void returnSelection() {
        // The launching intent is reused as the result data; the File goes in as a Serializable
        // extra.
        Intent retData = getIntent();
        retData.putExtra("upload", currentDir);
        setResult(RESULT_OK, retData);
        finish();
    }

    /**
     * Lists subdirectories, then files, each sorted with String.compareTo, which is case-sensitive,
     * so "Zeta" sorts before "alpha". A null result from listFiles for an unreadable directory
     * yields an empty list.
     */
    private void listDirectory() {

        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile();
            }
        };

        FileFilter dirFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };

        File[] dirs = currentDir.listFiles(dirFilter);
        dirFiles = new ArrayList<File>();
        dirNames = new ArrayList<String>();

        // A null or empty listing leaves the new lists empty.
        if(!(dirs == null || dirs.length == 0)) {
            Arrays.sort(dirs, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareFiles((File) o1, (File) o2);
                }

                public int compareFiles(File f1, File f2) {
                    return f1.getName().compareTo(f2.getName());
                }

            });

            for (File dir : dirs) {
                dirFiles.add(dir);
                dirNames.add(dir.getName());
            }
        }

        ArrayAdapter<String> directoryList = new ArrayAdapter(this, android.R.layout.simple_list_item_1, dirNames);
        listView.setAdapter(directoryList);

        File[] files = currentDir.listFiles(fileFilter);
        fileFiles = new ArrayList<File>();
        fileNames = new ArrayList<String>();

        if (!(files == null || files.length == 0)) {
            Arrays.sort(files, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareFiles((File) o1, (File) o2);
                }

                public int compareFiles(File f1, File f2) {
                    return f1.getName().compareTo(f2.getName());
                }

            });

            for (File file : files) {
                fileFiles.add(file);
                fileNames.add(file.getName());
            }}

        // The path text always shows the directory just listed.
        pathView.setText(currentDir.toString());

        refreshLists();
    }

    public void refreshLists(){

        // toArray fills the presized array, so its length equals the number of names.
        String[] dirFileNames = new String[dirNames.size()];
        dirFileNames = dirNames.toArray(dirFileNames);

        String[] fileFileNames = new String[fileNames.size()];
        fileFileNames = fileNames.toArray(fileFileNames);

        FileListAdapter2 directories = new FileListAdapter2(this, dirFileNames, currentDir.getPath());
        FileListAdapter2 files = new FileListAdapter2(this, fileFileNames, currentDir.getPath());

        // The directory adapter is added before the file adapter, so merged positions from 0 to
        // dirs - 1 are folders, which is what the index check in the click handler relies on.
        MergeAdapter adapters = new MergeAdapter();
        adapters.addAdapter(directories);
        adapters.addAdapter(files);

        listView.setAdapter(adapters);
    }

    /**
     * Fills externalPath and secondaryPath, preferring the EXTERNAL_STORAGE and SECONDARY_STORAGE
     * variables. Only when SECONDARY_STORAGE is unset are the candidate paths tried, in array
     * order, and the first that exists as a directory is taken; for example SECONDARY_STORAGE
     * "/storage/sdcard1:/storage/usb" gives "/storage/sdcard1" and skips the candidates.
     */
    public void detectStoragePaths() {

        String[] possiblePaths = new String[] {"/storage/sdcard1",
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
                "/storage/sdcard0",
                "usb://"
        };

        externalPath = System.getenv("EXTERNAL_STORAGE");
        secondaryPath = System.getenv("SECONDARY_STORAGE");
        // It may list several folders, separated by colons: the first one is used.
        if (secondaryPath != null) secondaryPath = secondaryPath.split(":")[0];

        // The primary fallback is applied before the loop, because the return below would
        // otherwise skip it.
        if (externalPath == null) externalPath = "" + Environment.getExternalStorageDirectory();
        if (secondaryPath == null) {
            for (String possiblePath : possiblePaths) {
                if (new File(possiblePath).exists() && (new File(possiblePath)).isDirectory()) {
                    secondaryPath = possiblePath;
                    // Returning stops at the first match, so earlier entries in the array take
                    // priority.
                    return;
                }
            }
        }
    }
}
