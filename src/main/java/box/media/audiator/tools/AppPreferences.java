/*
 * Wraps the default SharedPreferences with typed getters and setters for the stored settings. One
 * editor is created in the constructor and reused by every setter, and each setter commits
 * synchronously before returning.
 */
package box.media.audiator.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import box.media.audiator.mp3.volume.boost.music._INDEX_APPLICATION;

import java.util.Locale;

public class AppPreferences {

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;


    public void setRingtone(String ring) {
        prefsEditor.putString("ringtone", ring);
        prefsEditor.commit();
    }

    public String getRingtone() {
        // The default is the system notification sound URI, so a value comes back even before any
        // sound is picked; an empty string is returned as stored.
        return prefs.getString("ringtone", "content://settings/system/notification_sound");
    }

    public void setLaunch(Boolean firstLaunch) {
        prefsEditor.putBoolean("launch", firstLaunch);
        prefsEditor.commit();
    }

    public Boolean getLaunch() {
        return prefs.getBoolean("launch", true);
    }

    public void setGotItBgProc(Boolean gotItBgProc) {
        prefsEditor.putBoolean("gotit_bgProc", gotItBgProc);
        prefsEditor.commit();
    }

    public Boolean getGotItBgProc() {
        return prefs.getBoolean("gotit_bgProc", false);
    }

    public int getPrevDuration() {
        // List values are stored as strings and parsed here. A non-numeric value throws
        // NumberFormatException. Defaults are 7, 2 channels, 128000, 44100 and
        // quality 2.
        return Integer.valueOf(prefs.getString("prev_dur", "7"));
    }

    public int getChannels() {
        return Integer.valueOf(prefs.getString("chn", "2"));
    }

    public int getBitrate() {
        return Integer.valueOf(prefs.getString("br", "128000"));
    }

    public int getSampleRate() {
        return Integer.valueOf(prefs.getString("sr", "44100"));
    }

    public int getEncoderQuality() {
        return Integer.valueOf(prefs.getString("quality", "2"));
    }

    public String getLanguage() {
        return prefs.getString("lng", Locale.getDefault().getLanguage());
    }

    /**
     * Writes the key and rootDirPath together. Because getOutput falls back to rootDirPath, both
     * sources report the new path afterwards.
     */
    public void setOutput(String path)
    {
        prefsEditor.putString("output", path);
        _INDEX_APPLICATION.rootDirPath = path;
        prefsEditor.commit();
    }

    public String getOutput() {
        return prefs.getString("output", _INDEX_APPLICATION.rootDirPath);
    }

    public String getOutputTmp() {
        return prefs.getString("output_tmp", _INDEX_APPLICATION.tmpDirPath);
    }

    /**
     * Builds a locale from the "lng" code, which defaults to the device language, and makes it the
     * process default. It then pushes the locale into the context's resources, so strings loaded
     * afterwards through that context use it.
     */
    public void applyLanguage(Context ctx) {
        String lang = prefs.getString("lng", Locale.getDefault().getLanguage());
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());
    }

    public AppPreferences(Context ctx)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefsEditor = prefs.edit();
    }
}
