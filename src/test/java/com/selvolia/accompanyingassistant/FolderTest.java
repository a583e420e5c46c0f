/*
 * Drives the app's main screens under Robolectric to check folder creation, browsing, search,
 * editing, renaming, deletion, imports and the safe-password flow against the database,
 * preferences and files on disk. Each test seeds folders and preferences through the Folders
 * helpers, then calls openMain, because the books page reads them when MainActivity is set up.
 * Activities that MainActivity starts are not linked to it, so helpers such as open, leave and
 * pickFile build each one from the recorded intent and pass its result back with receiveResult.
 * MediaStoreProvider stands in for the device's media store during file imports, and its static
 * paths are set per test before the provider is created.
 */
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
import java.util.List;

import app.book.db.BookDao;
import app.book.db.BookListFragment;
import app.prefs.PrefsUtil;

@RunWith(RobolectricTestRunner.class)
public class FolderTest extends Harness {
    /**
     * Filled in by openMain; fragments 0 and 1 of MainActivity are the books page and the
     * MyFragment page.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;
    BookListFragment list;

    void openMain() {
        PrefsUtil.putString(context(), "acpast_cfg", "getVIPEndDate", "yes");
        // setup() runs the activity through create, start and resume, so the books page has
        // already loaded its rows when this returns.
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

    /**
     * The same intent can be reused for several attempts, because each call builds a fresh
     * activity. Whether the name was accepted shows up afterwards as a toast, a dialog or the
     * activity finishing, and the caller checks which one happened.
     */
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
        // The shadow ListView has no child rows until populateItems runs, so the click on row 0
        // would find nothing.
        shadowOf(listView).populateItems();
        shadowOf(listView).performItemClick(0);
        // The books page opens a folder for a result, which is why the result intent is needed
        // later by leave.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    BookView open(ShadowActivity.IntentForResult started) {
        // Built from the recorded intent so BookView gets exactly the extras the books page chose.
        return Robolectric.buildActivity(BookView.class, started.intent).setup().get();
    }

    void menu(BookView view, int id) {
        // Opens the overflow popup first, because the menu item ids only exist inside it.
        view.findViewById(R.id.more).performClick();
        Folders.tapPopup(id);
    }

    /** Leaves the folder by its return button and hands the result to the books page. */
    void leave(BookView view, ShadowActivity.IntentForResult started) {
        view.findViewById(R.id.bookview_return).performClick();
        assertTrue(view.isFinishing());
        // Delivers the code and intent BookView set on finishing, so the books page updates its
        // row as it would on a real return.
        shadowOf(main).receiveResult(started.intent, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
    }

    @Test
    public void createFoldersFromThePopupMenu() throws Exception {
        openMain();
        main.findViewById(R.id.plus_icon).performClick();
        // The create item starts SelectBookNameActivity with isOnlyCreate set, which the next
        // lines check.
        Folders.tapPopup(R.id.create_book);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("isOnlyCreate", false));

        // An empty name and a repeated name are refused with toasts, while a new name finishes the
        // activity at once.
        create(intent, "", false);
        assertEquals("请输入新的资料名！", ShadowToast.getTextOfLatestToast());
        assertTrue(create(intent, "语文", false).isFinishing());
        create(intent, "语文", false);
        assertEquals("资料名已经存在，请输入新的资料名！", ShadowToast.getTextOfLatestToast());
        // Keeps the sound folder's creation a second apart from the text folder's.
        Thread.sleep(1000);
        SelectBookNameActivity sound = create(intent, "录音", true);
        // A sound folder asks for confirmation first, and only the positive button finishes it and
        // creates its directory under rootDir.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(sound.isFinishing());
        int soundId = shadowOf(sound).getResultIntent().getIntExtra("BookID", -1);
        assertTrue(new File(BaseApplication.rootDir + "/book" + soundId).isDirectory());

        // Pausing and resuming makes the books page reload, so the two new folders appear in the
        // list.
        controller.pause().resume();
        assertEquals(2, list.books.size());
        ListView listView = list.rootView.findViewById(R.id.book_listview);
        assertEquals("语文", text(list.adapter.getView(0, null, listView), R.id.chat_name));
        // Sound folders are listed with a prefix ahead of their name; the text folder has none.
        assertEquals("(录音)录音", text(list.adapter.getView(1, null, listView), R.id.chat_name));
        assertEquals(View.GONE, list.rootView.findViewById(R.id.message).getVisibility());
    }

    @Test
    public void browseTextAndPhotoParagraphsAndReturnToTheSamePlace() throws Exception {
        // Seeds a text, a photo and a text paragraph starting at body id 101, so the photo is body
        // 102.
        int id = Folders.textPhotoText("数学", 101, "第一段内容。", "第三段内容。");
        openMain();
        ShadowActivity.IntentForResult started = tapFirstFolder();
        BookView view = open(started);
        // Until a mode is chosen from the menu, the text area holds the readme string.
        assertEquals(main.getString(R.string.bookview_readme), text(view, R.id.browserview_body_text_edittext));

        menu(view, R.id.browser);
        assertEquals("第一段内容。", text(view, R.id.browserview_body_text_edittext));
        // On the first paragraph the previous button is hidden, and on the last the next button is
        // hidden.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.pre_browser).getVisibility());
        view.findViewById(R.id.next_browser).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.browserview_body_image).getVisibility());
        // A photo paragraph swaps the text area for the image view.
        assertEquals(View.GONE, view.findViewById(R.id.browserview_body_text_edittext).getVisibility());
        view.findViewById(R.id.end_browser).performClick();
        assertEquals("第三段内容。", text(view, R.id.browserview_body_text_edittext));
        assertEquals(View.INVISIBLE, view.findViewById(R.id.next_browser).getVisibility());
        view.findViewById(R.id.begin_browser).performClick();
        assertEquals("第一段内容。", text(view, R.id.browserview_body_text_edittext));
        view.findViewById(R.id.next_browser).performClick();
        // The position is written to the database as soon as the view moves, before the folder is
        // left.
        assertEquals(102, new BookDao().loadNames(context()).get(0).browserBodyId);

        leave(view, started);
        // The books row picks up the access type and body id from the returned result.
        assertEquals(2, list.books.get(0).lastAccessType);
        assertEquals(102, list.books.get(0).browserBodyId);
        view = open(tapFirstFolder());
        // Reopening resumes on the saved photo paragraph rather than on the readme.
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
        // Body text by index: 记 is at 0 and 14, 规 at 6 and 16, so each key appears twice.
        Folders.paragraph("笔记", id, 201, "记忆力很好。规律地复习能加强记忆规律。");
        openMain();
        ShadowActivity.IntentForResult started = tapFirstFolder();
        BookView view = open(started);
        menu(view, R.id.search);
        search(view, "记忆 规律");
        // Each expected range is a window of character positions, both ends included, that holds
        // both keys. The windows are 14 to 17 (4 wide), 0 to 7 (8 wide) and 6 to 15 (10 wide), so
        // the expected order is narrowest first.
        assertArrayEquals(new int[] {14, 17}, view.searchRanges.get(0));
        assertArrayEquals(new int[] {0, 7}, view.searchRanges.get(1));
        assertArrayEquals(new int[] {6, 15}, view.searchRanges.get(2));
        assertEquals(3, view.searchRanges.size());
        android.text.Spanned shown = (android.text.Spanned) ((TextView) view.findViewById(R.id.searchview_body_text_edittext)).getText();
        android.text.style.ForegroundColorSpan red = shown.getSpans(0, shown.length(), android.text.style.ForegroundColorSpan.class)[0];
        // The highlight span ends one past the inclusive range end, so 14 to 17 becomes 14 to 18,
        // and the cursor is put at 14.
        assertEquals(14, shown.getSpanStart(red));
        assertEquals(18, shown.getSpanEnd(red));
        assertEquals(14, android.text.Selection.getSelectionStart(shown));
        assertEquals(View.INVISIBLE, view.findViewById(R.id.pre_search).getVisibility());
        view.findViewById(R.id.next_search).performClick();
        // After next the view is on the second window, and the previous button shows again.
        assertEquals(1, view.searchBodyId);
        assertEquals(View.VISIBLE, view.findViewById(R.id.pre_search).getVisibility());

        leave(view, started);
        view = open(tapFirstFolder());
        // Reopening the folder restores the keys and the current window, with the cursor at 0.
        assertEquals("记忆 规律", text(view, R.id.searchEditText));
        assertEquals(1, view.currentIndex);
        assertEquals(0, ((TextView) view.findViewById(R.id.searchview_body_text_edittext)).getSelectionStart());

        search(view, "不存在");
        // A search with no match shows a fixed message in the body area.
        assertEquals("没有找到相关内容", text(view, R.id.searchview_body_text_edittext));
        search(view, "复习");
        // 复 is at 9 and 习 at 10, so a single two-character key yields the range 9 to 10.
        assertArrayEquals(new int[] {9, 10}, view.searchRanges.get(0));
        search(view, "记忆");
        // The fourth search in this test is refused with the free-user limit dialog, and the
        // ranges from the previous search are left as they were.
        assertEquals("免费用户在1小时内最多允许搜索3次！", dialogMessage());
        assertArrayEquals(new int[] {9, 10}, view.searchRanges.get(0));
    }

    @Test
    public void searchShowsTextWithBlankLinesAsItIs() throws Exception {
        int id = Folders.folder("课文", false);
        // By index, blank lines take positions 3–4, 10–11 and 15–16, 第二课 takes 12–14, and 夏天
        // starts at 17.
        String body = "第一课\n\n春天来了。\n\n第二课\n\n夏天到了。";
        Folders.paragraph("课文", id, 251, body);
        openMain();
        BookView view = open(tapFirstFolder());
        menu(view, R.id.search);
        search(view, "夏天");
        TextView shown = view.findViewById(R.id.searchview_body_text_edittext);
        // The body is shown unchanged, blank lines included, so selection offsets line up with the
        // stored text.
        assertEquals(body, shown.getText().toString());
        assertEquals(17, shown.getSelectionStart());
        // 了。 occurs at 8 and at 20, so a second window exists and next moves the cursor to its
        // start.
        search(view, "了。");
        view.findViewById(R.id.next_search).performClick();
        assertEquals(view.searchRanges.get(1)[0], shown.getSelectionStart());
        assertEquals("了。", body.substring(shown.getSelectionStart(), shown.getSelectionStart() + 2));
        // The run of spaces still splits the query into two keys: 夏天 at 17–18 and 到了 at 19–20 make
        // the single window 17 to 20.
        search(view, "夏天  到了");
        assertEquals(1, view.searchRanges.size());
        assertArrayEquals(new int[] {17, 20}, view.searchRanges.get(0));
    }

    String file(String folder) throws Exception {
        // Reads a folder's text store as UTF-8; that encoding is what the byte ranges below
        // assume.
        return new String(java.nio.file.Files.readAllBytes(new File(context().getFilesDir(), folder + "/default.txt").toPath()), "UTF-8");
    }

    /**
     * Returns null when no body has that id, and assertArrayEquals then fails on the comparison.
     */
    int[] range(int bookId, int bodyId) {
        for (BookDao.BookBody body : new BookDao().loadBodies(context(), bookId)) {
            if (body.bodyId == bodyId) return new int[] {body.beginPos, body.endPos};
        }
        return null;
    }

    @Test
    public void editSavesShiftsAndDeletesParagraphs() throws Exception {
        // Body 301 is the first text, 302 the picture and 303 the last text.
        int id = Folders.textPhotoText("作文", 301, "甲甲甲", "乙乙乙");
        openMain();
        BookView view = open(tapFirstFolder());
        menu(view, R.id.modify);
        // The editor opens on the last paragraph, and begin_modify moves it to the first.
        assertEquals("乙乙乙", text(view, R.id.modifyview_body_text_edittext));
        view.findViewById(R.id.begin_modify).performClick();
        ((EditText) view.findViewById(R.id.modifyview_body_text_edittext)).setText("甲甲甲甲甲");
        view.findViewById(R.id.next_modify).performClick();
        // Moving away with unsaved changes asks whether to save, and the positive button writes
        // the file.
        assertEquals("当前显示资料已经修改，是否保存？", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("甲甲甲甲甲乙乙乙", file("作文"));
        // Ranges are byte offsets with inclusive ends: five 3-byte characters fill bytes 0 to 14,
        // and the nine bytes of 乙乙乙 move to 15 to 23.
        assertArrayEquals(new int[] {0, 14}, range(id, 301));
        assertArrayEquals(new int[] {15, 23}, range(id, 303));

        view.findViewById(R.id.delete_modify).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Deleting the edited text paragraph removes its bytes, so 303 shifts down to 0 to 8.
        assertEquals("乙乙乙", file("作文"));
        assertArrayEquals(new int[] {0, 8}, range(id, 303));
        assertEquals(View.VISIBLE, view.findViewById(R.id.modifyview_body_image).getVisibility());
        // Deleting the picture paragraph also removes its image file, leaving only the text body.
        File picture = new File(new BookDao().loadBodies(context(), id).get(0).fileName);
        view.findViewById(R.id.delete_modify).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(picture.exists());
        assertEquals(1, new BookDao().loadBodies(context(), id).size());

        ((EditText) view.findViewById(R.id.modifyview_body_text_edittext)).setText("丙");
        view.findViewById(R.id.bookview_return).performClick();
        // Returning with an unsaved edit asks first; the negative button discards the edit, so the
        // file keeps its old text.
        assertFalse(view.isFinishing());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        view.findViewById(R.id.bookview_return).performClick();
        assertTrue(view.isFinishing());
        assertEquals("乙乙乙", file("作文"));
    }

    @Test
    public void failedSaveAndDeleteAreReportedAndDeletingTheLastParagraphLeavesCleanly() throws Exception {
        int id = Folders.folder("日志", false);
        Folders.paragraph("日志", id, 351, "第一段");
        openMain();
        BookView view = open(tapFirstFolder());
        menu(view, R.id.modify);
        File text = new File(context().getFilesDir(), "日志/default.txt");
        File kept = new File(context().getFilesDir(), "日志.txt");
        // Moving default.txt aside and putting a directory in its place makes writes to that path
        // fail.
        assertTrue(text.renameTo(kept) && text.mkdir()); // the text file can't be written
        ((EditText) view.findViewById(R.id.modifyview_body_text_edittext)).setText("改过");
        view.findViewById(R.id.save_modify).performClick();
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
        view.findViewById(R.id.delete_modify).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // A failed delete is reported and leaves the body record in place.
        assertEquals("删除失败", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new BookDao().loadBodies(context(), id).size());

        assertTrue(text.delete() && kept.renameTo(text));
        view.findViewById(R.id.delete_modify).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // With the file restored, deleting the only paragraph empties the folder, and return then
        // finishes without a prompt.
        assertTrue(new BookDao().loadBodies(context(), id).isEmpty());
        view.findViewById(R.id.bookview_return).performClick();
        assertTrue(view.isFinishing());
    }

    @Test
    public void theDraftOfAnEmptyFolderBecomesItsFirstParagraph() throws Exception {
        int id = Folders.folder("空白", false);
        openMain();
        BookView view = open(tapFirstFolder());
        menu(view, R.id.modify);
        ((EditText) view.findViewById(R.id.modifyview_body_text_edittext)).setText("新内容");
        // Saving in a folder with no paragraphs creates body 0 spanning the draft's 9 UTF-8 bytes,
        // 0 to 8.
        view.findViewById(R.id.save_modify).performClick();
        assertEquals("新内容", file("空白"));
        BookDao.BookBody body = new BookDao().loadBodies(context(), id).get(0);
        assertEquals(0, body.beginPos);
        assertEquals(8, body.endPos);
    }

    @Test
    public void renameAndDeleteFolders() throws Exception {
        int textId = Folders.folder("旧名", false);
        Folders.paragraph("旧名", textId, 401, "内容");
        // Keeps the two folders' creation a second apart, with the text folder as row 0 for the
        // menu calls below.
        Thread.sleep(1000);
        int soundId = Folders.folder("默认录音", true);
        // Marks the sound folder as the default, which changes what deleting it does later.
        PrefsUtil.putInt(context(), "SoundBookConfig", "DefaultSoundBookID", soundId);
        openMain();
        File soundDir = new File(BaseApplication.rootDir + "/book" + soundId);
        soundDir.mkdirs();

        // Context item id 1 on row 0 starts UpdateBookNameActivity for a result.
        main.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, Folders.contextItem(0, 1, 0));
        ShadowActivity.IntentForResult rename = shadowOf(main).getNextStartedActivityForResult();
        UpdateBookNameActivity update = Robolectric.buildActivity(UpdateBookNameActivity.class, rename.intent).setup().get();
        assertEquals("旧名", text(update, R.id.name));
        ((EditText) update.findViewById(R.id.name)).setText("");
        update.findViewById(R.id.yes).performClick();
        // An empty name keeps the rename screen open.
        assertFalse(update.isFinishing());
        ((EditText) update.findViewById(R.id.name)).setText("新名");
        update.findViewById(R.id.yes).performClick();
        shadowOf(main).receiveResult(rename.intent, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
        assertEquals("新名", list.books.get(0).title);
        // The new name reaches both the list row and the database.
        assertEquals("新名", new BookDao().loadNames(context()).get(0).bookName);

        main.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, Folders.contextItem(0, 2, 0));
        // Context item id 2 asks for confirmation, then deletes the folder's text file and body
        // records.
        assertEquals("是否删除选择的资料夹？", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(context().getFilesDir(), "新名/default.txt").exists());
        assertTrue(new BookDao().loadBodies(context(), textId).isEmpty());
        assertEquals(1, list.books.size());

        main.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, Folders.contextItem(0, 2, 0));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Deleting the default sound folder resets the preference and
        // BaseApplication.defaultBookId to -1 and removes its book directory.
        assertEquals("默认语音资料夹已经被删除！", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, PrefsUtil.getInt(context(), "SoundBookConfig", "DefaultSoundBookID"));
        assertEquals(-1, BaseApplication.defaultBookId);
        assertFalse(soundDir.exists());
        assertTrue(new BookDao().loadNames(context()).isEmpty());
        // With no folders left, the books page shows the first readme message.
        assertEquals(main.getString(R.string.frame_readme1), text(list.rootView, R.id.message));
    }

    @Test
    public void aRenamedFolderKeepsItsFilesWithLaterSaves() throws Exception {
        int id = Folders.folder("历史", false);
        Folders.paragraph("历史", id, 451, "秦朝。");
        MediaStoreProvider.paths = new String[] {Folders.picture(new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/page.jpg"), 40, 30).getAbsolutePath()};
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        openMain();
        main.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, Folders.contextItem(0, 1, 0));
        ShadowActivity.IntentForResult rename = shadowOf(main).getNextStartedActivityForResult();
        // Feeds the rename result directly instead of driving UpdateBookNameActivity; the extras
        // carry the row and the new name.
        shadowOf(main).receiveResult(rename.intent, 1, new Intent().putExtra("SelectPos", 0).putExtra("BookName", "中国历史"));
        importFile(R.id.pic_doc, 0);
        File folder = new File(context().getFilesDir(), "中国历史");
        assertFalse(new File(context().getFilesDir(), "历史").exists());
        List<BookDao.BookBody> bodies = new BookDao().loadBodies(context(), id);
        assertEquals(2, bodies.size());
        // Both the old paragraph and the newly imported picture live under the renamed directory,
        // and the old directory is gone.
        for (BookDao.BookBody body : bodies) assertEquals(folder, new File(body.fileName).getParentFile());
        BookView view = open(tapFirstFolder());
        menu(view, R.id.browser);
        assertEquals("秦朝。", text(view, R.id.browserview_body_text_edittext));
    }

    void safePasswords(app.book.db.MyFragment mine, String p1, String r1, String p2, String r2) {
        // The four fields take password 1, its repeat, password 2 and its repeat, in that order.
        mine.rootView.findViewById(R.id.safe_passwd).performClick();
        ((EditText) mine.safePasswordPopup.safePassword1).setText(p1);
        mine.safePasswordPopup.safePassword2.setText(r1);
        mine.safePasswordPopup.safePassword3.setText(p2);
        mine.safePasswordPopup.safePassword4.setText(r2);
        mine.safePasswordPopup.okButton.performClick();
    }

    @Test
    public void safePasswordsAreCheckedSetAndDeleted() {
        openMain();
        app.book.db.MyFragment mine = (app.book.db.MyFragment) main.fragments.get(1);
        // Each row gives four inputs and the tip the popup should show. The refused cases are a
        // short password 1, a mismatched repeat of 1, a short password 2, a mismatched repeat of
        // 2, and the two passwords being equal.
        String[][] refused = {
            {"12", "12", "5678", "5678", "请输入安全密码1"},
            {"1234", "1235", "5678", "5678", "安全密码1和重复安全密码1要相同"},
            {"1234", "1234", "56", "56", "请输入安全密码2"},
            {"1234", "1234", "5678", "5679", "安全密码2和重复安全密码2要相同"},
            {"1234", "1234", "1234", "1234", "安全密码1和安全密码2不能相同"},
        };
        for (String[] c : refused) {
            safePasswords(mine, c[0], c[1], c[2], c[3]);
            assertEquals(c[4], mine.safePasswordPopup.tipText.getText().toString());
            // A refused entry keeps the popup open so it can be corrected.
            assertTrue(mine.safePasswordPopup.isShowing());
        }
        safePasswords(mine, "1234", "1234", "5678", "5678");
        assertFalse(mine.safePasswordPopup.isShowing());
        assertEquals("1234", PrefsUtil.getString(context(), "acpast_cfg", "SafePassword1"));
        assertEquals("5678", PrefsUtil.getString(context(), "acpast_cfg", "SafePassword2"));

        mine.rootView.findViewById(R.id.safe_passwd).performClick();
        // Reopening prefills the fields from the stored passwords.
        assertEquals("1234", mine.safePasswordPopup.safePassword2.getText().toString());
        Folders.popup().getContentView().findViewById(R.id.btn_delsafe_popwindow).performClick();
        // The delete button clears the stored password 1 to an empty string.
        assertEquals("", PrefsUtil.getString(context(), "acpast_cfg", "SafePassword1"));
    }

    @Test
    public void withSafePasswordsAPlainTapShowsTheDecoyAndSecureOpenAsksForAPassword() throws Exception {
        int id = Folders.folder("日记", false);
        Folders.paragraph("日记", id, 501, "真实内容。");
        PrefsUtil.putString(context(), "acpast_cfg", "SafePassword1", "1234");
        PrefsUtil.putString(context(), "acpast_cfg", "SafePassword2", "5678");
        openMain();
        BookView decoy = open(tapFirstFolder());
        menu(decoy, R.id.browser);
        // With safe passwords set, a plain tap opens a view whose content is not the folder's own
        // text.
        assertTrue(text(decoy, R.id.browserview_body_text_edittext).contains("学习的方法"));

        String[][] tries = {{"", "请输入安全密码"}, {"0000", "密码错误"}};
        for (String[] t : tries) {
            // Context item id 0 on row 0 opens the password popup; an empty entry and a wrong one
            // each show a tip.
            main.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, Folders.contextItem(0, 0, 0));
            list.passwordPopup.passwordEdit.setText(t[0]);
            list.passwordPopup.okButton.performClick();
            assertEquals(t[1], list.passwordPopup.tipText.getText().toString());
        }
        list.passwordPopup.passwordEdit.setText("5678");
        list.passwordPopup.okButton.performClick();
        Intent second = shadowOf(main).getNextStartedActivity();
        // Password 2 opens the folder with ErrorShow and without SafeOpen.
        assertTrue(second.getBooleanExtra("ErrorShow", false));
        assertFalse(second.getBooleanExtra("SafeOpen", false));

        main.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, Folders.contextItem(0, 0, 0));
        list.passwordPopup.passwordEdit.setText("1234");
        list.passwordPopup.okButton.performClick();
        Intent first = shadowOf(main).getNextStartedActivity();
        // Password 1 opens it with SafeOpen and without ErrorShow.
        assertTrue(first.getBooleanExtra("SafeOpen", false));
        assertFalse(first.getBooleanExtra("ErrorShow", true));

        android.hardware.SensorManager sensors = (android.hardware.SensorManager) context().getSystemService(android.content.Context.SENSOR_SERVICE);
        android.hardware.Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        // Registers an accelerometer so BookView can register its shake listener.
        shadowOf(sensors).addSensor(accelerometer);
        PrefsUtil.putLong(context(), "specalSet", "runSpeed", 1500);
        BookView real = Robolectric.buildActivity(BookView.class, first).setup().get();
        // The runSpeed preference becomes the shake threshold.
        assertEquals(1500, real.shakeDetector.threshold);
        menu(real, R.id.browser);
        assertEquals("真实内容。", text(real, R.id.browserview_body_text_edittext));
        shake(sensors, accelerometer, 1, 1, 0);
        assertFalse(real.isFinishing());
        // The weak event leaves the real view open, and the strong one finishes it.
        shake(sensors, accelerometer, 40, 40, 0);
        assertTrue(real.isFinishing());
    }

    static void shake(android.hardware.SensorManager sensors, android.hardware.Sensor sensor, float x, float y, float z) throws Exception {
        // Spaces successive events 60 ms apart in real time before delivering one to every
        // registered listener.
        Thread.sleep(60);
        shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {x, y, z}).build());
    }

    @Test
    public void runMessageSwitchFollowsSettings() {
        openMain();
        TextView runMes = list.rootView.findViewById(R.id.run_mes);
        runMes.performClick();
        // Tapping the run message shows its text in a dialog, prefixed with two full-width spaces.
        assertEquals("　　" + runMes.getText(), dialogMessage());

        SpecalSetActivity settings = Robolectric.buildActivity(SpecalSetActivity.class).setup().get();
        ((CheckBox) settings.findViewById(R.id.showRunMes)).setChecked(false);
        // The checkbox writes the setting, and the books page applies it only when it resumes.
        controller.pause().resume();
        assertEquals(View.GONE, runMes.getVisibility());
        assertEquals(main.getString(R.string.frame_readme2), text(list.rootView, R.id.message));
        ((CheckBox) settings.findViewById(R.id.showRunMes)).setChecked(true);
        controller.pause().resume();
        assertEquals(View.VISIBLE, runMes.getVisibility());
        assertEquals(main.getString(R.string.frame_readme1), text(list.rootView, R.id.message));
    }

    /** The device's media store, as far as SelectFileActivity asks it. */
    public static class MediaStoreProvider extends android.content.ContentProvider {
        /**
         * Shared across tests; each test that imports sets it before creating the provider.
         */
        public static String[] paths = {};
        /**
         * Written on the thread that runs the query and read by the test thread while it waits,
         * hence volatile.
         */
        public static volatile Thread queryThread;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            queryThread = Thread.currentThread();
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {"_data"});
            for (String path : paths) {
                String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1));
                // A path is returned only when the selection args contain the MIME type of its
                // extension, which is how each file tab gets its own subset.
                if (java.util.Arrays.asList(args).contains(mime)) cursor.addRow(new Object[] {path});
            }
            return cursor;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Picks the file at position on the given tab, chooses folder row 0 and lets MainActivity save it. */
    void importFile(int tab, int position) {
        // Ends the flow pickFile starts by choosing folder row 0, which triggers the save.
        pickFile(tab, position);
        Folders.chooseFirstFolder(main);
    }

    /** Picks the file at position on the given tab; MainActivity then asks for a folder. */
    void pickFile(int tab, int position) {
        main.findViewById(R.id.plus_icon).performClick();
        Folders.tapPopup(R.id.import_file);
        // The import asks for storage permission with request code 2; the grant is delivered by
        // hand because Robolectric shows no prompt.
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(2, new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // Cleared so the wait below sees only this activity's query.
        MediaStoreProvider.queryThread = null;
        SelectFileActivity files = Robolectric.buildActivity(SelectFileActivity.class, pick.intent).setup().get();
        // The files are looked up off the main thread, which the screen then updates.
        Thread lookup = Thread.currentThread();
        // Waits until the query has run on another thread and that thread has ended, then idles
        // the main looper to run the screen updates it posted.
        waitFor(() -> MediaStoreProvider.queryThread != null && MediaStoreProvider.queryThread != lookup && !MediaStoreProvider.queryThread.isAlive());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((android.widget.RadioButton) files.findViewById(tab)).setChecked(true);
        ListView listView = files.findViewById(R.id.filename_listview);
        shadowOf(listView).populateItems();
        shadowOf(listView).performItemClick(position);
        // Hands the chosen file to MainActivity, which then starts the folder choice.
        shadowOf(main).receiveResult(pick.intent, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
    }

    @Test
    public void importAPictureIntoATextFolderTurnedUpright() throws Exception {
        int id = Folders.folder("相册", false);
        String external = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        File qq = Folders.picture(new File(external + "/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv/page.jpg"), 40, 30);
        android.media.ExifInterface exif = new android.media.ExifInterface(qq.getAbsolutePath());
        // Tags the picture as rotated 90 degrees; the stored copy should come out upright.
        exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, String.valueOf(android.media.ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        MediaStoreProvider.paths = new String[] {external + "/Download/plan.docx", external + "/Download/plan.pdf",
            external + "/DCIM/photo.jpg", external + "/Download/notes.txt"};
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        openMain();

        importFile(R.id.pic_doc, 0);
        List<BookDao.BookBody> bodies = new BookDao().loadBodies(context(), id);
        assertEquals(1, bodies.size());
        assertEquals(2, bodies.get(0).fileType);
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(bodies.get(0).fileName, bounds);
        // The stored picture's bounds have the 40 and 30 given at creation swapped, so the
        // rotation was applied when it was saved.
        assertEquals(30, bounds.outWidth);
        assertEquals(40, bounds.outHeight);

        // Row 0 of the word tab is not added to this folder, so the body count stays at 1.
        importFile(R.id.word_doc, 0);
        assertEquals(1, new BookDao().loadBodies(context(), id).size());
    }

    @Test
    public void aTextFileIsImportedInItsOwnEncoding() throws Exception {
        Folders.folder("摘抄", false);
        File utf8 = new File(context().getFilesDir(), "utf8.txt");
        File gbk = new File(context().getFilesDir(), "gbk.txt");
        java.nio.file.Files.write(utf8.toPath(), "春眠不觉晓".getBytes("UTF-8"));
        // Writes one file as UTF-8 and one as GBK, with the same folder chosen for each.
        java.nio.file.Files.write(gbk.toPath(), "处处闻啼鸟".getBytes("GBK"));
        for (File txt : new File[] {utf8, gbk}) {
            Intent intent = new Intent(context(), SelectBookNameActivity.class).putExtra("FileName", txt.getPath());
            SelectBookNameActivity select = Robolectric.buildActivity(SelectBookNameActivity.class, intent).setup().get();
            ListView books = select.findViewById(R.id.book_list);
            shadowOf(books).populateItems();
            shadowOf(books).performItemClick(0);
        }
        // Each file is read in its own encoding and appended as a line, so both lines read back
        // correctly as UTF-8.
        assertEquals("春眠不觉晓\n处处闻啼鸟\n", file("摘抄"));
    }

    @Test
    public void anImportCancelledAtTheFolderChoiceIsForgotten() throws Exception {
        int id = Folders.folder("相册", false);
        File external = android.os.Environment.getExternalStorageDirectory();
        MediaStoreProvider.paths = new String[] {Folders.picture(new File(external, "DCIM/one.jpg"), 40, 30).getAbsolutePath(),
            Folders.picture(new File(external, "DCIM/two.png"), 20, 10).getAbsolutePath()};
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        openMain();
        pickFile(R.id.pic_doc, 0);
        ShadowActivity.IntentForResult choose = shadowOf(main).getNextStartedActivityForResult();
        // Cancels the folder choice, so the first picked file is never saved.
        shadowOf(main).receiveResult(choose.intent, android.app.Activity.RESULT_CANCELED, null);
        importFile(R.id.pic_doc, 1);
        List<BookDao.BookBody> bodies = new BookDao().loadBodies(context(), id);
        assertEquals(1, bodies.size());
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(bodies.get(0).fileName, bounds);
        // Only the second pick is stored, the 20-wide picture from row 1.
        assertEquals(20, bounds.outWidth);
    }
}
