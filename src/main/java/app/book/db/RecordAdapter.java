/*
 * Shows BookItem titles in a list, one TextView per row, prefixing recording items and painting
 * one selected row red. Callers set selectedPosition and defaultFolderId directly on the adapter.
 */
package app.book.db;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selvolia.accompanyingassistant.R;

import db.util.SqlUtils;

import java.util.List;

public class RecordAdapter extends ArrayAdapter<BookItem> {

  public int layoutResId;
  public int defaultFolderId = 0;
  /**
   * -1 matches no row, since positions start at 0, so nothing is highlighted.
   */
  public int selectedPosition = -1;

  public RecordAdapter(Context context, int resource, List<BookItem> objects) {
    super(context, resource, objects);
    layoutResId = resource;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    BookItem item = getItem(position);
    // attachToRoot false leaves attaching the row to the list view.
    convertView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
    TextView tv = (TextView)convertView.findViewById(R.id.chat_name);
    // Sound items get "(默认录音资料夹)" when item.id equals defaultFolderId (0 unless changed),
    // otherwise "(录音)"; other items show the bare title.
    tv.setText(item.isSound ? SqlUtils
        .startBuilder(item.id == defaultFolderId ? "(默认录音资料夹)" : "(录音)").append(item.title)
        .toString() : item.title);
    //选中项以红色背景标出
    if ( position == selectedPosition )
      tv.setBackgroundColor(0xffff0000);
    else
      tv.setBackgroundColor(0x00000000);
    return convertView;
  }
}
