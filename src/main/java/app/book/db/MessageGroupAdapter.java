/*
 * Adapts a list of MessageGroup objects to a ListView, showing only each group's name in its row.
 */
package app.book.db;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selvolia.accompanyingassistant.R;

import java.util.List;

public class MessageGroupAdapter extends ArrayAdapter<MessageGroup> {

    public int resouceID;

    public MessageGroupAdapter(Context context, int textViewResourceId, List<MessageGroup> objects) {
        super(context,textViewResourceId,objects);
        resouceID = textViewResourceId;
    }

    /**
     * Inflates a new row from resouceID on every call and fills its chat_text view with the group
     * name, so the layout passed in must contain chat_text.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageGroup group = getItem(position);//获取当前项的消息组实例
        //解析文件加载视图
        View view = LayoutInflater.from(getContext()).inflate(resouceID,parent,false);

        TextView nameText = view.findViewById(R.id.chat_text);
        nameText.setText(group.name);

        return view;
    }

}
