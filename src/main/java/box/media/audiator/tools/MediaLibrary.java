/*
 * Reads the device's shared media index through the content resolver and turns each row into an
 * AudioTrack. loadSongs returns music rows of the mp3 MIME type, and loadVideoTracks returns every
 * video row. Both fill the same fields, putting the title in fileName and the file path in
 * pathOld. Both return a list even when the query fails. getAlbumArtUri turns an album id taken
 * from loadSongs into a content URI for that album's cover.
 */
package box.media.audiator.tools;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import box.media.audiator.model.AudioTrack;

import java.util.ArrayList;

public class MediaLibrary
{
	static String TAG="UtilFunctions";
	
	/**
	 * Result order is whatever the provider returns, because no sort order is passed; an empty
	 * list means nothing matched or the query failed.
	 */
	public static ArrayList<AudioTrack> loadSongs(Context context)
	{
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // The MIME type is resolved from the extension at run time and then bound to the "?" in
        // the selection through args, so only rows whose MIME_TYPE equals it are returned.
        String mimeType= MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp3");

		// IS_MUSIC != 0 keeps rows the index flags as music and drops, for example, ringtones or
		// notification sounds flagged otherwise.
		String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0"+" and "+MediaStore.Audio.Media.MIME_TYPE+"=? ";
		String[] args={mimeType};

		ArrayList<AudioTrack> list=new ArrayList<>();
		AudioTrack track=null;
		
		try{
		// A null projection asks for all columns, which is why getColumnIndex finds every column
		// read below.
		Cursor c = context.getContentResolver().query(uri, null, selection, args, null);
		// If query returns null or any read throws, the outer catch ends the scan and the method
		// returns the tracks gathered up to that point.
		while (c.moveToNext()) {
			track=new AudioTrack();
			String title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
			String artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			String album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
			long duration = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
			String path = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
			// albumId is the value getAlbumArtUri expects.
			long album_id= c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            String composer=c.getString(c.getColumnIndex(MediaStore.Audio.Media.COMPOSER));

            track.fileName=title;
			track.album=album;
			track.artist=artist;
			track.duration=duration;
			track.pathOld=path;
			track.albumId=album_id;
            track.composer=composer;

			list.add(track);
			}
		c.close();

			Log.d("SIZE","SIZE: "+list.size());
			
		}
		catch (Exception ex)
		{
			Log.d("SIZE","listOfSongs ERROR");
		}
		return list;
	}

    /**
     * Returns videos as AudioTracks, with no selection, so every row in the external video index
     * is read.
     */
    public static ArrayList<AudioTrack> loadVideoTracks(Context context)
    {
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String selection = null;
        String[] projection={MediaStore.Video.Media.DATA};

        ArrayList<AudioTrack> list=new ArrayList<>();
        AudioTrack track=null;

        try{
            Cursor c = context.getContentResolver().query(uri, null, selection, null, null);
            while (c.moveToNext()) {

                track = new AudioTrack();
                // A failure here drops only the current row; the loop moves on to the next one.
                try {
                    Log.e("A","A");
                    String title = c.getString(c.getColumnIndex(MediaStore.Video.Media.TITLE));
                    Log.e("A","B");
                    String artist = c.getString(c.getColumnIndex(MediaStore.Video.Media.ARTIST));
                    Log.e("A","C");
                    String album = c.getString(c.getColumnIndex(MediaStore.Video.Media.ALBUM));
                    Log.e("A","D");
                    long duration = c.getLong(c.getColumnIndex(MediaStore.Video.Media.DURATION));
                    Log.e("A","E");
                    String path = c.getString(c.getColumnIndex(MediaStore.Video.Media.DATA));
                    Log.e("A","F");
                    Log.e("A","G");

                    track.fileName = title;
                    track.album = album;
                    track.artist = artist;
                    track.duration = duration;
                    track.pathOld = path;
                    // Composer is set to an empty string and albumId keeps its default, since
                    // these fields are not read from the video rows.
                    track.composer = "";
                    list.add(track);
                }
                catch (Exception ex) {}
            }
            c.close();

            Log.d("SIZE","SIZE: "+list.size());

        }
        catch (Exception ex)
        {
            Log.d("SIZE","listOfSongs ERROR");
        }
        return list;
    }

    public static Uri getAlbumArtUri(Context context, Long albumId)
    {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

}
