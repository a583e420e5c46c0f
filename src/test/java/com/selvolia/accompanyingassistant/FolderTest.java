package com.selvolia.accompanyingassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.book.db.BookDao;
import app.book.db.BookListFragment;
import app.prefs.PrefsUtil;

@RunWith(RobolectricTestRunner.class)
public class FolderTest extends Harness {
    ActivityController<MainActivity> controller;
    MainActivity main;
    BookListFragment list;

    void openMain() {
        PrefsUtil.putString(context(), "acpast_cfg", "getVIPEndDate", "yes");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        list = (BookListFragment) main.fragments.get(0);
    }

    String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    SelectBookNameActivity create(Intent intent, String name, boolean sound) {
        SelectBookNameActivity activity = Robolectric.buildActivity(SelectBookNameActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.new_bookname)).setText(name);
        ((CheckBox) activity.findViewById(R.id.is_sound)).setChecked(sound);
        activity.findViewById(R.id.bookname_ok).performClick();
        return activity;
    }

    /** Taps row 0 of the books page and opens what it starts. */
    ShadowActivity.IntentForResult tapFirstFolder() {
        ListView listView = list.rootView.findViewById(R.id.book_listview);
        shadowOf(listView).populateItems();
        shadowOf(listView).performItemClick(0);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    BookView open(ShadowActivity.IntentForResult started) {
        return Robolectric.buildActivity(BookView.class, started.intent).setup().get();
    }

    void menu(BookView view, int id) {
        view.findViewById(R.id.more).performClick();
        Folders.tapPopup(id);
    }

    /** Leaves the folder by its return button and hands the result to the books page. */
    void leave(BookView view, ShadowActivity.IntentForResult started) {
        view.findViewById(R.id.bookview_return).performClick();
        assertTrue(view.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
    }

    @Test
    public void createFoldersFromThePopupMenu() throws Exception {
        openMain();
        main.findViewById(R.id.plus_icon).performClick();
        Folders.tapPopup(R.id.create_book);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("isOnlyCreate", false));

        create(intent, "", false);
        assertEquals("请输入新的资料名！", ShadowToast.getTextOfLatestToast());
        assertTrue(create(intent, "语文", false).isFinishing());
        create(intent, "语文", false);
        assertEquals("资料名已经存在，请输入新的资料名！", ShadowToast.getTextOfLatestToast());
        Thread.sleep(1000);
        SelectBookNameActivity sound = create(intent, "录音", true);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(sound.isFinishing());
        int soundId = shadowOf(sound).getResultIntent().getIntExtra("BookID", -1);
        assertTrue(new File(BaseApplication.rootDir + "/book" + soundId).isDirectory());

        controller.pause().resume();
        assertEquals(2, list.books.size());
        ListView listView = list.rootView.findViewById(R.id.book_listview);
        assertEquals("语文", text(list.adapter.getView(0, null, listView), R.id.chat_name));
        assertEquals("(录音)录音", text(list.adapter.getView(1, null, listView), R.id.chat_name));
        assertEquals(View.GONE, list.rootView.findViewById(R.id.message).getVisibility());
    }

    @Test
    public void browseTextAndPhotoParagraphsAndReturnToTheSamePlace() throws Exception {
        int id = Folders.folder("数学", false);
        Folders.paragraph("数学", id, 101, "第一段内容。");
        Folders.photo("数学", id, 102);
        Folders.paragraph("数学", id, 103, "第三段内容。");
        openMain();
        ShadowActivity.IntentForResult started = tapFirstFolder();
        BookView view = open(started);
        assertEquals(main.getString(R.string.bookview_readme), text(view, R.id.browserview_body_text_edittext));

        menu(view, R.id.browser);
        assertEquals("第一段内容。", text(view, R.id.browserview_body_text_edittext));
        assertEquals(View.INVISIBLE, view.findViewById(R.id.pre_browser).getVisibility());
        view.findViewById(R.id.next_browser).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.browserview_body_image).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.browserview_body_text_edittext).getVisibility());
        view.findViewById(R.id.end_browser).performClick();
        assertEquals("第三段内容。", text(view, R.id.browserview_body_text_edittext));
        assertEquals(View.INVISIBLE, view.findViewById(R.id.next_browser).getVisibility());
        view.findViewById(R.id.begin_browser).performClick();
        assertEquals("第一段内容。", text(view, R.id.browserview_body_text_edittext));
        view.findViewById(R.id.next_browser).performClick();
        assertEquals(102, new BookDao().loadNames(context()).get(0).browserBodyId);

        leave(view, started);
        assertEquals(2, list.books.get(0).lastAccessType);
        assertEquals(102, list.books.get(0).browserBodyId);
        view = open(tapFirstFolder());
        assertEquals(View.VISIBLE, view.findViewById(R.id.browserview_body_image).getVisibility());
        view.findViewById(R.id.next_browser).performClick();
        assertEquals("第三段内容。", text(view, R.id.browserview_body_text_edittext));
    }

    void search(BookView view, String keys) {
        ((EditText) view.findViewById(R.id.searchEditText)).setText(keys);
        view.findViewById(R.id.search).performClick();
    }

    @Test
    public void searchRanksHighlightsRestoresAndLimitsFreeUsers() throws Exception {
        int id = Folders.folder("笔记", false);
        Folders.paragraph("笔记", id, 201, "记忆力很好。规律地复习能加强记忆规律。");
        openMain();
        ShadowActivity.IntentForResult started = tapFirstFolder();
        BookView view = open(started);
        menu(view, R.id.search);
        search(view, "记忆 规律");
        assertArrayEquals(new int[] {14, 17}, view.searchRanges.get(0));
        assertArrayEquals(new int[] {0, 7}, view.searchRanges.get(1));
        assertArrayEquals(new int[] {6, 15}, view.searchRanges.get(2));
        assertEquals(3, view.searchRanges.size());
        assertTrue(((TextView) view.findViewById(R.id.searchview_body_text_edittext)).getSelectionStart() == 14);
        assertEquals(View.INVISIBLE, view.findViewById(R.id.pre_search).getVisibility());
        view.findViewById(R.id.next_search).performClick();
        assertEquals(1, view.searchBodyId);
        assertEquals(View.VISIBLE, view.findViewById(R.id.pre_search).getVisibility());

        leave(view, started);
        view = open(tapFirstFolder());
        assertEquals("记忆 规律", text(view, R.id.searchEditText));
        assertEquals(1, view.currentIndex);
        assertEquals(0, ((TextView) view.findViewById(R.id.searchview_body_text_edittext)).getSelectionStart());

        search(view, "不存在");
        assertEquals("没有找到相关内容", text(view, R.id.searchview_body_text_edittext));
        search(view, "复习");
        assertArrayEquals(new int[] {9, 10}, view.searchRanges.get(0));
        search(view, "记忆");
        assertEquals("免费用户在1小时内最多允许搜索3次！", dialogMessage());
        assertArrayEquals(new int[] {9, 10}, view.searchRanges.get(0));
    }
}
