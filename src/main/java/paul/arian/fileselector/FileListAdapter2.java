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

/**
 * Lists the entries of one folder. Each row shows the entry name, with an icon chosen by checking
 * that entry on disk under folderPath.
 */
public class FileListAdapter2 extends ArrayAdapter<String>
{

    private final Activity activity;
    private final String[] items;
    /**
     * One field shared by every row. getView overwrites it on each call, so it only refers to the
     * row being bound at that moment.
     */
    ViewHolder holder;
    String folderPath;

    public FileListAdapter2 (Activity activity, String[] items, String folderPath)
    {
        super(activity, R.layout.file_list_single_only, items);
        this.activity = activity;
        this.items = items;
        this.folderPath = folderPath;
    }

    @Override
    public View getView (int position, View view, ViewGroup parent)
    {
        // Rows are recycled. The holder kept in the view tag spares repeated findViewById calls on
        // reused rows.
        if (view == null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.file_list_single_only, null,true);
            // configure view holder
            holder = new ViewHolder();
            holder.label = (TextView) view.findViewById(R.id.txt);
            holder.icon = (ImageView) view.findViewById(R.id.img);
            view.setTag(holder);
        }
        else
        {
            // view already defined, retrieve view holder
            holder = (ViewHolder) view.getTag();
        }
        holder.label.setText(items[position]);
        // The name is joined to folderPath with "/". For example, "/sdcard/Music" and "a.mp3" give
        // "/sdcard/Music/a.mp3". A thumbnail still loading for the row's last entry is cleared
        // first, and an entry that is neither a folder nor a file shows the document icon.
        File f1 = new File(folderPath + "/" + items[position]);
        Glide.clear(holder.icon);
        //if file checked is a directory, show the directory icon
        //else load a 50x50 thumbnail with the document icon as placeholder
        if (f1.isDirectory())
        {
            holder.icon.setImageResource(R.drawable.folder);
        }
        else if (f1.isFile())
        {
            try
            {
                Glide.with(activity).load(Uri.fromFile
                    (new File(folderPath + "/" + items[position]))).placeholder(R.drawable.document_gray)
                   .override(50, 50).centerCrop().into(holder.icon);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            holder.icon.setImageResource(R.drawable.document_gray);
        }
        return view;
    }

    static class ViewHolder
    {
        TextView label;
        ImageView icon;
    }
}
