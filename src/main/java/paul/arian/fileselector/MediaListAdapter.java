/*
 * Backs the media tab list with MediaTabFragment.mediaItems: getCount and getView read that static
 * list, while items keeps a full copy taken at construction. filter rebuilds mediaItems from items
 * by a case-insensitive substring match on fileName, or restores every track for empty text, then
 * notifies the list. Each row shows the file name and the album art that Glide loads from
 * MediaLibrary's album-art Uri for the track's albumId.
 */
package paul.arian.fileselector;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import box.media.audiator.model.AudioTrack;
import box.media.audiator.mp3.volume.boost.music.R;
import box.media.audiator.tools.MediaLibrary;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class MediaListAdapter extends BaseAdapter {

    private final Activity activity;

    ViewHolder holder;

    public ArrayList<AudioTrack> items = new ArrayList<>();

    public MediaListAdapter(Activity activity, ArrayList<AudioTrack> items) {

        this.activity=activity;

        // Copied into a separate list because filter clears mediaItems and refills it from items.
        this.items.addAll(items);

    }

    static class ViewHolder {
        ImageView thumbnail;
        TextView title;

    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {

            LayoutInflater inflater = activity.getLayoutInflater();

            view = inflater.inflate(R.layout.file_list_item_media, null, true);

            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.txt);
            holder.thumbnail = (ImageView) view.findViewById(R.id.img);

            view.setTag(holder);
        } else
            holder = (ViewHolder) view.getTag();

        // The row text comes from the static mediaItems at this position, not from items, so it
        // shows the filtered set.
        holder.title.setText(MediaTabFragment.mediaItems.get(position).fileName);

        // The document drawable is both the placeholder while loading and the image on error, such
        // as for a track with no album art.
        try {
            Glide
                    .with(activity)
                    .load(MediaLibrary.getAlbumArtUri(activity, MediaTabFragment.mediaItems.get(position).albumId))
                    .placeholder(R.drawable.document).error(R.drawable.document)
                    .override(50, 50)
                    .centerCrop()
                    .into(holder.thumbnail);
        } catch (Exception e) {e.printStackTrace();
        }


        return view;
    }

    @Override
    public int getCount() {return  MediaTabFragment.mediaItems.size();}

    @Override
    public Object getItem(int position) {return null;}

    @Override
    public long getItemId(int position) {return 0;}

    /**
     * Text is compared case-insensitively; "ro" keeps "Rock.mp3" and "intro.mp3", and an empty
     * string restores the whole list.
     */
    public void filter(String charText) {

        if(charText.length() > 0) {
            MediaTabFragment.mediaItems.clear();

            for(AudioTrack track : items) {
                if(track.fileName.toLowerCase().contains(charText.toLowerCase())) {
                    MediaTabFragment.mediaItems.add(track);
                }

            }

        } else {
            MediaTabFragment.mediaItems.clear();
            MediaTabFragment.mediaItems.addAll(items);

        }
        notifyDataSetChanged();
    }
}
