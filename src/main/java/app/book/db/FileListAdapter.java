/*
 * List adapter that renders each FileItem by putting only its fileName into the row layout given
 * to the constructor.
 */
package app.book.db;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvolia.accompanyingassistant.R;

import java.util.List;

public class FileListAdapter extends ArrayAdapter<FileItem> {

    public int layoutResource;

    public FileListAdapter(@NonNull Context context, int resource, @NonNull List<FileItem> objects) {
        super(context, resource, objects);
        layoutResource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        FileItem fileItem = getItem(position);
        // A new row is inflated from layoutResource on each call. Passing parent with false
        // applies its layout params without attaching, leaving that to the list. The layout must
        // contain a TextView with id file_name.
        View temp = LayoutInflater.from(getContext()).inflate(layoutResource, parent, false);
        TextView name = (TextView)temp.findViewById(R.id.file_name);
        name.setText(fileItem.fileName);
        return temp;
    }
}
