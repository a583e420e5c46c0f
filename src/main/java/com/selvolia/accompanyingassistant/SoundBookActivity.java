/*
 * Lists the recording files of one book and lets the user create, rename, delete or open them.
 * onCreate reads the book id and name from the launching Intent and builds bookPath under
 * BaseApplication.rootDir. It then loads the entries saved under "SoundBookTypeIndexData" plus the
 * id and binds them to a ListView through RecordAdapter. Create and rename both use an
 * InputPopupWindow that records a spoken name into the shared tmp.amr in the app files directory;
 * on confirm that clip is copied to typesound<id>.amr beside a type<id> folder. After each create,
 * rename or delete, typeList (the list handed to the adapter) is saved back under the same key and
 * the adapter is refreshed.
 */
package com.selvolia.accompanyingassistant;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.book.db.RecordAdapter;
import app.book.db.BookItem;
import app.book.db.InputPopupWindow;
import app.book.db.AppHelper;

import java.io.File;
import java.util.List;

public class SoundBookActivity extends BaseActivity {

    /**
     * Comes from the "BookID" Intent extra, or -1 if absent, and is used both in the storage key
     * and in the book folder name.
     */
    public int     bookId;
    public String  bookName;
    /**
     * Folder of this book; it holds one type<id> folder and one typesound<id>.amr name clip per
     * entry.
     */
    public String  bookPath;
    public Context context;
    /**
     * Entries in list-view row order, since this is the list passed to RecordAdapter; row
     * positions index it directly.
     */
    public List<BookItem> typeList;
    public RecordAdapter typeAdapter = null;
    /**
     * Row of the last long-pressed entry, set to -1 again once that entry is deleted.
     */
    public int selectedPosition = -1;
    /**
     * Create or rename popup currently shown; the confirm listeners read its name field, tip text
     * and sound path.
     */
    public InputPopupWindow popupWindow = null;
    /**
     * Entry a context-menu action applies to, captured before the popup or dialog opens so their
     * callbacks act on it later.
     */
    public BookItem selectedType = null;

    @Override
    public boolean onContextItemSelected(MenuItem item){
        // Both menu items were added with group Menu.NONE, which is 0, so items from any other
        // group go straight to the superclass.
        if(item.getGroupId() != 0) return super.onContextItemSelected(item);
        AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        selectedPosition = itemInfo.position;
        if(selectedPosition < 0) return super.onContextItemSelected(item);
        // Captured here because the popup and dialog callbacks run after this method has returned.
        selectedType = typeList.get(selectedPosition);
        View.OnClickListener listener = null;

        // Menu.FIRST is 1, so case 1 is the rename item (Menu.FIRST + 0) and case 2 is the delete
        // item (Menu.FIRST + 1) added in onCreate.
        switch (item.getItemId()) {
            case 1:
                // Rename confirm: requires a non-empty name and an existing clip, then changes
                // only the title and clip; the id, and so the type<id> folder, stays the same.
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int id = v.getId();
                        if (id == R.id.btn_ok_popwindow) {
                            String type_name = popupWindow.nameEdit.getText().toString();
                            // An empty name shows a tip and returns with the popup still open, so
                            // the user can correct it.
                            if (type_name.length() < 1) {
                                popupWindow.tipText.setText("请输入录音文件名称");
                                return;
                            }

                            // soundPath was set to tmp.amr just before the popup was created, so
                            // this checks for the clip the popup works on.
                            File file = new File(popupWindow.soundPath);
                            if (!file.exists()) {
                                popupWindow.tipText.setText("请录制录音文件名称语音");
                                return;
                            }
                            popupWindow.dismiss();

                            // The entry is changed in place inside typeList, so saving typeList
                            // below stores the new title.
                            selectedType.title = type_name;

                            String soundPath = getFilesDir().getAbsolutePath() + "/tmp.amr";
                            file = new File(soundPath);
                            String  typeSoundPath = bookPath + "/typesound" + selectedType.id + ".amr";
                            // Overwrites this entry's stored name clip with the one in tmp.amr.
                            AppHelper.copyFile(file, new File(typeSoundPath), true);

                            BaseApplication appContext = (BaseApplication)getApplicationContext();
                            // Saved under the same key onCreate loads from, so the new title
                            // survives reopening this screen.
                            appContext.saveSoundItems(
                                    "SoundBookTypeIndexData" + bookId, typeList);

                            typeAdapter.notifyDataSetChanged();
                        }
                    }
                };

                // Copies the current name clip into tmp.amr first, so confirming without
                // re-recording still finds a file at soundPath.
                String bookSoundPath = bookPath + "/typesound" + selectedType.id + ".amr";
                AppHelper.copyFile(new File(bookSoundPath),
                        new File(getFilesDir().getAbsolutePath() + "/tmp.amr"), true);
                // The popup is given the shared temporary clip path and the current title through
                // static fields assigned before it is created.
                InputPopupWindow.soundPath = getFilesDir().getAbsolutePath() + "/tmp.amr";
                InputPopupWindow.defaultName = selectedType.title;

                popupWindow = new InputPopupWindow(this, listener, 5);

                // Centered over the activity's root layout.
                popupWindow.showAtLocation((View) findViewById(R.id.activity_soundbook), Gravity.CENTER, 0, 0);
                break;

            case 2:
                final AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("删除录音文件")//设置对话框标题
                        .setMessage("如果删除此录音文件，将同时删除此录音文件里的全部录音资料。是否删除此录音文件？")//设置显示的内容
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {//添加删除按钮
                            @Override
                            public void onClick(DialogInterface dialog, int which) {//删除按钮的响应事件
                                // Records whether this is the default book so the application can
                                // reload it once the list has been saved.
                                boolean isDefaultBook = false;
                                if(bookId == BaseApplication.defaultBookId){
                                    isDefaultBook = true;
                                    BaseApplication appContext = (BaseApplication)getApplication();
                                    // The player is stopped before this book's files are removed.
                                    appContext.stopPlayer();
                                }
                                // Removes the entry's own folder and its name clip.
                                AppHelper.deleteRecursively(bookPath + "/type" + selectedType.id);
                                AppHelper.deleteRecursively(bookPath + "/typesound" + selectedType.id + ".amr");
                                int total = typeList.size();
                                // The entry is removed by id rather than by selectedPosition, and
                                // the loop stops at the first match, so exactly one entry with
                                // that id is removed.
                                for(int index = 0; index < total; index++)
                                {
                                    if(typeList.get(index).id == selectedType.id) {
                                        typeList.remove(index);
                                        break;
                                    }
                                }

                                BaseApplication appContext = (BaseApplication)getApplicationContext();
                                appContext.saveSoundItems(
                                    "SoundBookTypeIndexData" + bookId, typeList);

                                if(isDefaultBook){
                                    appContext = (BaseApplication)getApplicationContext();
                                    // Runs after the save, so the reload sees the list without the
                                    // deleted entry.
                                    appContext.loadDefaultBook();
                                }

                                typeAdapter.notifyDataSetChanged();
                                selectedPosition = -1;
                                selectedType = null;

                                // After the last entry is gone, the list is hidden and the
                                // empty-state scroll view and message are shown again.
                                if(typeList.isEmpty()){
                                    findViewById(R.id.type_list).setVisibility(View.GONE);
                                    findViewById(R.id.myScrollView).setVisibility(View.VISIBLE);
                                    findViewById(R.id.message).setVisibility(View.VISIBLE);
                                }
                            }

                        })
                        .setNegativeButton("放弃", new DialogInterface.OnClickListener() {//添加放弃按钮
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }

                        }).create();
                // The buttons are colored in an OnShowListener, which runs once the dialog is
                // shown and its buttons exist.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLUE);
                    }
                });
                dialog.show();
                break;
        }
        // The superclass result is returned for handled items as well.
        return super.onContextItemSelected(item);
    }
    /**
     * Returns true at once if the permission is already granted. Otherwise it shows a dialog with
     * the reason whose button calls requestPermissions, and returns false straight away; the
     * outcome then arrives in onRequestPermissionsResult.
     */
    public boolean requestPermission(String reason, final String name, final int requestCode){
        //权限未被允许时需要去提示用户
        if (getApplicationContext().checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED) return true;

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("权限设置")
                .setMessage("　　应用需要获得" + reason + "，否则不能正常运行！\n　　开发者承诺这些权限仅用于实现应用功能，若有违反将承担其法律责任！")
                .setPositiveButton("去把权限设置为允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{name}, requestCode);
                    }
                }).show();
        // Builder.show() has already displayed the dialog, so its positive button exists and can
        // be restyled here.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        LinearLayout.LayoutParams    params  = (LinearLayout.LayoutParams)button.getLayoutParams();
        params.height=ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width=ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity=Gravity.CENTER;
        // Left and right margins are 40 and top and bottom margins are 20, in pixels.
        params.setMargins(40,20,40,20);

        button.setLayoutParams(params);
        button.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
        button.setTextColor(getResources().getColor(R.color.ui_white));
        return false;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_sound_book);
        ((TextView)findViewById(R.id.message)).setMovementMethod(ScrollingMovementMethod.getInstance());
        // This call does not wait for the user's answer, so the rest of setup goes on either way;
        // request code 1 identifies the request.
        requestPermission("录音(或麦克风)权限，用于本应用录音资料的录音", Manifest.permission.RECORD_AUDIO, 1);

        Intent intent = getIntent();
        bookName = intent.getStringExtra("BookName");
        bookId = intent.getIntExtra("BookID", -1);
        // For example, BookID 3 gives rootDir + "/book3", and a missing extra gives rootDir +
        // "/book-1".
        bookPath = BaseApplication.rootDir + "/book"+ bookId;
        ((TextView)findViewById(R.id.sound_book_title)).setText(bookName);

        findViewById(R.id.sound_book_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        BaseApplication appContext = (BaseApplication)getApplicationContext();
        // For book 3 the key is "SoundBookTypeIndexData3", the same key every save in this class
        // writes to.
        List<BookItem> typeItems = appContext.loadSoundItems("SoundBookTypeIndexData" + bookId);
        typeList = typeItems;
        typeAdapter = new RecordAdapter(this, R.layout.booklist_listview, typeItems);
        ListView listView = (ListView)findViewById(R.id.type_list);
        listView.setAdapter(typeAdapter);

        // With no entries, the scroll view holding the message is shown in place of the list.
        if(typeItems.isEmpty()) {
            findViewById(R.id.type_list).setVisibility(View.GONE);
            findViewById(R.id.myScrollView).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.myScrollView).setVisibility(View.GONE);
            findViewById(R.id.type_list).setVisibility(View.VISIBLE);
        }
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                // Item ids 1 and 2 match the switch in onContextItemSelected.
                menu.add(Menu.NONE, Menu.FIRST + 0, 0, "改名");
                menu.add(Menu.NONE, Menu.FIRST + 1, 0, "删除");
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookItem item = typeList.get(position);
                // This local name shadows the field and points to the entry's own type<id> folder.
                String bookPath = SoundBookActivity.this.bookPath + "/type" + item.id;
                Intent intent = new Intent(view.getContext(), SoundBookView.class);
                intent.putExtra("BookID", SoundBookActivity.this.bookId);
                intent.putExtra("TypeID", item.id);
                intent.putExtra("TypeName", item.title);
                intent.putExtra("TypePath", bookPath);
                // The opened entry screen is started for a result with request code 1000.
                startActivityForResult(intent, 1000);
            }
        });

        findViewById(R.id.create_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create confirm: runs the same name and clip checks as rename, then assigns a new
                // id, makes the folder, stores the clip, adds and saves the entry.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int id = v.getId();
                        if (id == R.id.btn_ok_popwindow) {
                            String type_name = popupWindow.nameEdit.getText().toString();
                            if (type_name.length() < 1) {
                                popupWindow.tipText.setText("请输入录音文件名称");
                                return;
                            }

                            File file = new File(popupWindow.soundPath);
                            if (!file.exists()) {
                                popupWindow.tipText.setText("请录制录音文件名称语音");
                                return;
                            }

                            // The id is the current time in whole seconds, cast to int;
                            // 1700000000123 ms gives 1700000000.
                            int typeId = (int) (System.currentTimeMillis() / 1000);

                            String strBookPath = bookPath + "/type" + typeId;
                            File fileBookPath = new File(strBookPath);

                            // mkdir creates only the last level, so the book folder must already
                            // exist for this to succeed.
                            if (!fileBookPath.exists()) {
                                fileBookPath.mkdir();
                            }

                            String soundPath = getFilesDir().getAbsolutePath() + "/tmp.amr";
                            file = new File(soundPath);
                            String  typeSoundPath = bookPath + "/typesound" + typeId + ".amr";
                            // If the clip cannot be stored, the popup stays open with a request to
                            // record again, and nothing has been added to the list yet.
                            if(AppHelper.copyFile(file, new File(typeSoundPath), true) == false){
                                popupWindow.tipText.setText("请重新录制录音文件名称语音");
                                return;
                            }

                            ((TextView)SoundBookActivity.this.findViewById(R.id.message)).setVisibility(View.GONE);
                            BookItem mainItem = new BookItem(type_name, typeId, true, 0, 0, 0, 0);
                            typeList.add(mainItem);

                            BaseApplication appContext = (BaseApplication)getApplicationContext();
                            appContext.saveSoundItems(
                                    "SoundBookTypeIndexData" + bookId, typeList);

                            // When this is the default book, the application reloads it so the new
                            // entry is included.
                            if(bookId == BaseApplication.defaultBookId) {
                                appContext = (BaseApplication) getApplication();
                                appContext.loadDefaultBook();
                            }

                            popupWindow.dismiss();

                            // Switches from the empty-state view to the list, which now has the
                            // new entry.
                            SoundBookActivity.this.findViewById(R.id.myScrollView).setVisibility(View.GONE);
                            SoundBookActivity.this.findViewById(R.id.type_list).setVisibility(View.VISIBLE);
                            typeAdapter.notifyDataSetChanged();

                            String tip = "　　录音文件创建成功。下一步，你可以点击录音文件名称，在里面点击“新建录音资料”按钮新建一条录音资料。";
                            // The context field is used because this code runs inside nested
                            // listeners, where this is not the activity.
                            AlertDialog dialog = new AlertDialog.Builder(context)
                                    .setTitle("提示信息")
                                    .setMessage(tip)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            LinearLayout.LayoutParams    params  = (LinearLayout.LayoutParams)button.getLayoutParams();
                            params.height=ViewGroup.LayoutParams.WRAP_CONTENT;
                            params.width=ViewGroup.LayoutParams.WRAP_CONTENT;
                            params.gravity=Gravity.CENTER;
                            params.setMargins(40,20,40,20);

                            button.setLayoutParams(params);
                            button.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                            button.setTextColor(getResources().getColor(R.color.ui_white));


                        }
                    }
                };
                // Create starts with an empty name and the same shared temporary clip path used by
                // rename.
                InputPopupWindow.soundPath = getFilesDir().getAbsolutePath() + "/tmp.amr";
                InputPopupWindow.defaultName = "";
                popupWindow = new InputPopupWindow(SoundBookActivity.this, listener, 5);
                File file = new File(popupWindow.soundPath);
                // A leftover tmp.amr, for example from an earlier rename, is deleted so the
                // confirm check passes only after a fresh recording.
                if (file.exists()) file.delete();
                popupWindow.showAtLocation((View) findViewById(R.id.activity_soundbook), Gravity.CENTER, 0, 0);
            }
        });
    }
    @Override
    public void onDestroy() {
        // Playback and recording are stopped on the application object before the activity is torn
        // down.
        BaseApplication appContext = (BaseApplication)getApplicationContext();
        appContext.stopPlayer();
        appContext.stopRecorder();

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission is ever requested, so only the first result is checked; a denial, or
        // an empty result when the request is cancelled, leads to the closing dialog.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) return;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("权限设置")
                .setMessage("录音(或麦克风)权限未被允许，异常退出！")
                .setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog ends the activity, since recording cannot work
                        // without the permission.
                        finish();
                    }
                }).show();
        // The button gets the same styling as in requestPermission.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        LinearLayout.LayoutParams    params  = (LinearLayout.LayoutParams)button.getLayoutParams();
        params.height=ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width=ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity=Gravity.CENTER;
        params.setMargins(40,20,40,20);

        button.setLayoutParams(params);
        button.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
        button.setTextColor(getResources().getColor(R.color.ui_white));
    }
}
