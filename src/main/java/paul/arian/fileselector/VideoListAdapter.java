/*
 * Backs the video tab list with VideoTabFragment.mediaItems the same way: getCount and getView
 * read that static list, and filter rebuilds it from the full copy in items by case-insensitive
 * substring on fileName, or restores all of them for empty text. Thumbnails are frames that Glide
 * decodes from the video file at each track's pathOld, drawn at 50x50 and center-cropped.
 */
package paul.arian.fileselector;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import box.media.audiator.model.AudioTrack;
import box.media.audiator.mp3.volume.boost.music.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder;
import com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder;

import java.io.File;
import java.util.ArrayList;

public class VideoListAdapter extends BaseAdapter {

    private final Activity activity;
    Bitmap placeholder;

    ViewHolder holder;

    public ArrayList<AudioTrack> items = new ArrayList<>();

    public VideoListAdapter(Activity activity, ArrayList<AudioTrack> items) {

        this.activity=activity;
        // Copied so that filter can refill VideoTabFragment.mediaItems after clearing it.
        this.items.addAll(items);

        placeholder = BitmapFactory.decodeResource(activity.getResources(), R.drawable.video);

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

        // If position is past the end of mediaItems, get throws; the exception is printed and the
        // row is returned without being updated.
        try {
            holder.title.setText(VideoTabFragment.mediaItems.get(position).fileName);

            try {
                // A new decoder is built on every getView call, sharing Glide's bitmap pool and
                // asking for ARGB_8888 output.
                BitmapPool bitmapPool = Glide.get(activity).getBitmapPool();
                FileDescriptorBitmapDecoder videoDecoder = new FileDescriptorBitmapDecoder(new VideoBitmapDecoder(1), bitmapPool, DecodeFormat.PREFER_ARGB_8888);

                File toLoad = new File(VideoTabFragment.mediaItems.get(position).pathOld);

                // asBitmap comes before videoDecoder because that option belongs to the bitmap
                // request builder; the video drawable shows until the frame is ready.
                Glide
                        .with(activity)
                        .load(Uri.fromFile(toLoad))
                        .asBitmap()
                        .override(50, 50)
                        .centerCrop()
                        .videoDecoder(videoDecoder)
                        .placeholder(R.drawable.video)
                        .into(holder.thumbnail);

            } catch (Exception e) {e.printStackTrace();
            }

        } catch (Exception e) {e.printStackTrace();}

        return view;
    }

    @Override
    public int getCount() {return  VideoTabFragment.mediaItems.size();}

    @Override
    public Object getItem(int position) {return null;}

    @Override
    public long getItemId(int position) {return 0;}

    /**
     * The match lowercases both sides; "cam" keeps "Camera01.mp4", and an empty string restores
     * every item.
     */
    public void filter(String charText) {

        if(charText.length() > 0) {
            VideoTabFragment.mediaItems.clear();

            for(AudioTrack track : items) {
                if(track.fileName.toLowerCase().contains(charText.toLowerCase())) {
                    VideoTabFragment.mediaItems.add(track);
                }

            }

        } else {
            VideoTabFragment.mediaItems.clear();
            VideoTabFragment.mediaItems.addAll(items);

        }
        notifyDataSetChanged();
    }
}
