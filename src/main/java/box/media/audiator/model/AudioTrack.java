/*
 * Model of one audio file: a source path, plus an output path and name built from its volume
 * settings and gain. A track is made either from a file path, with artist, album and duration read
 * by MediaMetadataRetriever, or from the text values of a database row. The static loadAll and
 * loadPending methods refill the shared cachedList and cachedPending lists from two database
 * queries. The instance methods insert, update or delete the track through the same application
 * database object. Tracks sort by file name.
 */
package box.media.audiator.model;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import box.media.audiator.mp3.volume.boost.music._INDEX_ACTIVITY;
import box.media.audiator.mp3.volume.boost.music._INDEX_APPLICATION;
import box.media.audiator.tools.StringArrays;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class AudioTrack implements Comparable {
/**
 * Shared lists returned by the loaders; each load clears and refills its list, so a caller holding
 * the returned reference sees it change on the next load.
 */
public static ArrayList<AudioTrack> cachedList = new ArrayList<AudioTrack> ();
public static ArrayList<AudioTrack> cachedPending = new ArrayList<AudioTrack> ();
public String pathOld = "";
public String pathNew = "";
public String extOld = "";
public String extNew = "";
public String fileName = "";
public String newFileName = "";
public String artist = "";
public String album = "";
/**
 * Milliseconds, as read from METADATA_KEY_DURATION; durationText divides by 1000.
 */
public double duration = 0;
public int state = 0;
public Double boost = 4.0;
public Double gain = 0.0;
public int order = 1;
public long albumId = 0;
public String composer = "";
public int dbId;
public VolumeSettings settings = new VolumeSettings();

public AudioTrack() {
}

/**
 * Builds a track from a file path, with i as its order. The extension is the text after the last
 * dot, and an empty or unsupported extension makes the output mp3. A path with no dot gives
 * lastIndexOf −1, so extOld becomes the whole path, which fails the supported check and also
 * yields mp3.
 */
public AudioTrack(String localPath, int i) {

	this.pathOld = localPath;
	this.fileName = localPath.substring(localPath.lastIndexOf(File.separator) + 1);
	this.duration = 0;
	this.boost = 4.0;
	this.state = 1;
	this.order = i;
	this.artist = "Boostor";
	this.album = "Boostor";
	this.extOld = localPath.substring(localPath.lastIndexOf(".") + 1);
	this.extNew = (this.extOld.length() > 0) ? this.extOld : "mp3";
	if (this.extOld.length() > 0)
		if (!_INDEX_APPLICATION.supportedExtensions.contains(this.extOld.toLowerCase()))
			this.extNew = "mp3";
	// The output name is built before metadata is read, from the default settings and gain 0.0.
	this.buildNewName();

	try {
		File file = new File(localPath);
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();

		Uri uri = Uri.fromFile(file);

		mmr.setDataSource(_INDEX_ACTIVITY.instance, uri);

		this.artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		this.album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		// extractMetadata returns null for a missing key, and Double.valueOf then throws, so
		// duration stays 0 while artist and album keep whatever was already assigned.
		this.duration = Double.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		mmr.release();
	} catch (Exception e) {
		Log.e("musica", "corrupted file: " + this.pathOld);
	}

}
	
/**
 * Rebuilds a track from a database row. Every numeric argument must be parseable text, or the
 * matching valueOf throws NumberFormatException. Both extensions are taken from the two paths.
 */
public AudioTrack(String dbId, String pathOldCon, String newPathCon, String artistCon, String composerCon, String albumCon, long albumIdCon, String durationCon, String boostCon, String gainCon, String stateCon, String volIndexCon, String optCon, String ext, String ordre) {

	this.dbId = Integer.valueOf(dbId);

	this.pathOld = pathOldCon;
	this.pathNew = newPathCon;
	this.extOld = pathOldCon.substring(pathOldCon.lastIndexOf(".") + 1);
	this.extNew = newPathCon.substring(newPathCon.lastIndexOf(".") + 1);

	this.artist = artistCon;
	this.composer = composerCon;
	this.album = albumCon;
	this.albumId = albumIdCon;

	this.duration = Double.valueOf(durationCon);
	this.boost = Double.valueOf(boostCon);
	this.gain = Double.valueOf(gainCon);

	this.state = Integer.valueOf(stateCon);
	this.order = Integer.valueOf(ordre);

	this.fileName = pathOldCon.substring(pathOldCon.lastIndexOf(File.separator) + 1);
	this.newFileName = newPathCon.substring(newPathCon.lastIndexOf(File.separator) + 1);
	this.settings.volumeIndex = Integer.valueOf(volIndexCon);
	this.settings.optionIndex = Integer.valueOf(optCon);

}

/**
 * Formats the duration with two-digit minutes and seconds, adding hours only when nonzero;
 * anything under a second shows as 00:01. For example, 3,725,000 ms gives 3725 s, 62 min and 1 h,
 * which prints as 1:02:05.
 */
public String durationText() {
	int seconds = (int) ((this.duration) / 1000);
	if (seconds < 1)
		seconds = 1;
	int minutes = seconds / 60;
	int hours = minutes / 60;

	return ((hours > 0) ? (hours + ":") : "")
	+ String.format(Locale.FRANCE, "%02d", minutes % 60) + ":" + String.format(Locale.FRANCE, "%02d", seconds % 60);

}

public void deleteFromDb() {
	_INDEX_APPLICATION.database.deleteTrack(this);

}

/**
 * The output name is the base name without its extension, then "_", the randomString result, "_X",
 * boostSimValues at the volume index, "_", the gain, "." and extNew. pathNew puts rootDirPath in
 * front of that name.
 */
public void buildNewName() {

	try {
		this.newFileName = this.fileName.substring(0, this.fileName.lastIndexOf(".")) + "_" + _INDEX_APPLICATION.randomString(this.fileName, 3) + "_X" + StringArrays.boostSimValues[this.settings.volumeIndex] + "_" + this.gain + "." + this.extNew;
		this.pathNew = _INDEX_APPLICATION.rootDirPath + this.newFileName;
		Log.e(">> NEW NAME", this.newFileName);
	} catch (Exception e) {
		// Reached, for instance, when fileName has no dot, since substring with −1 throws; the
		// whole file name is then kept in front of the suffix.
		this.newFileName = this.fileName + "_" + _INDEX_APPLICATION.randomString(this.fileName, 3) + "_X" + StringArrays.boostSimValues[this.settings.volumeIndex] + "_" + this.gain + "." + this.extNew;
		this.pathNew = _INDEX_APPLICATION.rootDirPath + this.newFileName;
	}

}

/**
 * Both loaders lock the class, so they never refill their lists at the same time.
 */
public static synchronized ArrayList<AudioTrack> loadAll() {
	AudioTrack.cachedList.clear();
	Cursor c = _INDEX_APPLICATION.database.queryDone();

	if (c != null && c.getCount() > 0) {

		c.moveToFirst();

		String dbId;
		String confOpt;
		String duration;

		String pathOldCon;
		String newPathCon;
		String artistCon;
		String composerCon;
		String albumCon;

		long albumIdCon;

		String state;
		String boost;
		String opt;
		String volIndex;

		String ordre;
		String ext;

		do {
			// Numeric columns are turned back into text because the row constructor parses every
			// value from strings. Boost is read with getInt, so it comes back as a whole number.
			dbId = c.getInt(c.getColumnIndex("_id")) + "";
			boost = c.getInt(c.getColumnIndex("boost")) + "";
			opt = c.getInt(c.getColumnIndex("opt")) + "";
			// Duration is parsed and printed again, so a stored 215000 reaches the constructor as
			// "215000.0".
			duration = Double.valueOf(c.getString(c.getColumnIndex("duration"))) + "";
			pathOldCon = c.getString(c.getColumnIndex("pathOld"));
			newPathCon = c.getString(c.getColumnIndex("pathNew"));
			albumCon = c.getString(c.getColumnIndex("album"));
			albumIdCon = c.getLong(c.getColumnIndex("albumId"));
			state = c.getString(c.getColumnIndex("state"));
			volIndex = c.getString(c.getColumnIndex("conf_vol"));
			ext = c.getString(c.getColumnIndex("conf_ext"));
			ordre = c.getString(c.getColumnIndex("ordre"));
			artistCon = c.getString(c.getColumnIndex("artist"));
			composerCon = c.getString(c.getColumnIndex("composer"));
			confOpt = c.getString(c.getColumnIndex("conf_opt"));

			AudioTrack track = new AudioTrack(dbId, pathOldCon,
					newPathCon, artistCon, composerCon, albumCon, albumIdCon,
					duration,
					boost,
					opt, state, volIndex, confOpt, ext, ordre);
			AudioTrack.cachedList.add(track);

		} while (c.moveToNext());

	}
	// The cursor is closed whether or not it had rows, and a null cursor yields an empty list.
	if (c != null)
		c.close();

	return AudioTrack.cachedList;
}

/**
 * Same row mapping as loadAll, but from the second query and into cachedPending.
 */
public static synchronized ArrayList<AudioTrack> loadPending() {
	AudioTrack.cachedPending.clear();
	Cursor c = _INDEX_APPLICATION.database.queryUndone();

	if (c != null && c.getCount() > 0) {

		c.moveToFirst();

		String dbId;
		String confOpt;
		String duration;

		String pathOldCon;
		String newPathCon;
		String artistCon;
		String composerCon;
		String albumCon;

		long albumIdCon;

		String state;
		String boost;
		String opt;
		String volIndex;

		String ordre;
		String ext;
		do {
			dbId = c.getInt(c.getColumnIndex("_id")) + "";
			boost = c.getInt(c.getColumnIndex("boost")) + "";
			opt = c.getInt(c.getColumnIndex("opt")) + "";
			duration = Double.valueOf(c.getString(c.getColumnIndex("duration"))) + "";
			pathOldCon = c.getString(c.getColumnIndex("pathOld"));
			newPathCon = c.getString(c.getColumnIndex("pathNew"));
			albumCon = c.getString(c.getColumnIndex("album"));
			albumIdCon = c.getLong(c.getColumnIndex("albumId"));
			state = c.getString(c.getColumnIndex("state"));
			volIndex = c.getString(c.getColumnIndex("conf_vol"));
			ordre = c.getString(c.getColumnIndex("ordre"));
			confOpt = c.getString(c.getColumnIndex("conf_opt"));
			ext = c.getString(c.getColumnIndex("conf_ext"));
			artistCon = c.getString(c.getColumnIndex("artist"));
			composerCon = c.getString(c.getColumnIndex("composer"));

			AudioTrack track = new AudioTrack(dbId, pathOldCon,
					newPathCon, artistCon, composerCon, albumCon, albumIdCon,
					duration,
					boost,
					opt, state, volIndex, confOpt, ext, ordre);
			AudioTrack.cachedPending.add(track);

		} while (c.moveToNext());

	}
	if (c != null)
		c.close();

	return AudioTrack.cachedPending;
}

@Override
public String toString() {

	return "PathOld:" + this.pathOld + "PathNew:" + this.pathNew + "extOld:" + this.extOld + "extNew:" + this.extNew +

	"\nArtist:" + this.artist + "\nDURATION:" + this.duration + "\nBOOST:" + this.boost;

}

/**
 * Re-reads metadata from the output file at pathNew. The track is written to the database even
 * when reading fails, keeping its in-memory values.
 */
public void refreshMetadata() {
	try {
		File file = new File(this.pathNew);
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		Uri uri = Uri.fromFile(file);
		mmr.setDataSource(_INDEX_ACTIVITY.instance, uri);
		this.artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		this.album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		this.duration = Double.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		mmr.release();

	} catch (Exception e) {
		Log.e("musica", "corrupted file: " + this.pathOld);

	}

	long li = _INDEX_APPLICATION.database.updateTrack(this);
	Log.e("SIZE COMMITED LINE", ">" + li);

}

public void updateInDb() {
	long li = _INDEX_APPLICATION.database.updateTrack(this);
	Log.e("SIZE COMMITED LINE", ">" + li);
}

public void insertIntoDb() {

	// The long row id from the insert is narrowed to int and becomes this track's dbId.
	dbId = (int) _INDEX_APPLICATION.database.insertTrack(this);
	Log.e("INSERTED ID", ">" + dbId);

}

@Override
public int compareTo(Object arg0) {
	return this.compareWith((AudioTrack) arg0);
}

/**
 * Orders by file name in case-sensitive String order, and a null argument counts as equal.
 * compareTo's cast throws ClassCastException for anything that is not an AudioTrack.
 */
public int compareWith(AudioTrack ao) {

	if (ao == null)
		return 0;
	return this.fileName.compareTo(ao.fileName);

}

}
