/*
 * Hosts the settings screen: preferences inflated from XML, plus a header row that shows the
 * output folder and has a button to change it. The button first makes sure the app can write to
 * external storage, asking through this fragment when it can't, and then launches a folder picker
 * with request code 3. onActivityResult stores the chosen folder only if it is writable. The
 * ringtone preference launches the system notification sound picker with request code 9, writes
 * the result back to storage and refreshes the preference summary. The other preference rows open
 * store pages, a mail dialog or a social page.
 */
package box.media.audiator.mp3.volume.boost.music;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import com.github.machinarius.preferencefragment.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import box.media.audiator.diag.MailDialog;
import box.media.audiator.tools.UiUtils;

import java.io.File;

import paul.arian.fileselector.FolderSelectionActivity;

public class SettingsFragment extends PreferenceFragment
{
    /**
     * Static reference set in onCreate and used by the listeners and the snackbar action. It
     * points at whichever SetPreferenceActivity most recently created this fragment.
     */
    public static SetPreferenceActivity settingsActivity;
    Button changeButton;
    TextView outputText;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The cast requires the host to be a SetPreferenceActivity; any other host throws
        // ClassCastException here.
        settingsActivity = (SetPreferenceActivity) getActivity();
        addPreferencesFromResource(R.xml.settings);
        _INDEX_APPLICATION.firstLaunch = true;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base view is cast to LinearLayout, and its android.R.id.list ListView receives the
        // custom header, so the folder row scrolls with the preference list.
        final LinearLayout root = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
        final ListView lv = (ListView) root.findViewById(android.R.id.list);

        View v = inflater.inflate(R.layout.pref_perso, null);
        outputText =  (TextView) v.findViewById(R.id.textfileOut);
        // Shows the stored output path when the view is built; setOutputFolder keeps it current
        // afterwards.
        outputText.setText(_INDEX_APPLICATION.storage.getOutput());
        changeButton = (Button) v.findViewById(R.id.btnChanger);
        lv.addHeaderView(v);

        // btnChanger
        changeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Without write permission, the request goes through the fragment's own
                // requestPermissions so the answer reaches onRequestPermissionsResult below with
                // code 11, which then opens the picker itself. With permission, the picker opens
                // directly.
                if (ActivityCompat.checkSelfPermission(settingsActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},11);
                    Log.e("PERM", "onClick 1");
                }
                else
                {
                    Intent newActivity = new Intent(_INDEX_ACTIVITY.instance, FolderSelectionActivity.class);
                    newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Request code 3 routes the picked folder to the first case of
                    // onActivityResult.
                    startActivityForResult(newActivity, 3);
                }
            }
        });

        Preference myPrefRate = getPreferenceManager().findPreference("pref_rate");
        if (myPrefRate != null)
        {
            myPrefRate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // Opens the store page for this app's own package name.
                    UiUtils.openMarketPage(settingsActivity, _INDEX_APPLICATION.appContext.getPackageName());
                    return true;
                }
            });
        }


        Preference myPrefFb = getPreferenceManager().findPreference("pref_fb");
        if (myPrefFb != null)
        {
            myPrefFb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    openFacebook();
                    return true;
                }
            });
        }

        Preference myPrefCom = getPreferenceManager().findPreference("pref_com");
        if (myPrefCom != null)
        {
            myPrefCom.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    MailDialog md = MailDialog.newInstance();
                    md.show(settingsActivity.getSupportFragmentManager(), "Dialog Fragment");
                    return true;
                }
            });
        }

        Preference myPrefTop = getPreferenceManager().findPreference("pref_top");
        if (myPrefTop != null)
        {
            myPrefTop.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // Opens the store page for a fixed package id that differs from this app's.
                    UiUtils.openMarketPage(settingsActivity, "box.media.audiator.mp3cutter.audio.editor.ringtone.maker");
                    return true;
                }
            });
        }

        Preference myPrefTopUtil = getPreferenceManager().findPreference("pref_top_util");
        if (myPrefTopUtil != null)
        {
            myPrefTopUtil.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    UiUtils.openMarketPage(settingsActivity, "box.media.audiator.audio.mp3.video.convert");
                    return true;
                }
            });
        }


        Preference myPrefPro = getPreferenceManager().findPreference("pref_pro");
        if (myPrefPro != null)
        {
            myPrefPro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // Appends ".pro" to this app's package name, so a package x.y is sent to the
                    // store page of x.y.pro.
                    UiUtils.openMarketPage(settingsActivity, _INDEX_APPLICATION.appContext.getPackageName()+".pro");
                    return true;
                }
            });
        }

        Preference myPrefRingtone = getPreferenceManager().findPreference("ringtone");
        if (myPrefRingtone != null)
        {
            myPrefRingtone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {

                    // Builds the system notification sound picker with both the default and the
                    // silent entries shown.
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,  RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
                    // Preselection mirrors how onActivityResult stores the result. An empty string
                    // stands for silent and is passed as a null existing URI, any other value is
                    // parsed as a URI, and a null value falls back to the system default
                    // notification sound.
                    String rn = _INDEX_APPLICATION.storage.getRingtone();
                    if (rn != null) {
                        if (rn.isEmpty()) {
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                        } else {
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(rn));
                        }
                    } else {
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
                    }
                    // Request code 9 sends the picked sound to the second case of
                    // onActivityResult.
                    startActivityForResult(intent, 9);


                    return true;
                }
            });
        }

        // Fills the ringtone summary with the stored sound's title. Any exception while resolving
        // it is caught and printed, and the summary then stays as the XML declares it.
        try
        {
            Uri uri = Uri.parse(_INDEX_APPLICATION.storage.getRingtone());
            Ringtone rtone = RingtoneManager.getRingtone(settingsActivity, uri);
            String soundTitle = rtone.getTitle(settingsActivity);
            Preference ringtone = findPreference("ringtone");
            ringtone.setSummary(soundTitle);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return root;
    }

    /**
     * Dispatches on the request codes started above: 3 for the folder picker and 9 for the sound
     * picker. Results other than RESULT_OK are ignored, so a cancelled picker changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 3:
                if (resultCode == Activity.RESULT_OK)
                {
                    // The picker returns the folder under the "upload" extra, and toString turns
                    // that serializable value into a path string.
                    String folder = data.getSerializableExtra("upload").toString();
                    Log.e("Des Folder>", "Dest:" + folder);
                    File folderFile = new File(folder);
                    // Only a folder the app can write to is stored, with a separator appended, so
                    // /sdcard/Music becomes /sdcard/Music/. Otherwise a snackbar reports the
                    // refusal and the previous path stays.
                    if (folderFile.canWrite())
                    {
                        setOutputFolder(folder + File.separator);
                    }
                    else
                    {
                        Snackbar.make(getView(), R.string.permission_denied_folder, Snackbar.LENGTH_LONG).show();
                    }

                }
                break;
            case 9:
                if (resultCode == Activity.RESULT_OK)
                {
                    Uri uriRet = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    // A null picked URI means the silent entry was chosen, and it is stored as an
                    // empty string. The preselection in the ringtone listener turns that empty
                    // string back into a null existing URI.
                    if (uriRet != null)
                    {
                        _INDEX_APPLICATION.storage.setRingtone(uriRet.toString());
                    }
                    else
                    {
                        _INDEX_APPLICATION.storage.setRingtone("");
                    }
                    // Reads back the value just stored so the summary shows the new sound's title;
                    // a failure is printed and leaves the summary unchanged.
                    try
                    {

                        Uri uri = Uri.parse(_INDEX_APPLICATION.storage.getRingtone());
                        Ringtone rtone = RingtoneManager.getRingtone(settingsActivity, uri);
                        String soundTitle = rtone.getTitle(settingsActivity);
                        Preference ringtone = findPreference("ringtone");
                        ringtone.setSummary(soundTitle);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves the path through storage and then displays the value read back, so the header shows
     * what storage actually returns.
     */
    public void setOutputFolder(String output)
    {
        _INDEX_APPLICATION.storage.setOutput(output);
        outputText.setText(_INDEX_APPLICATION.storage.getOutput());
    }

    /**
     * If getPackageInfo finds the named app package, the page opens through that app's own URI
     * scheme. When the package is missing, getPackageInfo throws and the catch switches to the web
     * address; either intent is then started.
     */
    public void openFacebook()
    {
        Intent facebookIntent;
        try
        {
            _INDEX_APPLICATION.appContext.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/examplepage"));
        }
        catch (Exception e)
        {
            facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage"));
        }
        startActivity(facebookIntent);
    }


    /**
     * Handles the answer to request code 11 from the change button. A grant opens the folder
     * picker exactly as the button does when the permission already exists.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        Log.e("PERM", "onRequestPermissionsResult 1");
        switch (requestCode)
        {
            case 11:
            {
                // An empty grant array, which the platform delivers when the request is
                // interrupted, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.e("PERM", "onRequestPermissionsResult 2");
                    Intent newActivity = new Intent(_INDEX_ACTIVITY.instance, FolderSelectionActivity.class);
                    newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(newActivity, 3);
                }
                else
                {
                    Log.e("PERM", "onRequestPermissionsResult 3");
                    //check if user has checked NEVER ASK AGAIN
                    if(getActivity() != null)
                    {
                        // A true rationale means the user denied without "never ask again", so the
                        // permission is asked for again through this fragment. False after a denial
                        // means it was permanently refused, so the snackbar points to the app
                        // settings page instead.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
                        }
                        else
                        {
                            // The snackbar action opens this app's details page in system
                            // settings, where the permission can be granted by hand. getActivity
                            // is checked again because the fragment may be detached by the time
                            // the action is tapped.
                            Snackbar snackbar = Snackbar.make(getView(), R.string.permission_msg_needed, Snackbar.LENGTH_LONG);
                            snackbar.setAction("settings", new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    if(getActivity() != null)
                                    {
                                        Intent intent = new Intent();
                                        //Action of intent to app settings page
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                        settingsActivity.startActivity(intent);

                                    }

                                }
                            });
                            snackbar.show();

                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

}
