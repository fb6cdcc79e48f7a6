/*
 * Keeps process-wide static state: preferences, string arrays, context, inflater, database, output
 * folders, action bar height and a preview file name. onCreate fills these in order: the
 * preferences must exist before the language, database and output paths that come from them. It
 * also sets the launch flag, makes the output folder, empties the temp folder and records the
 * action bar height. The static block loads the native "audiator" library when this class is
 * initialized.
 */
package box.media.audiator.mp3.volume.boost.music;

import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;

import box.media.audiator.tools.AppPreferences;
import box.media.audiator.tools.AudioDatabaseHelper;
import box.media.audiator.tools.FontUtil;
import box.media.audiator.tools.StringArrays;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class _INDEX_APPLICATION extends Application
{
    // ---------- RAM
    // ---------------------------------------------------------
    public static StringArrays 		stringArrays   		;
    public static AppPreferences  	storage        		;
    public static Boolean    	 	firstLaunch    = false	;
    
    public static Context		  	appContext     		;
    public static LayoutInflater 	layoutInflater 		;
    
    /**
     * Stays -1 until onCreate, and after it too if the theme does not define the attribute.
     */
    public static int		 		actionBarSize = -1	;
    
    // ---------- Files
    public static String	 		appFolderName 		= "AUDIATOR"; 		// Main dir (/storage/path/folderName)
    public static String	 		appSubfolderName 	= "BOOSTOR"	; 		// Sub dir (/storage/path/folderName/subFolderName)
    public static String	 		tmpFolderName 		= "tmp"		;		// Output temporality dir 
    
    /**
     * Built from external storage when the class loads; onCreate replaces it with the stored
     * output path.
     */
    public static String	 		rootDirPath         = 				// System standard output path
    Environment.getExternalStorageDirectory() + File.separator + appFolderName + File.separator + appSubfolderName + File.separator;
    public static String	 		tmpDirPath          = 				// Output temp path
                                    	rootDirPath + tmpFolderName + File.separator				;
    
    public static AudioDatabaseHelper database     	;
    public static _INDEX_APPLICATION  instance   		;
    /**
     * Used until setPreviewName builds a random name.
     */
    public static String	        previewFileName = "PREV.MP3"	;
    
    /**
     * Builds "PREV_" + length random characters from genCharset + "." + extension. For example,
     * charset "AB", length 3 and "mp3" can give "PREV_BAB.mp3". An empty genCharset makes
     * Random.nextInt(0) throw. A length of 0 gives "PREV_.mp3".
     */
    public static void setPreviewName (String genCharset,int length,String extension)
    {
    	Random rng 	  				= new Random()							;
    	char[] chars    			= new char[length]						;
    	 
    	for (int i = 0; i < length; i++)
    	{
    	     chars[i]    			= genCharset.charAt(rng.nextInt(genCharset.length()))	;
    	}
    	previewFileName 			= "PREV_"+String.valueOf(chars)+"."+extension		;
    }
    
    /**
     * Same rules as setPreviewName: an empty genCharset throws, and a length of 0 returns "".
     */
    public static String randomString(String genCharset,int length)
    {
    	Random rng 	  				= new Random()										;
    	char[] chars    			= new char[length]									;
    	 
    	for (int i = 0; i < length; i++)
    	{
    	     chars[i]    			= genCharset.charAt(rng.nextInt(genCharset.length()))	;
    	}
    	return String.valueOf(chars);
    }
    
    // Supported input extensions
    // ****************************
    public static ArrayList<String> supportedExtensions =new ArrayList<String>(Arrays.asList("mp3","mp2","ogg","aif","aiff","wav","ra","flac","amr","wma"));
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
        instance = this ;
        
        FontUtil.setCustomFont(getApplicationContext(),"SANS_SERIF","fonts/Roboto-Regular.ttf")   ;
        appContext    			= getApplicationContext()													 	;
        layoutInflater 			= (LayoutInflater)  appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Built first among the stored objects, because the language, the database setup and both
        // output paths below depend on it.
        storage             	= new AppPreferences(instance)											 	    ;
        stringArrays			= new StringArrays  (instance)											 		;
        storage.applyLanguage(instance);
        
        // Initialize database
        database = new AudioDatabaseHelper (_INDEX_APPLICATION.instance);
		// Opened once here for the whole process.
		database.openDatabases			();
        
        rootDirPath	            = storage.getOutput() 	;
        tmpDirPath              = storage.getOutputTmp();
        
        // Set true on every process start; _INDEX_ACTIVITY sets it false after opening help.
        storage.setLaunch		(true);
        
         // Create application dirs if needed
        File appOut	= new File(rootDirPath);
	    if (!appOut.exists()) appOut.mkdirs()			  ;
	    try
	    {
	    	File tmpDir	= new File(tmpDirPath);
	    	// Empties the temp folder on every start, then recreates it; any exception is logged
	    	// so startup still continues.
	    	deleteRecursively(tmpDir);
	    	tmpDir.mkdirs();
	    } catch (Exception e)
	    {
	    	Log.e("_INDEX_APP","main tmp file exited with problems");
	    }
	    int[] attr = null;
	    // Uses the framework attribute from HONEYCOMB on and the app's own attribute on older
	    // versions.
	    if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB)
	    {
	    	attr = new int[] { android.R.attr.actionBarSize };
	    }
	    else
	    {
	    	attr = new int[] { R.attr.actionBarSize };
	    }
	    TypedArray ta = obtainStyledAttributes(attr);
	    actionBarSize = ta.getDimensionPixelSize(0, -1);
	    // The TypedArray is recycled right after the one value is read.
	    ta.recycle();
	    
    }
    
    /**
     * Deletes children before their folder, since File.delete fails on a folder that is not empty.
     * A missing path does nothing. An exception is caught and logged at the level where it
     * happens; if listFiles returns null, that folder is left in place.
     */
    public static void deleteRecursively(File fileOrDir)
    {
	    try 
	    {
	    	if (fileOrDir.exists())
        	{
		    	if (fileOrDir.isDirectory())
		    	{
		    		for (File child : fileOrDir.listFiles())
		    		{ deleteRecursively(child);	}
		    	}
			    fileOrDir.delete();
        	}
		} catch (Exception e)
		{
			Log.e("_INDEX_APP","DeleteRecursive exited with problems");
		}
    }
    
    static
    {
        // Runs when the class is first used, so the library is in memory before any _INDEX_JNI
        // native method is called.
        System.loadLibrary("audiator");
    }
}
