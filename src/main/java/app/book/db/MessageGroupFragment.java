/*
 * Lists the user's message groups, which persist in the "MessageGroup" preferences as a count num
 * plus the keys name<i>, password<i>, filename<i> and owerID<i> for each index. onCreate loads
 * them into groups, and onCreateView binds that same list to a MessageGroupAdapter and wires row
 * clicks to MessageView and a long-press menu for secret open, delete and rename. Deleting or
 * renaming a group whose ownerId equals the logged-in user id goes through sendRequest, and
 * mHandler applies the change only when the server answers; other groups change locally at once.
 * After each list change saveGroups rewrites every stored entry and the adapter is notified.
 */
package app.book.db;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;


import com.selvolia.accompanyingassistant.BaseApplication;
import com.selvolia.accompanyingassistant.MessageView;
import com.selvolia.accompanyingassistant.PhonePwdLoginActivity;
import com.selvolia.accompanyingassistant.R;

import app.prefs.PrefsUtil;

import db.util.SqlUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageGroupFragment extends Fragment {
    /**
     * Backing list shared with messageAdapter; it stays null until onCreate runs, which is why
     * addGroup checks it before touching it.
     */
    public List<MessageGroup> groups = null;//消息组列表
    public MessageGroupAdapter messageAdapter= null;//list适配器
    public View rootView;
    /**
     * Most recently created popup; the popup listeners, mHandler's rename branch and the display
     * call in onContextItemSelected all read it through this field rather than a captured copy.
     */
    public InputPopupWindow pop = null;

    /**
     * Set from the long-pressed row in onContextItemSelected and read later by the popup listeners
     * and deleteListener when the user confirms.
     */
    public int selectedIndex;//记录当前选中的
    /**
     * Snapshot of selectedIndex taken when a delete request is sent, so mHandler removes the row
     * the request was about.
     */
    public int pendingDeleteIndex;//下一个要删除的群
    /**
     * Snapshot of selectedIndex taken when a rename request is sent, used by mHandler when the
     * answer arrives.
     */
    public int pendingRenameIndex;//下一个要重命名的对象

    /**
     * Writes num first, then the four keys for each index, so stored indices run from 0 to num-1
     * in list order. Keys from a longer earlier list stay behind but are never read, because
     * onCreate only reads below num. Example: after deleting one of three groups, num becomes 2,
     * name0 and name1 are rewritten, and name2 is left unread.
     */
    public static void saveGroups(MessageGroupFragment fragment){
        long num = (fragment.groups).size();
        PrefsUtil.putLong(fragment.getContext(),"MessageGroup","num",num);
        for (int i=0;i<num;i++){
            MessageGroup tempGroup = (fragment.groups).get(i);
            PrefsUtil.putString(fragment.getContext(),"MessageGroup",SqlUtils.concatWithInt("name",i),tempGroup.name);
            PrefsUtil.putString(fragment.getContext(),"MessageGroup",SqlUtils.concatWithInt("password",i),tempGroup.getPassword());
            PrefsUtil.putString(fragment.getContext(),"MessageGroup",SqlUtils.concatWithInt("filename",i),tempGroup.fileName);
            PrefsUtil.putString(fragment.getContext(),"MessageGroup",SqlUtils.concatWithInt("owerID",i),tempGroup.ownerId);
        }
    }

    /**
     * Reads the showRunMes setting each time the fragment resumes, hiding run_mes only when the
     * value is exactly "no" and showing it for any other value.
     */
    @Override
    public void onResume(){
        super.onResume();
        String showRunMes = PrefsUtil.getString(getActivity().getApplicationContext(),"specalSet","showRunMes");
        if(showRunMes.equals("no")){
            (rootView.findViewById(R.id.run_mes)).setVisibility(View.GONE);
        }else{
            (rootView.findViewById(R.id.run_mes)).setVisibility(View.VISIBLE);
        }
        // Also recomputes the empty-list notice, whose text depends on the same setting.
        showEmptyMessage();
    }

    @Override
    public void onStart() {
        Log.d("TAG", "onStart");
        super.onStart();
    }


    /**
     * Appends a group at the end of the stored list and, once the fragment is set up, to the
     * on-screen list too. It can run before onCreate: then only storage changes, and onCreate
     * picks the entry up when it reads the stored count.
     */
    public void addGroup(Context context, String newGroupName, String newPassword, String addFileName, String addOwnerID){
        // Reads the count straight from the "MessageGroup" SharedPreferences, defaulting to 0 for
        // an empty store, and the new entry takes that index. Example: with num 2 the keys name2,
        // password2, filename2 and owerID2 are written and num becomes 3.
        long currentNum = context.getSharedPreferences("MessageGroup", Context.MODE_PRIVATE).getLong("num", 0L);
        PrefsUtil.putString(context, "MessageGroup", "name" + currentNum, newGroupName);
        PrefsUtil.putString(context, "MessageGroup", "password"+currentNum, newPassword);
        PrefsUtil.putString(context, "MessageGroup", "filename" + currentNum, addFileName);
        PrefsUtil.putString(context, "MessageGroup", "owerID" + currentNum, addOwnerID);
        // The count is raised only after the four keys exist, so the loop in onCreate, bounded by
        // num, reaches only entries whose keys were written.
        PrefsUtil.putLong(context,"MessageGroup","num",currentNum+1);
        // Before onCreate there is no list; storage already holds the entry, so nothing else is
        // needed.
        if(groups==null){
            return;
        }
        MessageGroup newGroup = new MessageGroup(newGroupName, addFileName, addOwnerID, newPassword);
        groups.add(newGroup);
        // Without an adapter onCreateView has not run and there is no view to refresh; the added
        // group appears once the adapter is built on this list.
        if(messageAdapter==null){
            return;
        }
        // The list is now non-empty, so the empty-list notice is hidden before the refresh.
        rootView.findViewById(R.id.message).setVisibility(View.GONE);
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Group 1 is the group id onCreateContextMenu gives all its items; anything else falls to
        // the final return false.
        if (item.getGroupId() == 1) {
            //获取下标
            if(BaseApplication.userId.isEmpty()){
                // Every menu action needs a logged-in user; returning true consumes the click
                // without acting on the row.
                Intent intent = new Intent(rootView.getContext(), PhonePwdLoginActivity.class);
                startActivity(intent);
                return true; // 登录后再操作
            }
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The long-pressed row, kept in the field because the popup and dialog listeners read
            // it later when the user confirms.
            selectedIndex = menuInfo.position;
            // A negative position means no row was pressed, and the event is left unconsumed.
            if (selectedIndex < 0) {
                return false;
            }
            final MessageGroup selectGroup = (groups).get(selectedIndex);
            switch (item.getItemId()) {
                case 0:{
                    // Item 0, secret open: when SafePassword1 is longer than two characters a
                    // password popup (mode 1) guards the open; otherwise MessageView opens
                    // directly.
                    String acpast_password = PrefsUtil.getString(getContext(),"acpast_cfg","SafePassword1");
                    if(acpast_password.length()>2){
                        // Builds the MessageView intent at click time from the group at the
                        // current selectedIndex, then acts only for the OK button.
                        View.OnClickListener itemOnclick = new View.OnClickListener(){
                            public void onClick(View v) {
                                String tempGroupName = groups.get(selectedIndex).name;
                                String tempFileName = groups.get(selectedIndex).fileName;
                                Intent intent = new Intent(rootView.getContext(), MessageView.class);
                                //存放数据
                                intent.putExtra("GroupName",tempGroupName);
                                intent.putExtra("FileName",tempFileName);
                                intent.putExtra("UserName", BaseApplication.userName);
                                intent.putExtra("UserID", BaseApplication.userId);

                                if(v.getId()== R.id.btn_ok_popwindow){
                                    String password = pop.passwordEdit.getText().toString();
                                    // An empty entry keeps the popup open with a prompt.
                                    if(password.length()<1){
                                        pop.tipText.setText("请输入安全密码");
                                    }else{
                                        String acpast_password = PrefsUtil.getString(getContext(),"acpast_cfg","SafePassword1");
                                        String acpast_password2 = PrefsUtil.getString(getContext(),"acpast_cfg","SafePassword2");
                                        // The first password opens with SafeOpen true and
                                        // ErrorShow false; the second opens with ErrorShow true
                                        // and no SafeOpen; any other value keeps the popup open
                                        // with an error tip.
                                        if(password.equals(acpast_password)){
                                            pop.dismiss();
                                            intent.putExtra("ErrorShow", false);
                                            intent.putExtra("SafeOpen",true);
                                            startActivity(intent);
                                        }else if(password.equals(acpast_password2)){
                                            pop.dismiss();
                                            intent.putExtra("ErrorShow", true);
                                            startActivity(intent);
                                        }else{
                                            pop.tipText.setText("密码错误");
                                        }
                                    }
                                }
                            }
                        };
                        // Only creates the popup; it is displayed by the showAtLocation call after
                        // the switch.
                        pop = new InputPopupWindow(this.getActivity(), itemOnclick, 1);
                    }else{
                        final MessageGroup tempGroup = groups.get(selectedIndex);
                        Intent intent = new Intent(rootView.getContext(), MessageView.class);
                        //存放数据
                        intent.putExtra("GroupName",tempGroup.name);
                        intent.putExtra("FileName",tempGroup.fileName);
                        intent.putExtra("UserName", BaseApplication.userName);
                        intent.putExtra("UserID", BaseApplication.userId);
                        intent.putExtra("ErrorShow", false);
                        startActivity(intent);
                        // Returning here skips that showAtLocation call, since no popup was
                        // created on this path.
                        return false;
                    }
                } break;
                case 1:{
                    // Item 1, delete: the positive button goes to deleteListener, which chooses
                    // between local removal and a server request; the negative button only closes
                    // the dialog.
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle("删除消息组")
                            .setMessage("是否删除选择的消息组？")
                            .setPositiveButton("删除", deleteListener)
                            .setNegativeButton("放弃", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .create();
                    // Button colours are set in onShow because AlertDialog.getButton returns null
                    // until the dialog has been shown.
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button positive = alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                            positive.setTextColor(Color.RED);
                            Button negative = alertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
                            negative.setTextColor(Color.BLUE);
                        }
                    });
                    alertDialog.show();
                }
                // Returns before the popup display, because the dialog, not pop, is the UI for
                // this item.
                return false;
                case 2:{
                    // Item 2, rename: the OK handler renames a group owned by someone else
                    // locally, provided the new name is non-empty, then saves, refreshes and
                    // closes the popup.
                    View.OnClickListener renameListener = new View.OnClickListener(){
                        public void onClick(View v) {
                            final MessageGroup tempGroup = groups.get(selectedIndex);
                            if(v.getId()== R.id.btn_ok_popwindow){
                                if(tempGroup.ownerId.equals(BaseApplication.userId)==false){
                                    if(pop.nameEdit.getText().toString().isEmpty()){
                                        pop.tipText.setText("请输入消息组名");
                                    }else{
                                        groups.get(selectedIndex).name=pop.nameEdit.getText().toString();
                                        saveGroups(MessageGroupFragment.this);
                                        messageAdapter.notifyDataSetChanged();
                                        pop.dismiss();
                                    }
                                }else{
                                    // For the user's own group the popup stays open after sending
                                    // the request with what 2000, because mHandler reads the new
                                    // name from pop.nameEdit and dismisses pop when the answer
                                    // arrives.
                                    pendingRenameIndex = selectedIndex;
                                    sendRequest(SqlUtils.startBuilder("Oper=rename&ID=").append(BaseApplication.userId).append("&MsgGroupName=").append(tempGroup.name).append("&NewMsgGroupName=").append(pop.nameEdit.getText().toString()).toString(), 2000);
                                }
                            }
                        }
                    };
                    pop = new InputPopupWindow(this.getActivity(), renameListener,3);
                    // Prefills the name field with the group's current name.
                    pop.nameEdit.setText(groups.get(selectedIndex).name);
                }
                // Cases 0 with a safe password and 2 reach the display call below, which centres
                // pop over message_fragment.
                break;
                default:
                    return false;
            }
            //显示窗口
            pop.showAtLocation((View) rootView.findViewById(R.id.message_fragment), Gravity.CENTER, 0, 0);
        }
        // Every path that gets here leaves the event unconsumed, including items of other menu
        // groups.
        return false;
    }

    /**
     * Receives the replies to sendRequest; the no-argument Handler constructor binds it to the
     * looper of the thread that constructs the fragment, so handleMessage runs there. what tells
     * which request is being answered, 1000 for delete and 2000 for rename.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            // A false flag shows the network-failure toast and leaves the list unchanged.
            boolean connectState = b.getBoolean("flag");
            if(connectState==false){
                Toast toast=Toast.makeText(getContext(), "网络故障，检查网络是否打开！", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            String statue = msg.getData().getString("data");
            switch (msg.what) {
                case 1000:
                    // A reply starting with '0' counts as failure; any other first character
                    // counts as success.
                    if(statue.charAt(0)=='0'){
                        //删除失败
                        Toast toast=Toast.makeText(getContext(), "删除失败！", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }else{
                        // Removes the row recorded when the request was sent, then persists the
                        // shorter list and rechecks the empty notice.
                        groups.remove(pendingDeleteIndex);
                        saveGroups(MessageGroupFragment.this);
                        showEmptyMessage();
                        messageAdapter.notifyDataSetChanged();
                    }
                    break;
                case 2000:
                    // Rename result: the popup is dismissed on both outcomes.
                    if(statue.charAt(0)=='0'){
                        //改名失败
                        Toast toast=Toast.makeText(getContext(), "改名失败！", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        pop.dismiss();
                    }else{
                        // The new name is read from the still-open popup rather than from the
                        // request, so pop must not be replaced between sending and the answer.
                        groups.get(pendingRenameIndex).name=pop.nameEdit.getText().toString();
                        saveGroups(MessageGroupFragment.this);
                        messageAdapter.notifyDataSetChanged();
                        pop.dismiss();
                    }
                    break;
            }
        }
    };



    /** Shows the empty message (frame_readme1, or frame_readme2 when showRunMes is "no") once no group is left. */
    void showEmptyMessage() {
        String showRunMes = PrefsUtil.getString(getActivity().getApplicationContext(),"specalSet","showRunMes");
        if(groups.isEmpty()){
            rootView.findViewById(R.id.message).setVisibility(View.VISIBLE);
            if(!showRunMes.equals("no")){
                ((TextView)rootView.findViewById(R.id.message)).setText(R.string.frame_readme1);
            }else{
                ((TextView)rootView.findViewById(R.id.message)).setText(R.string.frame_readme2);
            }
        }else{
            // Any group present hides the notice, whatever the setting.
            rootView.findViewById(R.id.message).setVisibility(View.GONE);
        }
    }

    /** Sends a group request to usr_man.asp; mHandler applies the answer under what. */
    public void sendRequest(String params, int what) {
        BaseApplication app = (BaseApplication) getActivity().getApplication();
        // Passes both addresses that app.dtdz builds for usr_man.asp, the true variant first,
        // together with the params string, mHandler and what.
        new AppHelper.HttpClient().postWithFallback(app.dtdz("usr_man.asp", true), app.dtdz("usr_man.asp", false), params, mHandler, what);
    }

    /**
     * Positive-button handler of the delete dialog. A group whose ownerId differs from the
     * logged-in id is removed from the list and storage at once; the user's own group is removed
     * only after the server confirms a delete request (what 1000) carrying its name and password.
     */
    public final DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            final MessageGroup deleteGroup = groups.get(selectedIndex);
            if(deleteGroup.ownerId.equals(BaseApplication.userId)==false){
                groups.remove(selectedIndex);
                saveGroups(MessageGroupFragment.this);
                showEmptyMessage();
                messageAdapter.notifyDataSetChanged();
            }else{
                // Snapshot of the index, because selectedIndex is overwritten by the next
                // long-press, possibly before the reply arrives.
                pendingDeleteIndex = selectedIndex;
                sendRequest(SqlUtils.startBuilder("Oper=delete&ID=").append(BaseApplication.userId).append("&MsgGroupName=").append(deleteGroup.name).append("&SharePassword=").append(deleteGroup.password).toString(), 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh list on each creation; onCreateView binds the adapter to this exact object, so
        // later adds and removes show after notifyDataSetChanged.
        groups = new ArrayList<>();
        // Reads entries 0 to num-1 using the same key names that saveGroups and addGroup write,
        // including the owerID spelling.
        long consum = PrefsUtil.getLong(getContext(),"MessageGroup","num");
        for(long i = 0; i < consum; i++){
            String messageGroupName = PrefsUtil.getString(getContext(),"MessageGroup","name" + i);
            String password = PrefsUtil.getString(getContext(),"MessageGroup","password" + i);
            String fileName = PrefsUtil.getString(getContext(),"MessageGroup","filename" + i);
            String owerID = PrefsUtil.getString(getContext(),"MessageGroup","owerID" + i);
            // The constructor takes name, fileName, ownerId, password, which differs from the read
            // order, so the arguments are passed by role.
            MessageGroup messageGroup = new MessageGroup(messageGroupName,fileName,owerID,password);
            groups.add(messageGroup);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflates the layout; the following line makes the message TextView scroll so long notice
        // text fits.
        rootView = inflater.inflate(R.layout.message_fragment, container, false);
        ((TextView) rootView.findViewById(R.id.message)).setMovementMethod(ScrollingMovementMethod.getInstance());
        // Rows use message_group_listview, which must contain chat_text for the adapter to fill.
        messageAdapter = new MessageGroupAdapter(rootView.getContext(), R.layout.message_group_listview, groups);
        ListView listView = rootView.findViewById(R.id.message_listview);

        listView.setAdapter(messageAdapter);
        // All items use group 1 so onContextItemSelected accepts them, and item ids 0, 1 and 2
        // match its switch cases; secret open is offered only when SafePassword1 is longer than
        // two characters.
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                String acpast_password = PrefsUtil.getString(getContext(),"acpast_cfg","SafePassword1");
                if(acpast_password.length()>2){
                    menu.add(1, 0, 0, "保密打开");
                }
                menu.add(1, 1, 0, "删除聊天");
                menu.add(1, 2, 0, "修改名称");
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
                // A tap opens the group in MessageView, or the login screen when no user id is
                // set.
                if(BaseApplication.userId.isEmpty()){
                    Intent intent = new Intent(v.getContext(), PhonePwdLoginActivity.class);
                    startActivity(intent);
                }else {
                    final MessageGroup tempGroup = groups.get(position);
                    Intent intent = new Intent(v.getContext(), MessageView.class);
                    //存放数据
                    intent.putExtra("GroupName", tempGroup.name);
                    intent.putExtra("FileName", tempGroup.fileName);
                    intent.putExtra("UserName", BaseApplication.userName);
                    intent.putExtra("UserID", BaseApplication.userId);
                    // With a safe password configured, a plain tap opens with ErrorShow true, the
                    // same as entering the second password in the secret-open popup; without one
                    // ErrorShow is false.
                    String acpast_password = PrefsUtil.getString(getContext(), "acpast_cfg", "SafePassword1");
                    if (acpast_password.length() > 2) {
                        intent.putExtra("ErrorShow", true);
                    } else {
                        intent.putExtra("ErrorShow", false);
                    }
                    startActivity(intent);
                }
            }
        });
        // Tapping run_mes shows its own current text in a dialog, prefixed with two full-width
        // spaces as an indent.
        rootView.findViewById(R.id.run_mes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String helpText = ((TextView)rootView.findViewById(R.id.run_mes)).getText().toString();
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle("提示信息")
                        .setMessage("　　"+helpText)
                        .setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create();
                // The colour is set in onShow for the same reason as in the delete dialog.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button negative = alertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
                        negative.setTextColor(Color.BLUE);
                    }
                });
                alertDialog.show();

            }
        });
        return rootView;
    }
}
