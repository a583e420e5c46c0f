/*
 * Shows one book's paragraphs on a single screen with three switchable views: browsing, keyword
 * search over the full text, and editing. Paragraphs come from BookDao as a list of BookBody
 * records. Text paragraphs are inclusive byte ranges inside a text file whose whole content is
 * also held in bodyText, and image paragraphs are separate files. Navigation, save and delete all
 * go through loadBody, which keeps currentIndex on the shown paragraph. Browse and search
 * positions go to the bookname table and search hits to shared preferences, so a reopened view
 * resumes where it stopped. Edits rewrite the file in place, then shift and store the byte ranges
 * of every later paragraph.
 */
package com.selvolia.accompanyingassistant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.book.db.AccessType1ClickListener;
import app.book.db.AccessType2ClickListener;
import app.book.db.AccessType4ClickListener;
import app.book.db.AppHelper;
import app.book.db.BookDao;
import app.book.db.BookDao.BookBody;
import app.book.db.BookDatabaseHelper;
import app.book.db.BookViewTouchListener;
import app.book.db.ShakeDetector;
import db.util.SqlUtils;
import app.prefs.PrefsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity opened with extras naming a book and its last view. On leaving it returns result code 1
 * with the same extras carrying the current positions, so the caller can reopen at the same place.
 */
public class BookView extends BaseActivity {

    /**
     * Application context, used for database handles and for inflating the popup menu.
     */
    public Context context = null;
    /**
     * When true, a shake closes the screen unless the editor is active.
     */
    public boolean safeOpen = false;
    /**
     * When true, the asset text replaces the book's paragraphs, loadBody skips file reads, and the
     * popup hides its modify entry.
     */
    public boolean errorShow;
    public int bookId;
    /**
     * Chooses the first view: 1 opens search, 2 opens browse or edit, and any other value shows
     * the readme text with the browse arrows hidden.
     */
    public int lastAccessType;
    /**
     * Body id of the paragraph shown in browse or edit. Values of 0 or less make setupBrowseView
     * fall back to the first paragraph.
     */
    public int browserBodyId;
    /**
     * Index into bodies of the shown paragraph, or in the search view the index into searchRanges;
     * -1 means nothing is shown.
     */
    public int currentIndex = -1;
    /**
     * Index into searchRanges of the shown hit, or -1 when no search result is active. It is also
     * stored in the bookname table.
     */
    public int searchBodyId;
    /**
     * Only carried from the incoming extras to the result extras, and reset to -1 in error mode.
     */
    public int recallBodyId;
    public String bookName;
    /**
     * Paragraphs in list order. shiftPositions moves every entry after an edited one, so later
     * entries are expected to lie later in the shared file.
     */
    public List<BookBody> bodies = null;
    /**
     * Each entry is {start, end}, inclusive char offsets into bodyText, in the order doSearch
     * ranked them.
     */
    public List<int[]> searchRanges = new ArrayList<>();
    /**
     * Whole content of the first text paragraph's file, decoded with the platform charset. Save
     * and delete copy the file tail from its bytes, so it has to match the file on disk.
     */
    public String bodyText = new String();
    /**
     * True while the edit view is active. It decides which editor, image and buttons loadBody and
     * the navigation methods touch.
     */
    public boolean modifyMode;
    /**
     * Set by the editor watcher when the user edits. While true, navigation and leaving ask to
     * save first.
     */
    public boolean contentChanged;
    /**
     * Set just before a programmatic setText on the editor, so the watcher ignores the one change
     * notice that call causes.
     */
    public boolean skipTextWatch;
    /**
     * Text of the last search, with keywords separated by spaces. It is stored with the hits and
     * put back into the search box when the search is resumed.
     */
    public String searchKey = new String();
    public String highlightStartTag = "<font color='#ff0000'>";
    public String highlightEndTag = "</font>";
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause.
     */
    public ShakeDetector shakeDetector;
    /**
     * Asset text shown in error mode. It stays empty if the asset cannot be read.
     */
    public String errorText = new String();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.book_view);

        // Each FullImage is registered as its own touch listener, for both the browse and the edit
        // image views.
        FullImage v = (FullImage) findViewById(R.id.browserview_body_image);
        v.setOnTouchListener(v);

        v = (FullImage) findViewById(R.id.modifyview_body_image);
        v.setOnTouchListener(v);

        shakeDetector = new ShakeDetector(this);
        shakeDetector.listener = new ShakeDetector.ShakeListener() {
            @Override
            public void onShake() {
                // A shake closes only a screen opened with SafeOpen, and never in modify mode,
                // where finishing would skip the save prompt.
                if (safeOpen && !modifyMode) {
                    finish();
                }
            }
        };

        // Missing extras default to -1 or false. The key BrowerBodyID is spelled the same way here
        // and in both result intents.
        Intent intent = getIntent();

        bookName = intent.getStringExtra("BookName");
        bookId = intent.getIntExtra("BookID", -1);
        lastAccessType = intent.getIntExtra("LastAccessType", -1);
        browserBodyId = intent.getIntExtra("BrowerBodyID", -1);
        searchBodyId = intent.getIntExtra("SearchBodyID", -1);
        recallBodyId = intent.getIntExtra("RecallBodyID", -1);
        errorShow = intent.getBooleanExtra("ErrorShow", false);
        safeOpen = intent.getBooleanExtra("SafeOpen", false);

        // A fresh screen starts with nothing to save and with the editor watcher active.
        contentChanged = false;
        skipTextWatch = false;

        AssetManager assetManager = this.getAssets();
        try {
            // Reads the whole asset with one read sized by available() and decodes it as GB2312.
            // Any failure is swallowed and leaves errorText empty.
            InputStream istream = assetManager.open("book_err_show.txt");
            byte[] data = new byte[istream.available()];
            istream.read(data);
            istream.close();
            errorText = new String(data,"GB2312");
        } catch (Exception ex) {

        }

        context = getApplicationContext();

        final ImageButton returnBtn = (ImageButton) findViewById(R.id.bookview_return);
        returnBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With unsaved edits only the prompt appears and the screen stays open. After
                // answering, the user has to press return again to leave.
                if (contentChanged) askSaveChanges();
                else {
                    Intent ret = new Intent();  //准备用Intent传递参数
                    ret.putExtra("BookID", bookId);  //设置返回值,传递BOOK的ID
                    ret.putExtra("LastAccessType", lastAccessType);
                    ret.putExtra("BrowerBodyID", browserBodyId);
                    ret.putExtra("SearchBodyID", searchBodyId);
                    ret.putExtra("RecallBodyID", recallBodyId);
                    // Result code 1 carries the current positions back, including any -1 values
                    // left by a search reset, a save or a delete.
                    setResult(1, ret);
                    finish();  //结束Activity
                }
            }
        });

        final ImageButton moreLayoutBtn = (ImageButton) findViewById(R.id.more);
        moreLayoutBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onMoreClicked(BookView.this, v);
            }
        });

        //浏览页面按钮响应
        findViewById(R.id.pre_browser).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Browse arrows move without a save check, because the browse view has no editor.
                showPrevious(BookView.this);
            }
        });
        findViewById(R.id.next_browser).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showNext(BookView.this);
            }
        });
        findViewById(R.id.begin_browser).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showFirst(BookView.this);
            }
        });
        findViewById(R.id.end_browser).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLast(BookView.this);
            }
        });

        //修改页面按钮响应
        findViewById(R.id.pre_modify).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Edit-view arrows first offer to save, because loading another paragraph would
                // replace the editor text. The move itself happens only on a later press.
                if (contentChanged) askSaveChanges();
                else showPrevious(BookView.this);
            }
        });
        findViewById(R.id.next_modify).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (contentChanged) askSaveChanges();
                else showNext(BookView.this);
            }
        });
        findViewById(R.id.begin_modify).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (contentChanged) askSaveChanges();
                else showFirst(BookView.this);
            }
        });
        findViewById(R.id.end_modify).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (contentChanged) askSaveChanges();
                else showLast(BookView.this);
            }
        });
        findViewById(R.id.delete_modify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation dialog. All work runs only on the positive button, and the negative
                // button does nothing.
                final AlertDialog dialog = new AlertDialog.Builder(BookView.this)
                        .setTitle("删除资料")
                        .setMessage("是否删除当前显示资料？")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //终止当前的查找
                                contentChanged = false;
                                // Deleting ends any search and clears the browse position, both in
                                // memory and in the bookname table, because stored hit offsets and
                                // body ids may no longer match.
                                searchBodyId = -1;
                                browserBodyId = -1;

                                SQLiteDatabase db = SqlUtils.openTransaction(context);
                                db.execSQL("update bookname set search_body_id = -1 where book_id = " + bookId);
                                db.setTransactionSuccessful();db.endTransaction();db.close();

                                SqlUtils.execAndCommit(SqlUtils.openTransaction(context),
                                        "update bookname set browser_body_id=? where book_id=?",
                                        new Object[]{-1, bookId});

                                // Paragraph to delete. currentIndex has to point at a valid entry;
                                // once the list empties, the delete button is hidden.
                                BookBody bb = bodies.get(currentIndex);

                                // Any one of these markers is treated as the draft paragraph,
                                // which has no file or table row, so only the in-memory text is
                                // cleared.
                                if(bb.bookId==-1 ||
                                        bb.bodyId==-1 || bb.fileName.isEmpty())
                                {
                                    //草稿纸
                                    bodyText = "";
                                }
                                else {
                                    // Text paragraphs share one file. The bytes after the
                                    // paragraph are moved down over it, and the file is then
                                    // shortened.
                                    if (bb.fileType == 1) {
                                        try{
                                            //以doc/txt格式存储的文本拼接出完整的文件
                                            RandomAccessFile raf = new RandomAccessFile(bb.fileName, "rw");
                                            raf.seek(bb.beginPos);
                                            // delta is minus the paragraph length. For example,
                                            // beginPos 10 and endPos 19 give delta -10.
                                            int delta = -(bb.endPos - bb.beginPos + 1); //先算出删除内容长度
                                            //用完整append时残留在内存中的文本覆盖掉下一段文本
                                            if (bb.endPos + 1 < bodyText.getBytes().length) {
                                                byte[] d = bodyText.getBytes();
                                                raf.write(d, bb.endPos + 1, d.length - bb.endPos - 1);
                                            }
                                            // Continuing the example, 100 + (-10) gives 90, so
                                            // setLength cuts off the last 10 bytes, which are now
                                            // a stale copy.
                                            int newFileLength = (int)raf.length() + delta;
                                            //删除多余内容
                                            raf.setLength(newFileLength);
                                            //读取完整内容
                                            raf.seek(0);
                                            // Rereads the shortened file so bodyText matches the
                                            // disk again for later saves, deletes and searches.
                                            byte[] d = new byte[newFileLength];
                                            raf.read(d,0,newFileLength);
                                            bodyText = new String(d);
                                            //关闭文件
                                            raf.close();
                                            //根据差量修改后续段落指针
                                            shiftPositions(bb.bodyId, delta);

                                            //记录指针到数据库
                                            SQLiteDatabase dbb = new BookDatabaseHelper(getApplicationContext()).getReadableDatabase();
                                            // Later paragraphs have already been shifted by delta
                                            // in memory. Every entry's range, including the one
                                            // being deleted, is then written to bookbody in one
                                            // transaction.
                                            dbb.beginTransaction();

                                            int num = bodies.size();
                                            for (int i = 0; i < num; i++) {
                                                // bb is reused as the loop variable, so after the
                                                // loop it no longer names the deleted paragraph. The
                                                // code below therefore reads
                                                // bodies.get(currentIndex) again.
                                                bb = bodies.get(i);
                                                dbb.execSQL("update bookbody set begin_pos=?,end_pos=? where book_id=? and body_id=?",
                                                        new Object[]{bb.beginPos, bb.endPos, bb.bookId, bb.bodyId});
                                            }

                                            dbb.setTransactionSuccessful();
                                            dbb.endTransaction();
                                            dbb.close();
                                        }catch (Exception ex){
                                            // 文件未能改写，段落记录保留
                                            Toast toast = Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                            // Returning here leaves the list, the table row and
                                            // the view as they were. The stored search and browse
                                            // positions were already reset above.
                                            return;
                                        }
                                    }
                                    else {
                                        //删除独立存放的文件
                                        File file = new File(bodies.get(currentIndex).fileName);
                                        // Image paragraphs own their file, so the file itself is
                                        // deleted.
                                        file.delete();
                                    }
                                    //删除bookbody表该段落内容
                                    int bid = bodies.get(currentIndex).bookId;
                                    int did = bodies.get(currentIndex).bodyId;
                                    SqlUtils.execAndCommit(SqlUtils.openTransaction(getApplicationContext()),
                                            "delete from bookbody where body_id=? and book_id=?",
                                            new Object[]{did, bid});
                                }

                                //修改视图

                                //从当前资料列表中删除
                                bodies.remove(currentIndex);

                                //列表为空，无法显示
                                if (bodies.size() == 0) {
                                    // With nothing left, the edit view shows a placeholder and
                                    // hides the arrows, delete and save, so no handler can index
                                    // the empty list.
                                    currentIndex = -1;
                                    //前进后退按钮不可见
                                    SqlUtils.setVisibilityPair(BookView.this, R.id.pre_modify, View.INVISIBLE,
                                            R.id.next_modify, View.INVISIBLE);
                                    //删除保存按钮不可见
                                    SqlUtils.setVisibilityPair(BookView.this, R.id.delete_modify, View.INVISIBLE,
                                            R.id.save_modify, View.INVISIBLE);
                                    SqlUtils.setVisibilityPair(BookView.this, R.id.modifyview_body_image, View.GONE,
                                            R.id.modifyview_body_text_edittext, View.VISIBLE);
                                    EditText text = (EditText) findViewById(R.id.modifyview_body_text_edittext);
                                    skipTextWatch = true; // 提示文字不算修改
                                    text.setText(new String("无内容"));
                                }
                                else {
                                    //如果当前位置不存在，显示删除前的位置
                                    if (currentIndex >= bodies.size()) currentIndex--;
                                    //显示所在段落
                                    browserBodyId = bodies.get(currentIndex).bodyId;
                                    // Shows the paragraph that moved into the deleted slot, or the
                                    // new last one if the last was deleted. For example, deleting
                                    // index 2 of 3 leaves size 2, so the index drops to 1.
                                    loadBody(browserBodyId);

                                    // Same first/last visibility rule as setupBrowseView, applied
                                    // to the edit arrows.
                                    int size = bodies.size();
                                    Button preBtn, nextBtn;
                                    preBtn = (Button) findViewById(R.id.pre_modify);
                                    nextBtn = (Button) findViewById(R.id.next_modify);
                                    //修改前进后退按钮的可见性
                                    if (browserBodyId == bodies.get(0).bodyId) {
                                        //首段显示
                                        preBtn.setVisibility(View.INVISIBLE);
                                    } else {
                                        preBtn.setVisibility(View.VISIBLE);
                                    }
                                    if (browserBodyId == bodies.get(size - 1).bodyId) {
                                        //末端显示
                                        nextBtn.setVisibility(View.INVISIBLE);
                                    } else {
                                        nextBtn.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        })
                        .setNegativeButton("放弃", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
                // Dialog buttons exist only once the dialog is shown, so their colors are set in
                // the show listener.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLUE);
                    }
                });
                dialog.show();
            }
        });
        findViewById(R.id.save_modify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //保存资料
                boolean saved = saveModify(BookView.this);

                // saveModify returns false only when writing the text file or its positions
                // throws.
                Toast toast = Toast.makeText(getApplicationContext(), saved ? "保存成功" : "保存失败", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });

        //查找页面按钮响应
        findViewById(R.id.pre_search).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Steps back one hit and stores the new index at once, so reopening the book
                // returns to this hit. The button is hidden at index 0, which keeps the index in
                // range.
                searchBodyId--;
                SQLiteDatabase db = SqlUtils.openTransaction(context);
                db.execSQL("update bookname set search_body_id = " + searchBodyId + " where book_id = " + bookId);
                db.setTransactionSuccessful();db.endTransaction();db.close();
                // In the search view currentIndex indexes searchRanges, not bodies.
                currentIndex = searchBodyId;

                int[] range = searchRanges.get(currentIndex);
                // Ranges are inclusive char offsets into bodyText, so bodyText must still be the
                // text the search ran on. Example: range {5, 8} shows chars 5..8 in red.
                EditText text = (EditText) findViewById(R.id.searchview_body_text_edittext);
                text.setText(highlighted(range));
                text = (EditText) findViewById(R.id.searchview_body_text_edittext);
                text.setMovementMethod(ScrollingMovementMethod.getInstance());
                text = (EditText) findViewById(R.id.searchview_body_text_edittext);
                // Putting the cursor at the start of the hit makes the scrolling text view bring
                // the hit into view.
                text.setSelection(searchRanges.get(searchBodyId)[0]);//滚动到查找到的内容位置

                int count = searchRanges.size();
                // Hides any arrow that would step outside searchRanges.
                if (currentIndex == 0) {
                    findViewById(R.id.pre_search).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.pre_search).setVisibility(View.VISIBLE);
                }
                if (currentIndex == count - 1) {
                    findViewById(R.id.next_search).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.next_search).setVisibility(View.VISIBLE);
                }
            }
        });
        findViewById(R.id.next_search).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirror of the previous-hit handler. Next is hidden on the last hit, so the index
                // stays below the count.
                searchBodyId++;
                SQLiteDatabase db = SqlUtils.openTransaction(context);
                db.execSQL("update bookname set search_body_id = " + searchBodyId + " where book_id = " + bookId);
                db.setTransactionSuccessful();db.endTransaction();db.close();
                currentIndex = searchBodyId;

                int[] range = searchRanges.get(currentIndex);
                EditText text = (EditText) findViewById(R.id.searchview_body_text_edittext);
                text.setText(highlighted(range));
                text = (EditText) findViewById(R.id.searchview_body_text_edittext);
                text.setMovementMethod(ScrollingMovementMethod.getInstance());
                text = (EditText) findViewById(R.id.searchview_body_text_edittext);
                text.setSelection(searchRanges.get(searchBodyId)[0]);//滚动到查找到的内容位置

                int count = searchRanges.size();
                if (currentIndex == 0) {
                    findViewById(R.id.pre_search).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.pre_search).setVisibility(View.VISIBLE);
                }
                if (currentIndex == count - 1) {
                    findViewById(R.id.next_search).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.next_search).setVisibility(View.VISIBLE);
                }
            }
        });

        Button clearSearchKey = (Button) findViewById(R.id.clear_search_key);
        clearSearchKey.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Emptying the box also hides this button through the search box watcher.
                EditText text = (EditText) findViewById(R.id.searchEditText);
                text.setText("");
            }
        });

        final Button searchBtn = (Button) findViewById(R.id.search);
        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 开通会员才可以通过vip检测判断
                if (!AppHelper.checkVip(getApplicationContext(), false)) {
                    // 免费用户限制查询次数
                    long searchTiem1 = PrefsUtil.getLong(getApplicationContext(),
                            "acpast_search_time",
                            "time1");
                    // Free users keep the times, in seconds, of their last three searches, with
                    // time1 the oldest.
                    long searchTiem2 = PrefsUtil.getLong(getApplicationContext(),
                            "acpast_search_time",
                            "time2");
                    long searchTiem3 = PrefsUtil.getLong(getApplicationContext(),
                            "acpast_search_time",
                            "time3");
                    long nowTime = System.currentTimeMillis() / 1000;
                    // Blocks when the oldest of the last three searches is within the hour. For
                    // example, with searches at 0, 100 and 200 s, a search at 1000 s gives 1000 -
                    // 0 <= 3600 and is blocked; at 3700 s it passes and the times become 100, 200,
                    // 3700.
                    if (nowTime - searchTiem1 <= 60 * 60) {
                        // The button is styled after show(), because getButton returns it only
                        // once the dialog is showing.
                        Button bt = new AlertDialog.Builder(BookView.this)
                                .setTitle("搜索")
                                .setMessage("免费用户在1小时内最多允许搜索3次！")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show().getButton(DialogInterface.BUTTON_POSITIVE);

                        LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams)bt.getLayoutParams();
                        llParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        llParams.width  = LinearLayout.LayoutParams.WRAP_CONTENT;
                        llParams.gravity = Gravity.CENTER;
                        llParams.setMargins(40,20,40,20);
                        bt.setLayoutParams(llParams);
                        bt.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                        bt.setTextColor(getResources().getColor(R.color.ui_white));

                        return;
                    } else {
                        // Moves the window along: the oldest time is dropped and the current time
                        // is appended.
                        PrefsUtil.putLong(getApplicationContext(),
                                "acpast_search_time",
                                "time1",
                                searchTiem2);
                        PrefsUtil.putLong(getApplicationContext(),
                                "acpast_search_time",
                                "time2",
                                searchTiem3);
                        PrefsUtil.putLong(getApplicationContext(),
                                "acpast_search_time",
                                "time3",
                                nowTime);
                    }
                }
                // Reached by members directly, and by free users when the hourly check passes.
                doSearch(BookView.this);
            }
        });

        EditText searchKeyText = (EditText) findViewById(R.id.searchEditText);
        searchKeyText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key release runs the search. Returning false lets the editor still
                // handle the key itself.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    doSearch(BookView.this);
                }
                return false;
            }
        });

        searchKeyText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while there is text to clear.
                if (s.toString().length() == 0) {
                    Button btn = (Button) findViewById(R.id.clear_search_key);
                    btn.setVisibility(View.GONE);
                } else {
                    Button btn = (Button) findViewById(R.id.clear_search_key);
                    btn.setVisibility(View.VISIBLE);
                }
            }
        });
        EditText editContext = (EditText) findViewById(R.id.modifyview_body_text_edittext);
        editContext.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Consumes the single change notice caused by a programmatic setText, then resets
                // the flag.
                if (skipTextWatch) {
                    //修改过程中的内容变更预通知
                    skipTextWatch = false;
                    return;
                }
                // Outside modify mode, changes are not tracked, so the flag is forced back to
                // false.
                if (modifyMode) {
                    //记录内容变更
                    contentChanged = true;
                } else {
                    contentChanged = false;
                }
            }
        });

        //加载资料
        bodies = (new BookDao()).loadBodies(this, bookId);

        //显示模式
        if (errorShow) {
            //显示出错舒缓资料
            bodyText = errorText;
            //结束浏览，搜索，回忆模式
            lastAccessType = -1;
            // Error mode drops every resume position, so the result extras carry -1 instead of
            // real paragraph positions.
            browserBodyId = -1;
            searchBodyId = -1;
            recallBodyId = -1;

            // One synthetic text paragraph stands in for the book. loadBody shows bodyText
            // directly for it, since file reads are skipped in error mode. Its endPos is
            // bodyText.length().
            BookDao.BookBody bb = (new BookDao()).new BookBody();
            bb.fileName = "";
            bb.beginPos = 0;
            bb.endPos = bodyText.length();
            bb.fileType = 1;
            bb.bodyId = 0;
            bb.bookId = 0;
            // After clearing the loaded list, browse and search work only on the error text.
            bodies.clear();
            bodies.add(bb);
        }

        //在bodies中查找首个text格式的内容
        int size = bodies.size();
        // Loads the whole file of the first text paragraph. Save and delete use bodyText as the
        // content of whichever paragraph file they rewrite. The loop stops at that first paragraph
        // even if the read fails, which leaves bodyText empty.
        if(!errorShow) for (int i = 0; i < size; i++) {
            if (bodies.get(i).fileType == 1) {
                File file = new File(bodies.get(i).fileName);
                try {
                    FileInputStream fis = new FileInputStream(file);
                    byte[] data = new byte[(int) file.length()];
                    fis.read(data);
                    fis.close();
                    bodyText = new String(data);
                } catch (Exception ex) {

                }
                break;
            }
        }

        // Resumes a stored search. The count and the {start, end} pairs are read from the book's
        // preferences under the same names doSearch writes.
        if (searchBodyId >= 0) {
            int count = (int)this.getSharedPreferences("book" + bookId, Context.MODE_PRIVATE)
                    .getLong("search_num", 0);
            for (int i = 0; i < count; i++) {
                int[] range = new int[2];
                range[0] = (int)this.getSharedPreferences(SqlUtils.startBuilder("book").append(bookId).toString(),
                        Context.MODE_PRIVATE).getLong(
                    SqlUtils.concatWithInt("search_item0", i), 0);
                range[1] = (int)this.getSharedPreferences(SqlUtils.startBuilder("book").append(bookId).toString(),
                        Context.MODE_PRIVATE).getLong(
                    SqlUtils.concatWithInt("search_item1", i), 0);
                searchRanges.add(range);
            }
            // The keywords are restored so setupSearchView can put them back in the search box.
            searchKey = this.getSharedPreferences(SqlUtils.startBuilder("book").append(bookId).toString(),
                    Context.MODE_PRIVATE).getString("search_key", "");
        }

        //初次，根据参数，默认显示
        switch (lastAccessType) {
            // Types 2 and 1 resume the browse or search view. The default branch shows the readme
            // text with all four browse arrows hidden.
            case 2:
                setupBrowseView();
                break;
            case 1:
                setupSearchView();
                break;
            default:
                showBrowserLayout();
                findViewById(R.id.pre_browser).setVisibility(View.INVISIBLE);
                findViewById(R.id.next_browser).setVisibility(View.INVISIBLE);
                SqlUtils.setVisibilityPair(this, R.id.begin_browser, View.INVISIBLE, R.id.end_browser, View.INVISIBLE);

                EditText text = (EditText) findViewById(R.id.browserview_body_text_edittext);
                text.setText(R.string.bookview_readme);
                break;
        }
    }

    @Override
    public void onPause()
    {
        // The sensor listener is released while the screen is paused and registered again in
        // onResume.
        shakeDetector.sensorManager.unregisterListener(shakeDetector);

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        String key = "runSpeed";
        // Shake threshold from settings. A value of 0 or less falls back to 1000.
        long value = PrefsUtil.getLong(getApplicationContext(), "specalSet", key);
        if(value<=0)value=1000;
        shakeDetector.threshold = (int)value;
        shakeDetector.register();
    }

    //显示浏览或修改界面
    public final void setupBrowseView() {
        // Edit mode: sets the title, then switches the visible views.
        if (modifyMode) { //修改模式
            ((TextView) findViewById(R.id.bookview_title)).setText(bookName + " - 修改");
            // With no text file loaded, a draft paragraph is appended so there is something to
            // edit. It has bookId and bodyId -1 and an empty fileName, and saveModify turns it
            // into a real paragraph. bodyText becomes one space, so this runs only once.
            if(bodyText.isEmpty()) {//空白资料，显示草稿纸
                bodyText = " ";
                BookDao.BookBody bb = (new BookDao()).new BookBody();
                bb.fileName = "";
                bb.beginPos = 0;
                bb.endPos = bodyText.length();
                bb.fileType = 1;
                bb.bodyId = -1;
                bb.bookId = -1;
                bodies.add(bb);
            }
            // Hides the browse and search views and shows the edit text, edit image and edit
            // controls. loadBody then hides whichever of the text or image does not apply.
            SqlUtils.setVisibilityPair(this, R.id.browserview_body_text_edittext, View.GONE, R.id.browserview_body_image, View.GONE);
            SqlUtils.setVisibilityPair(this, R.id.browser_control_bar, View.GONE, R.id.searchview_body_text_edittext, View.GONE);
            SqlUtils.setVisibilityPair(this, R.id.search_control_bar, View.GONE, R.id.modifyview_body_text_edittext, View.VISIBLE);
            SqlUtils.setVisibilityPair(this, R.id.modifyview_body_image, View.VISIBLE, R.id.modify_control_bar, View.VISIBLE);
        } else { //显示模式
            ((TextView) findViewById(R.id.bookview_title)).setText(bookName + " - 浏览");
            showBrowserLayout();
        }

        // Body ids of 0 or less count as unset and fall back to the first paragraph. With an empty
        // list nothing is loaded and the arrows keep their state.
        if (browserBodyId <= 0) {
            if (bodies.size() == 0) return;    //无内容

            browserBodyId = bodies.get(0).bodyId;  //默认从首个开始
        }
        loadBody(browserBodyId);

        // Only browsing stores the position in bookname; editing does not.
        if (!modifyMode){
            SqlUtils.execAndCommit(SqlUtils.openTransaction(context), "update bookname set browser_body_id=? where book_id=?",
                new Object[]{browserBodyId, bookId});
        }

        int size = bodies.size();
        Button preBtn, nextBtn;
        if (modifyMode) {
            preBtn = (Button) findViewById(R.id.pre_modify);
            nextBtn = (Button) findViewById(R.id.next_modify);
        } else {
            preBtn = (Button) findViewById(R.id.pre_browser);
            nextBtn = (Button) findViewById(R.id.next_browser);
        }

        // An empty list hides both arrows. This check is reached only when browserBodyId was
        // already set, because an unset id returns earlier.
        if (size == 0) {
            preBtn.setVisibility(View.INVISIBLE);
            nextBtn.setVisibility(View.INVISIBLE);
            return;
        }

        // Arrows are hidden by comparing body ids with the first and last entries, so ids are
        // expected to be unique within the list.
        if (browserBodyId == bodies.get(0).bodyId) {
            //首段显示
            preBtn.setVisibility(View.INVISIBLE);
        } else {
            preBtn.setVisibility(View.VISIBLE);
        }
        if (browserBodyId == bodies.get(size - 1).bodyId) {
            //末端显示
            nextBtn.setVisibility(View.INVISIBLE);
        } else {
            nextBtn.setVisibility(View.VISIBLE);
        }
    }

    //弹出菜单按钮响应
    public static void onMoreClicked(BookView bookView, View view) {
        // Thin static entry used by the more button; it just opens the popup menu.
        bookView.showPopupMenu();
    }

    //将指定段落之后各段落的起止位置平移delta
    public final void shiftPositions(int bodyId, int delta) {
        // Finds the index of bodyId, then moves every later paragraph by delta. For example,
        // ranges 0..9, 10..19 and 20..29 with delta -10 after the middle one turn the last into
        // 10..19. If bodyId is not in the list, the start index passes the end and nothing
        // changes.
        int size = bodies.size();
        int beginIndex = 0;
        while (beginIndex < size) {
            if (bodies.get(beginIndex).bodyId == bodyId) break;
            ++beginIndex;
        }
        ++beginIndex;
        while (beginIndex < size) {
            BookBody bb = bodies.get(beginIndex);
            bb.beginPos += delta;
            bb.endPos += delta;
            ++beginIndex;
        }
    }

    /**
     * Finds the paragraph by body id with a linear scan, records its index in currentIndex, and
     * shows it in the browse or edit view according to modifyMode.
     */
    public final void loadBody(int bodyId) {
        BookBody bb = null;
        int size = bodies.size();
        int bindex = 0;
        while (bindex < size) {
            bb = bodies.get(bindex);
            if (bb.bodyId == bodyId) break;
            ++bindex;
        }
        // For an unknown id, currentIndex becomes -1 and the view is left unchanged.
        if (bindex == size) {
            currentIndex = -1;
            return;
        }

        // When called after a delete, this index also marks where the removed paragraph used to
        // be.
        currentIndex = bindex;  //已删除时用来记录删除前的位置

        //读取正文
        switch (bb.fileType) {
            case 1:
                try {
                    byte[] data = null;
                    //如果出错则不尝试加载文件内容显示
                    if (!errorShow) {
                        // Ranges are inclusive byte offsets, so the length is endPos - beginPos +
                        // 1. For example, 10..19 reads 10 bytes.
                        data = new byte[bb.endPos - bb.beginPos + 1];
                        // All three markers together identify the draft paragraph, which has no
                        // file and shows as empty text.
                        if(bb.bookId==-1 &&
                                bb.bodyId==-1 && bb.fileName.isEmpty())
                        {
                            data = new String().getBytes();
                        }
                        else {
                            //以doc/txt格式存储的文本拼接出完整的文件
                            RandomAccessFile raf = new RandomAccessFile(bb.fileName, "r");
                            raf.seek(bb.beginPos);
                            raf.read(data, 0, bb.endPos - bb.beginPos + 1);
                            raf.close();
                        }
                    }
                    if (modifyMode) {
                        // Without this, the setText below would mark the paragraph as changed.
                        skipTextWatch = true;
                        findViewById(R.id.modifyview_body_text_edittext).setVisibility(View.VISIBLE);
                        findViewById(R.id.modifyview_body_image).setVisibility(View.GONE);
                        // In error mode, data stays null, so the full bodyText is shown instead of
                        // a file slice.
                        if (!errorShow) {
                            //仅加载文件内容
                            EditText text = (EditText) findViewById(R.id.modifyview_body_text_edittext);
                            text.setText(new String(data));
                        }
                        else
                        {
                            //加载完整内容
                            EditText text = (EditText) findViewById(R.id.modifyview_body_text_edittext);
                            text.setText(bodyText);
                        }
                    } else {
                        findViewById(R.id.browserview_body_text_edittext).setVisibility(View.VISIBLE);
                        findViewById(R.id.browserview_body_image).setVisibility(View.GONE);
                        // Same choice between file slice and full text for the browse view, which
                        // is then made read-only.
                        if (!errorShow) {
                            //仅加载文件内容
                            EditText text = (EditText) findViewById(R.id.browserview_body_text_edittext);
                            text.setText(new String(data));
                        }
                        else
                        {
                            //加载完整内容
                            EditText text = (EditText) findViewById(R.id.browserview_body_text_edittext);
                            text.setText(bodyText);
                        }
                        EditText text = (EditText) findViewById(R.id.browserview_body_text_edittext);
                        // Removing the key listener makes the browse text read-only while it can
                        // still scroll.
                        text.setKeyListener(null);
                    }
                } catch (Exception ex) {
                }
                // Read failures are swallowed above, which leaves the previous text on screen.
                break;
            // Image paragraph: the file is decoded and fitted to the image view of the active
            // mode, and the matching text view is hidden.
            case 2:
                Bitmap bitmap = null;
                if (modifyMode) {
                    SqlUtils.setVisibilityPair(this, R.id.modifyview_body_image, View.VISIBLE, R.id.modifyview_body_text_edittext, View.GONE);
                    // The bitmap size is taken straight from the decode result, so the file has to
                    // decode.
                    bitmap = BitmapFactory.decodeFile(bb.fileName);
                    ((FullImage) findViewById(R.id.modifyview_body_image)).setImageBitmap(bitmap);
                    ((FullImage) findViewById(R.id.modifyview_body_image)).fitToView(bitmap.getWidth(), bitmap.getHeight());
                } else {
                    SqlUtils.setVisibilityPair(this, R.id.browserview_body_image, View.VISIBLE, R.id.browserview_body_text_edittext, View.GONE);
                    bitmap = BitmapFactory.decodeFile(bb.fileName);
                    ((FullImage) findViewById(R.id.browserview_body_image)).setImageBitmap(bitmap);
                    ((FullImage) findViewById(R.id.browserview_body_image)).fitToView(bitmap.getWidth(), bitmap.getHeight());
                }
                break;
        }
    }

    /**
     * Does nothing when there are no changes. Save writes through saveModify and discard only
     * clears the flag; neither path reloads the editor or goes on with the action that triggered
     * the prompt.
     */
    public final void askSaveChanges() {
        if (!contentChanged) return;
        final AlertDialog dialog = new AlertDialog.Builder(BookView.this)
                .setTitle("保存修改")
                .setMessage("当前显示资料已经修改，是否保存？")
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        saveModify(BookView.this);
                    }
                })
                .setNegativeButton("放弃", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Discarding only clears the flag, so the next navigation or return goes
                        // through while the editor text stays as typed until a paragraph is
                        // loaded.
                        contentChanged = false;
                    }
                }).create();
        // Colors are applied on show, once the buttons exist. Here save is blue and discard is
        // red, the reverse of the delete dialog.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLUE);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.RED);
            }
        });
        dialog.show();
    }

    // bodyText as it is, with the inclusive search range range[0]..range[1] in red; the ranges
    // are offsets into bodyText, so the shown text keeps its line breaks and spaces.
    public SpannableString highlighted(int[] range) {
        // The span end is exclusive, hence range[1] + 1; for example, {0, 6} colors the seven
        // chars 0 to 6.
        SpannableString shown = new SpannableString(bodyText);
        shown.setSpan(new ForegroundColorSpan(Color.RED), range[0], range[1] + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return shown;
    }

    /**
     * Opens the search view either empty, with a usage hint, or on the saved hit restored in
     * onCreate.
     */
    public final void setupSearchView() {
        ((TextView) findViewById(R.id.bookview_title)).setText(bookName + " - 搜索");

        showSearchLayout();

        // currentIndex takes the stored hit index. A negative index means there is no saved
        // search, so a usage hint is shown and both arrows are removed.
        if ((currentIndex = searchBodyId) < 0) {
            //重新搜索
            EditText textView = (EditText) findViewById(R.id.searchview_body_text_edittext);
            textView.setText(Html.fromHtml("<center>" +
                    "<font color='#FF0000'>　　可输入用空格作为间隔的多个关键字进行搜索，如输入“记忆 规律”。</font>" +
                    "</center>"));
            findViewById(R.id.pre_search).setVisibility(View.GONE);
            findViewById(R.id.next_search).setVisibility(View.GONE);
            View view = findViewById(R.id.clear_search_key);
            view.setVisibility(View.INVISIBLE);
            return;
        }
        // Puts the stored keywords back in the box and shows the clear button for them.
        EditText searchKeyText = (EditText) findViewById(R.id.searchEditText);
        searchKeyText.setText(searchKey);
        View clearDownKey = findViewById(R.id.clear_search_key);
        clearDownKey.setVisibility(View.VISIBLE);

        // Restores the saved hit. searchRanges was filled in onCreate from preferences, so its
        // count has to cover searchBodyId.
        int[] range = searchRanges.get(searchBodyId);
        EditText text = (EditText) findViewById(R.id.searchview_body_text_edittext);
        text.setText(highlighted(range));
        text = (EditText) findViewById(R.id.searchview_body_text_edittext);
        // Focus plus the selection below scroll the hit into view.
        text.requestFocus();
        text.setMovementMethod(ScrollingMovementMethod.getInstance());
        text = (EditText) findViewById(R.id.searchview_body_text_edittext);
        text.setSelection(range[0]);//滚动到查找到的内容位置

        int count = searchRanges.size();
        int index = currentIndex;
        // Unlike the step handlers, this hides the arrows with GONE rather than INVISIBLE.
        View lastButton = findViewById(R.id.pre_search);
        if (index == 0) {
            lastButton.setVisibility(View.GONE);
        } else {
            lastButton.setVisibility(View.VISIBLE);
        }
        if (index == count - 1) {
            findViewById(R.id.next_search).setVisibility(View.GONE);
        } else {
            findViewById(R.id.next_search).setVisibility(View.VISIBLE);
        }
    }

    //修改模式下，将草稿纸段落从资料中删除
    public static void removeErrorBody(BookView bookView) {

        // Acts only in modify mode. It removes the first draft entry and empties bodyText, so a
        // later setupBrowseView in modify mode would add a fresh draft.
        if (bookView.modifyMode) {

            int size = bookView.bodies.size();
            //寻找草稿纸段落位置
            for (int i = 0; i < size; i++) {

                BookBody bb = bookView.bodies.get(i);

                if(bb.bookId==-1 &&
                        bb.bodyId==-1 && bb.fileName.isEmpty()) {
                    //删除该段落，并清空对应的文本内容
                    bookView.bodies.remove(i);

                    bookView.bodyText = "";

                    break;
                }
            }
        }
    }

    //选中上一段
    public static void showPrevious(BookView bookView) {

        // Precondition: currentIndex is at least 1. Hiding the previous arrow on the first
        // paragraph keeps this true.
        bookView.browserBodyId = bookView.bodies.get(bookView.currentIndex - 1).bodyId;
        bookView.loadBody(bookView.browserBodyId);
        //更新位置记录
        if(!bookView.modifyMode&&!bookView.errorShow){
            // The browse position is stored only while browsing real content, not in modify or
            // error mode.
            SqlUtils.execAndCommit(SqlUtils.openTransaction(bookView.context), "update bookname set browser_body_id=? where book_id=?",
                    new Object[]{bookView.browserBodyId, bookView.bookId});
        }
        int size = bookView.bodies.size();
        Button preBtn, nextBtn;
        if (bookView.modifyMode) {
            preBtn = (Button) bookView.findViewById(R.id.pre_modify);
            nextBtn = (Button) bookView.findViewById(R.id.next_modify);
        } else {
            preBtn = (Button) bookView.findViewById(R.id.pre_browser);
            nextBtn = (Button) bookView.findViewById(R.id.next_browser);
        }
        // Recomputes both arrows from the new position, using the same first/last rule as
        // setupBrowseView.
        if (bookView.browserBodyId == bookView.bodies.get(0).bodyId) {
            //首段显示
            preBtn.setVisibility(View.INVISIBLE);
        } else {
            preBtn.setVisibility(View.VISIBLE);
        }
        if (bookView.browserBodyId == bookView.bodies.get(size - 1).bodyId) {
            //末端显示
            nextBtn.setVisibility(View.INVISIBLE);
        } else {
            nextBtn.setVisibility(View.VISIBLE);
        }
    }

    //选中下一段
    public static void showNext(BookView bookView) {

        // Precondition: currentIndex is below the last index. Hiding the next arrow on the last
        // paragraph keeps this true.
        bookView.browserBodyId = bookView.bodies.get(bookView.currentIndex + 1).bodyId;
        bookView.loadBody(bookView.browserBodyId);
        //更新位置记录
        if(!bookView.modifyMode&&!bookView.errorShow){
            // Same storage rule as showPrevious: not in modify or error mode.
            SqlUtils.execAndCommit(SqlUtils.openTransaction(bookView.context), "update bookname set browser_body_id=? where book_id=?",
                    new Object[]{bookView.browserBodyId, bookView.bookId});
        }
        int size = bookView.bodies.size();
        Button preBtn, nextBtn;
        if (bookView.modifyMode) {
            preBtn = (Button) bookView.findViewById(R.id.pre_modify);
            nextBtn = (Button) bookView.findViewById(R.id.next_modify);
        } else {
            preBtn = (Button) bookView.findViewById(R.id.pre_browser);
            nextBtn = (Button) bookView.findViewById(R.id.next_browser);
        }
        if (bookView.browserBodyId == bookView.bodies.get(0).bodyId) {
            //首段显示
            preBtn.setVisibility(View.INVISIBLE);
        } else {
            preBtn.setVisibility(View.VISIBLE);
        }
        if (bookView.browserBodyId == bookView.bodies.get(size - 1).bodyId) {
            //末端显示
            nextBtn.setVisibility(View.INVISIBLE);
        } else {
            nextBtn.setVisibility(View.VISIBLE);
        }
    }

    //选中第一段
    public static void showFirst(BookView bookView) {

        // Needs a non-empty list. The position is stored whenever the view is not in modify mode.
        bookView.browserBodyId = bookView.bodies.get(0).bodyId;
        bookView.loadBody(bookView.browserBodyId);
        //更新位置记录
        if(!bookView.modifyMode){
            SqlUtils.execAndCommit(SqlUtils.openTransaction(bookView.context), "update bookname set browser_body_id=? where book_id=?",
                    new Object[]{bookView.browserBodyId, bookView.bookId});
        }
        int size = bookView.bodies.size();
        Button preBtn, nextBtn;
        if (bookView.modifyMode) {
            preBtn = (Button) bookView.findViewById(R.id.pre_modify);
            nextBtn = (Button) bookView.findViewById(R.id.next_modify);
        } else {
            preBtn = (Button) bookView.findViewById(R.id.pre_browser);
            nextBtn = (Button) bookView.findViewById(R.id.next_browser);
        }
        if (bookView.browserBodyId == bookView.bodies.get(0).bodyId) {
            //首段显示
            preBtn.setVisibility(View.INVISIBLE);
        } else {
            preBtn.setVisibility(View.VISIBLE);
        }
        if (bookView.browserBodyId == bookView.bodies.get(size - 1).bodyId) {
            //末端显示
            nextBtn.setVisibility(View.INVISIBLE);
        } else {
            nextBtn.setVisibility(View.VISIBLE);
        }
    }

    //选中最后一段
    public static void showLast(BookView bookView) {
        // Needs a non-empty list. The last entry becomes the shown paragraph and, outside modify
        // mode, the stored position.
        bookView.browserBodyId = bookView.bodies.get(bookView.bodies.size() - 1).bodyId;
        bookView.loadBody(bookView.browserBodyId);
        //更新位置记录
        if(!bookView.modifyMode){
            SqlUtils.execAndCommit(SqlUtils.openTransaction(bookView.context), "update bookname set browser_body_id=? where book_id=?",
                    new Object[]{bookView.browserBodyId, bookView.bookId});
        }
        int size = bookView.bodies.size();
        Button preBtn, nextBtn;
        if (bookView.modifyMode) {
            preBtn = (Button) bookView.findViewById(R.id.pre_modify);
            nextBtn = (Button) bookView.findViewById(R.id.next_modify);
        } else {
            preBtn = (Button) bookView.findViewById(R.id.pre_browser);
            nextBtn = (Button) bookView.findViewById(R.id.next_browser);
        }
        if (bookView.browserBodyId == bookView.bodies.get(0).bodyId) {
            //首段显示
            preBtn.setVisibility(View.INVISIBLE);
        } else {
            preBtn.setVisibility(View.VISIBLE);
        }
        if (bookView.browserBodyId == bookView.bodies.get(size - 1).bodyId) {
            //末端显示
            nextBtn.setVisibility(View.INVISIBLE);
        } else {
            nextBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the modify editor's text into the current paragraph's slice of its text file.
     * contentChanged and the stored search and browse positions are cleared before the file is
     * touched, so they stay cleared even if the file work below throws. Returns false when the
     * file or the positions could not be written.
     */
    public static boolean saveModify(BookView bookView) {
        //关闭修改状态
        bookView.contentChanged = false;
        //终止当前的查找
        bookView.searchBodyId = -1;
        bookView.browserBodyId = -1;

        // Search offsets may no longer fit the edited text, so the stored search index is reset to
        // -1.
        SQLiteDatabase db = SqlUtils.openTransaction(bookView.context);
        db.execSQL("update bookname set search_body_id = -1 where book_id = " + bookView.bookId);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        // The stored browse position is cleared as well; the caller gets -1 back unless the user
        // navigates again.
        SqlUtils.execAndCommit(SqlUtils.openTransaction(bookView.context),
                "update bookname set browser_body_id=? where book_id=?",
                new Object[]{-1, bookView.bookId});

        //保存内容到文件
        BookBody curBody = bookView.bodies.get(bookView.currentIndex);
        // Only text paragraphs are written. For image paragraphs nothing is saved and true is
        // returned.
        if (curBody.fileType == 1) {
            try{
                // The draft has no file yet. A new paragraph holding one space is made through
                // saveTextToBook and put in its list slot, and its range is then rewritten below
                // with the editor text.
                if(curBody.bookId==-1 &&
                        curBody.bodyId==-1 && curBody.fileName.isEmpty())
                {
                    //草稿纸内容，先生成新段落
                    CameraActivity2 oc = new CameraActivity2();
                    oc.savePath = bookView.getFilesDir().getAbsolutePath();
                    oc.ocrText = " ";
                    BookBody newBody =
                            oc.saveTextToBook(bookView.getApplicationContext(),
                            bookView.bookName,bookView.bookId);
                    bookView.bodies.remove(bookView.currentIndex);
                    bookView.bodies.add(bookView.currentIndex, newBody);
                    curBody = newBody;
                }
                //以doc/txt格式存储的文本拼接出完整的文件
                RandomAccessFile raf = new RandomAccessFile(curBody.fileName, "rw");
                raf.seek(curBody.beginPos);
                EditText text = (EditText) bookView.findViewById(R.id.modifyview_body_text_edittext);
                // Platform-charset bytes, matching how bodyText is encoded and decoded around this
                // step.
                byte[] data = text.getText().toString().getBytes();
                // For example, an old range of 10..19 (10 bytes) with 15 new bytes gives delta 5.
                int delta = data.length - (curBody.endPos - curBody.beginPos + 1);
                // Writes the new text at beginPos; in the example it fills 10..24.
                raf.write(data);
                int newFileLength = curBody.beginPos + data.length;
                // Appends the old tail taken from bodyText. With a 100-byte file, bytes 20..99 go
                // to 25..104, making newFileLength 25 + 80 = 105.
                if (curBody.endPos + 1 < bookView.bodyText.getBytes().length) {
                    byte[] d = bookView.bodyText.getBytes();
                    raf.write(d, curBody.endPos + 1, d.length - curBody.endPos - 1);
                    newFileLength += d.length - curBody.endPos - 1;
                }
                //截去现有文件内容，已截取的正确的文件长度内容（后面多余的内容被截掉）
                raf.setLength(newFileLength);
                // Rereads the whole file so bodyText reflects the edit for the next save, delete
                // or search.
                raf.seek(0);
                byte[] d = new byte[newFileLength];
                raf.read(d,0,newFileLength);
                bookView.bodyText = new String(d);
                //关闭文件
                raf.close();
                //根据差量修改所在段落指针，段落后的指针也相应修改
                bookView.shiftPositions(curBody.bodyId, delta);
                // shiftPositions moves only later paragraphs, so the edited paragraph's end is
                // extended here: 19 + 5 = 24.
                curBody.endPos += delta;

                //记录指针到数据库
                SQLiteDatabase dbb = new BookDatabaseHelper(bookView.getApplicationContext()).getReadableDatabase();
                // All ranges are written back in one transaction, matched by book_id and body_id.
                dbb.beginTransaction();

                int num = bookView.bodies.size();
                for (int i = 0; i < num; i++) {
                    BookBody bb = bookView.bodies.get(i);
                    dbb.execSQL("update bookbody set begin_pos=?,end_pos=? where book_id=? and body_id=?",
                            new Object[]{bb.beginPos, bb.endPos, bb.bookId, bb.bodyId});
                }

                dbb.setTransactionSuccessful();
                dbb.endTransaction();
                dbb.close();
            }catch (Exception ex){
                // Any failure returns false. The flag and the stored positions stay cleared.
                return false;
            }
        }
        return true;
    }

    /**
     * Finds places where the space-separated keywords occur near each other in bodyText, ranks
     * them, stores them, and shows the best one in the search view.
     */
    public static void doSearch(BookView bookView) {
        // Old results are dropped first, so a search with no hits leaves none behind.
        bookView.searchBodyId = -1;
        bookView.currentIndex = -1;
        bookView.searchRanges.clear();

        //关软键盘
        InputMethodManager imm = (InputMethodManager) bookView.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard so the result text is not covered.
        if (imm != null) {
            imm.hideSoftInputFromWindow(bookView.findViewById(R.id.searchEditText).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        bookView.showSearchLayout();

        EditText editText = (EditText) bookView.findViewById(R.id.searchview_body_text_edittext);
        editText.setText("");

        bookView.findViewById(R.id.pre_search).setVisibility(View.INVISIBLE);
        bookView.findViewById(R.id.next_search).setVisibility(View.INVISIBLE);

        //查找处理开始

        //支持查找多个关键字，空格分开
        bookView.searchKey = ((EditText) bookView.findViewById(R.id.searchEditText)).getText().toString();
        // Splits on single spaces. Two spaces in a row, or an empty field, yield an empty keyword,
        // which never counts as a hit.
        String[] keywords = bookView.searchKey.split("\\ ");
        //每个关键字出现的相关位置
        int numKey = keywords.length;
        // keyPos[i] holds keyword i's next position from startIndex, or -1 for a miss.
        int[] keyPos = new int[numKey];

        List<int[]> allPossibleRanges = new ArrayList<int[]>();
        // Offsets are chars in bodyText, which highlighted uses directly.
        int size = bookView.bodyText.length();
        int startIndex = 0;
        int hitKeys = 0;
        //每次从上次命中的最小位置后一个字符继续查找，直到文本尾或者查不到
        while (startIndex < size) {
            hitKeys = 0;
            for (int i = 0; i < numKey; i++) {
                //记录各个关键字的命中位置（-1代表未命中，没查到内容）
                keyPos[i] = keywords[i].isEmpty() ? -1 : bookView.bodyText.indexOf(keywords[i], startIndex);
                // hitKeys counts keywords found in this round; 0 ends the search.
                if (keyPos[i] >= 0) ++hitKeys;
            }
            //没有任何关键字命中，中断所有查找
            if (hitKeys == 0) break;

            //位置排序，关键字随位置一起交换
            for (int i = 0; i < numKey; i++) {
                // Sorts positions ascending and swaps the keywords with them. Misses (-1) sort
                // first, so the hits form a tail in text order.
                for (int j = i + 1; j < numKey; j++) {
                    if (keyPos[j] < keyPos[i]) {
                        int pos = keyPos[i];
                        keyPos[i] = keyPos[j];
                        keyPos[j] = pos;
                        String keyword = keywords[i];
                        keywords[i] = keywords[j];
                        keywords[j] = keyword;
                    }
                }
            }

            //前后关键字间隔不大于200字则有效，否则剔除
            for (int i = 1; i < numKey; i++) {
                // Once two neighbouring hits are more than 200 chars apart, that hit and all later
                // ones are dropped and hitKeys is reduced. For example, with hits at 0, 150 and
                // 400, 400 - 150 = 250, so only 0 and 150 count. Misses before the first hit are
                // skipped by the keyPos[i - 1] >= 0 test.
                if (keyPos[i - 1] >= 0 && (keyPos[i] - keyPos[i - 1]) > 200) {
                    //清理后面的关键字范围
                    for (int j = i; j < numKey; j++) {
                        keyPos[j] = -1;
                        --hitKeys;
                    }
                    break;
                }
            }

            // range is {hits, spread, start, end}. Spread is the sum of distances between every
            // pair of kept hits, so tighter clusters score lower.
            int[] range = new int[4];
            range[0] = hitKeys;  //命中关键字数量
            range[1] = 0;  //关键字范围
            //查找最小位置
            range[2] = size;  //命中起始位置
            range[3] = -1;  //命中结束位置
            //统计各个关键字的出现位置得到节点得到范围（第一个关键字出现位置至最后关键字出现位置的范围）
            for (int i = 0; i < numKey; i++) {
                if (keyPos[i] >= 0) {
                    if (keyPos[i] < range[2]) range[2] = keyPos[i];
                    for (int j = i + 1; j < numKey; j++) {
                        if (keyPos[j] < 0) continue;
                        // For example, hits at 0, 5 and 9 give a spread of 5 + 9 + 4 = 18.
                        range[1] += Math.abs(keyPos[i] - keyPos[j]);
                    }
                }
            }
            // The next round starts one char after the earliest kept hit, so the loop always
            // advances.
            startIndex = range[2] + 1;
            //查找命中位置范围
            int iBeg = -1, iEnd = -1;
            for (int i = 0; i < numKey; i++) {
                if (keyPos[i] < 0) continue;
                if (iBeg < 0) {
                    iBeg = keyPos[i];
                    iEnd = iBeg + keywords[i].length() - 1;
                } else {
                    if (keyPos[i] < iBeg) iBeg = keyPos[i];
                    if (keyPos[i] > iEnd) iEnd = keyPos[i] + keywords[i].length() - 1;
                }
            }
            range[2] = iBeg;
            range[3] = iEnd;

            //记录所有命中范围
            allPossibleRanges.add(range);
        }

        // An alias, not a copy: removals below also change allPossibleRanges.
        List<int[]> distinctRanges = allPossibleRanges;
        //删除交叉范围
        int ran = distinctRanges.size();
        // Drops a range when another range with more hits fully contains its span. In the example,
        // {1, 0, 5, 6} lies inside {2, 5, 0, 6} and is dropped.
        for (int i = 0; i < ran; i++)
        {
            int[] ca = distinctRanges.get(i);

            int j = 0;
            for (; j < ran; j++)
            {
                int[] cb = distinctRanges.get(j);
                //独立的匹配段落不考虑
                if (ca[0] < cb[0])
                {
                    //起始点和终点都在其它范围内，删除
                    if (ca[2] >= cb[2] && ca[3] <= cb[3])
                    {
                        break;
                    }
                }
            }
            //有重叠范围，删除
            if (j < ran)
            {
                distinctRanges.remove(i);
                // Stepping i and ran back keeps the scan on the entry that moved into slot i.
                --i;
                --ran;
            }
        }

        //按命中关键字数量和关键字间距排序
        int count = distinctRanges.size();
        // Selection by repeated maximum: most hits first, then the smaller spread, with the
        // earlier range winning a full tie. Each pick keeps only its {start, end} and is removed
        // from the candidates.
        for (; count > 0; count--) {
            int[] range = distinctRanges.get(0);
            int pos = 0;
            for (int i = 1; i < count; i++) {
                int[] r = distinctRanges.get(i);
                if (r[0] >= range[0] && (r[0] > range[0] || (r[0] == range[0] && r[1] < range[1]))) {
                    range = r;
                    pos = i;
                }
            }
            int[] r = new int[2];
            r[0] = range[2];
            r[1] = range[3];
            bookView.searchRanges.add(r);
            distinctRanges.remove(pos);
        }

        //查找处理结束

        int num = bookView.searchRanges.size();
        int[] range;
        // With no hits, a message is shown and -1 is stored as the search index. Preferences keep
        // the previous search's data.
        if (num == 0) {
            EditText textView = (EditText) bookView.findViewById(R.id.searchview_body_text_edittext);
            textView.setText(Html.fromHtml("<center><font color='#FF0000'>没有找到相关内容</font></center>"));
            SQLiteDatabase db = SqlUtils.openTransaction(bookView.context);
            db.execSQL("update bookname set search_body_id = " + bookView.searchBodyId + " where book_id = " + bookView.bookId);
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        } else {
            // The first ranked hit is shown first.
            bookView.searchBodyId = 0;
            bookView.currentIndex = 0;

            // currentIndex is 0 here, so previous is always hidden and next shows only when there
            // is more than one hit.
            if (bookView.currentIndex == 0) {
                bookView.findViewById(R.id.pre_search).setVisibility(View.INVISIBLE);
            } else {
                bookView.findViewById(R.id.pre_search).setVisibility(View.VISIBLE);
            }
            if (bookView.currentIndex == num - 1) {
                bookView.findViewById(R.id.next_search).setVisibility(View.INVISIBLE);
            } else {
                bookView.findViewById(R.id.next_search).setVisibility(View.VISIBLE);
            }

            SQLiteDatabase db = SqlUtils.openTransaction(bookView.context);
            db.execSQL("update bookname set search_body_id = " + bookView.searchBodyId + " where book_id = " + bookView.bookId);
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();

            //记录命中段落
            String key = "book" + bookView.bookId;
            String subKeyA = "search_num";
            // The count, the pairs and the keywords go to the book's preferences, which onCreate
            // reads back to resume this search.
            PrefsUtil.putLong(bookView, key, subKeyA, num);
            for (int i = 0; i < num; i++) {
                PrefsUtil.putLong(bookView,
                        SqlUtils.startBuilder("book").append(bookView.bookId).toString(),
                        SqlUtils.concatWithInt("search_item0", i),
                        bookView.searchRanges.get(i)[0]);
                PrefsUtil.putLong(bookView,
                        "book" + bookView.bookId,
                        SqlUtils.concatWithInt("search_item1", i),
                        bookView.searchRanges.get(i)[1]);
            }
            PrefsUtil.putString(bookView,
                    SqlUtils.startBuilder("book").append(bookView.bookId).toString(),
                    "search_key",
                    bookView.searchKey);

            // Shows and scrolls to the top-ranked hit, the same way setupSearchView does when
            // resuming.
            range = bookView.searchRanges.get(bookView.searchBodyId);
            EditText text = (EditText) bookView.findViewById(R.id.searchview_body_text_edittext);
            text.setText(bookView.highlighted(range));
            text = (EditText) bookView.findViewById(R.id.searchview_body_text_edittext);
            text.requestFocus();
            text.setMovementMethod(ScrollingMovementMethod.getInstance());
            text = (EditText) bookView.findViewById(R.id.searchview_body_text_edittext);
            text.setSelection(range[0]);//滚动到查找到的内容位置
        }
    }

    /**
     * Drops a menu below the more button with search, browse and modify entries; in error mode
     * only search and browse are shown.
     */
    public final void showPopupMenu() {

        //加载资料模式弹出菜单
        View popView = LayoutInflater.from(context).inflate(R.layout.bookview_popup_menu, null);
        if (errorShow) {
            //出错模式隐藏
            popView.findViewById(R.id.modify).setVisibility(View.GONE);
        }

        // Focusable popup sized to its content.
        PopupWindow pop = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        //设置背景后点击弹窗外部可关闭
        pop.setBackgroundDrawable(new ColorDrawable());
        // Touches reaching the popup first go to a listener that holds this activity.
        pop.setTouchInterceptor(new BookViewTouchListener(this));
        pop.showAsDropDown((ImageButton) findViewById(R.id.more), 0, 0);
        // Each entry gets a listener holding the activity and the popup.
        popView.findViewById(R.id.search).setOnClickListener(new AccessType1ClickListener(this, pop));
        popView.findViewById(R.id.browser).setOnClickListener(new AccessType2ClickListener(this, pop));
        // In error mode the modify entry stays hidden and gets no listener.
        if (!errorShow) {
            popView.findViewById(R.id.modify).setOnClickListener(new AccessType4ClickListener(this, pop));
        }
    }

    /**
     * Hides the browse and edit views and shows the search text and its bar. The search text
     * becomes read-only by clearing its key listener.
     */
    public final void showSearchLayout() {
        //显示查找布局
        SqlUtils.setVisibilityPair(this, R.id.browserview_body_text_edittext, View.GONE, R.id.browserview_body_image, View.GONE);
        SqlUtils.setVisibilityPair(this, R.id.browser_control_bar, View.GONE, R.id.modifyview_body_text_edittext, View.GONE);
        SqlUtils.setVisibilityPair(this, R.id.modifyview_body_image, View.GONE, R.id.modify_control_bar, View.GONE);
        SqlUtils.setVisibilityPair(this, R.id.searchview_body_text_edittext, View.VISIBLE, R.id.search_control_bar, View.VISIBLE);

        EditText text = (EditText) findViewById(R.id.searchview_body_text_edittext);
        text.setKeyListener(null);
    }

    /**
     * Shows the browse text and image together; loadBody later hides whichever one the paragraph
     * does not use. With no paragraphs, the control bar becomes invisible and the text keeps its
     * key listener.
     */
    public final void showBrowserLayout() {
        //显示浏览布局
        SqlUtils.setVisibilityPair(this, R.id.searchview_body_text_edittext, View.GONE, R.id.search_control_bar, View.GONE);
        SqlUtils.setVisibilityPair(this, R.id.modifyview_body_text_edittext, View.GONE, R.id.modifyview_body_image, View.GONE);
        findViewById(R.id.modify_control_bar).setVisibility(View.GONE);
        int size = bodies.size();
        SqlUtils.setVisibilityPair(this, R.id.browserview_body_text_edittext, View.VISIBLE, R.id.browserview_body_image, View.VISIBLE);

        if (size == 0) {
            findViewById(R.id.browser_control_bar).setVisibility(View.INVISIBLE);
            return;
        } else {
            findViewById(R.id.browser_control_bar).setVisibility(View.VISIBLE);
        }
        EditText text = (EditText) findViewById(R.id.browserview_body_text_edittext);
        text.setKeyListener(null);
    }

    @Override
    public void onBackPressed() {
        // Same rule as the return button: with unsaved edits, only the prompt appears and the
        // screen stays open.
        if (contentChanged) askSaveChanges();
        else {
            Intent intent = new Intent();
            intent.putExtra("BookID", bookId);
            intent.putExtra("LastAccessType", lastAccessType);
            intent.putExtra("BrowerBodyID", browserBodyId);
            intent.putExtra("SearchBodyID", searchBodyId);
            intent.putExtra("RecallBodyID", recallBodyId);
            // Same result extras as the return button. super.onBackPressed then finishes the
            // activity.
            setResult(1, intent);
            super.onBackPressed();
        }
    }

    /**
     * Stops the application's player and recorder before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        ((BaseApplication) getApplicationContext()).stopPlayer();
        ((BaseApplication) getApplicationContext()).stopRecorder();
        super.onDestroy();
    }
}
