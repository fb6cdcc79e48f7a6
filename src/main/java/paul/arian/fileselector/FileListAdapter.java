/*
 * Adapts an array of file names from one folder into list rows, each showing the name and a 50x50
 * center-cropped thumbnail that Glide loads from the file at folderPath + "/" + name. Rows are
 * recycled through a ViewHolder kept as the view's tag, so findViewById runs only when a row is
 * first inflated.
 */
package paul.arian.fileselector;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import box.media.audiator.mp3.volume.boost.music.R;

import com.bumptech.glide.Glide;

import java.io.File;

public class FileListAdapter extends ArrayAdapter<String> {

    private final Activity activity;
    private final String[] paths;
    String folderPath;

    ViewHolder holder;

    public FileListAdapter(Activity activity, String[] paths, String folderPath) {

        super(activity, R.layout.file_list_single, paths);

        this.activity=activity;

        this.paths = paths;
        this.folderPath = folderPath;

    }

    static class ViewHolder {
        ImageView thumbnail;
        TextView name;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {

            LayoutInflater inflater = activity.getLayoutInflater();

            // With a null root the attach flag has no effect; the ListView attaches the returned
            // row itself.
            view = inflater.inflate(R.layout.file_list_single, null, true);

            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.txt);
            holder.thumbnail = (ImageView) view.findViewById(R.id.img);

            view.setTag(holder);
        } else
            holder = (ViewHolder) view.getTag();

        holder.name.setText(paths[position]);

        // The document drawable shows while the thumbnail loads. Any exception thrown while
        // building the request is printed, and the row is still returned with its name set.
        try {
            Glide
                    .with(activity)
                    .load(Uri.fromFile(new File(folderPath + "/" + paths[position])))
                    .override(50, 50)
                    .centerCrop()
                    .placeholder(R.drawable.document)
                    .into(holder.thumbnail);
        } catch (Exception e) {e.printStackTrace();
        }


        return view;
    }

}
