/*
 * Builds folder fixtures and drives UI taps for the folder tests. folder adds a folder row through
 * BookDao. paragraph and photo write real files under the app's files directory, and each then
 * calls insert to add a matching bookbody row. textPhotoText chains these steps into one
 * three-part folder. The UI helpers act on whatever Robolectric recorded last: the latest popup
 * window, a faked context-menu choice, and the for-result trip through SelectBookNameActivity.
 */
package com.selvolia.accompanyingassistant;

import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import app.book.db.BookDao;
import app.book.db.BookDatabaseHelper;

/** Folders, paragraphs, pictures and menu taps that the folder tests make. */
public class Folders {
    public static int folder(String name, boolean sound) {
        BookDao.BookName book = new BookDao().new BookName();
        book.bookName = name;
        // The returned id is book.bookId as saveName leaves it, and sound is passed straight
        // through to saveName.
        new BookDao().saveName(Harness.context(), book, sound);
        return book.bookId;
    }

    public static void insert(int bookId, int bodyId, String file, int type, int begin, int end) {
        SQLiteDatabase db = new BookDatabaseHelper(Harness.context()).getWritableDatabase();
        // Every row starts with recall_num 0 and recall_time -1; callers here use file_type 1 for
        // text paragraphs and 2 for photos.
        db.execSQL("insert into bookbody(book_id,body_id,file_name,file_type,begin_pos,end_pos,recall_num,recall_time)"
                + " values(?,?,?,?,?,?,0,-1)", new Object[] {bookId, bodyId, file, type, begin, end});
        db.close();
    }

    /** Appends a text paragraph to the folder's default.txt, as a text import does. */
    public static void paragraph(String folder, int bookId, int bodyId, String text) throws Exception {
        File file = new File(Harness.context().getFilesDir(), folder + "/default.txt");
        file.getParentFile().mkdirs();
        // Positions are byte offsets into the UTF-8 file, inclusive at both ends. Appending "abc"
        // to an empty file gives begin 0, end 2; appending "de" next gives begin 3, end 4. Each
        // Chinese character adds three bytes.
        int begin = (int) file.length();
        // Opened in append mode so the ranges already recorded for earlier paragraphs stay valid.
        FileOutputStream out = new FileOutputStream(file, true);
        out.write(text.getBytes("UTF-8"));
        out.close();
        insert(bookId, bodyId, file.getAbsolutePath(), 1, begin, (int) file.length() - 1);
    }

    public static File picture(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    public static void photo(String folder, int bookId, int bodyId) throws Exception {
        File file = picture(new File(Harness.context().getFilesDir(), folder + "/IMG_" + bodyId + ".jpg"), 40, 30);
        // A photo has no text range, so both positions are -1.
        insert(bookId, bodyId, file.getAbsolutePath(), 2, -1, -1);
    }

    /** A text folder of a text paragraph (firstId), a photo (firstId + 1) and a text paragraph (firstId + 2). */
    public static int textPhotoText(String name, int firstId, String first, String last) throws Exception {
        int id = folder(name, false);
        // Both paragraphs go into the same default.txt, so the last paragraph's range starts right
        // after the first one's bytes.
        paragraph(name, id, firstId, first);
        photo(name, id, firstId + 1);
        paragraph(name, id, firstId + 2, last);
        return id;
    }

    public static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps an entry of the popup menu shown last. */
    public static void tapPopup(int id) {
        // A popup must already be showing, and the id is looked up only in its content view.
        popup().getContentView().findViewById(id).performClick();
    }

    /** A context-menu choice on a list row. */
    public static MenuItem contextItem(int group, int id, final int position) {
        RoboMenuItem item = new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // There is no target view; the position and the row id are both set to position,
                // so a handler reading either one sees the requested row.
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
        item.setGroupId(group);
        return item;
    }

    /** Picks folder row 0 on the folder screen that activity opened, and hands it the answer. */
    public static void chooseFirstFolder(android.app.Activity activity) {
        // Call this only after the activity has started the folder screen for a result; this takes
        // that request, and its intent builds the folder screen so the screen sees the caller's
        // extras.
        org.robolectric.shadows.ShadowActivity.IntentForResult choose = shadowOf(activity).getNextStartedActivityForResult();
        SelectBookNameActivity select = org.robolectric.Robolectric
                .buildActivity(SelectBookNameActivity.class, choose.intent).setup().get();
        android.widget.ListView books = select.findViewById(R.id.book_list);
        // populateItems lays out the list's rows so that performItemClick has a row 0 to click.
        shadowOf(books).populateItems();
        shadowOf(books).performItemClick(0);
        // Hands the folder screen's result code and data back to the caller under the original
        // request intent, as if the screen had finished.
        shadowOf(activity).receiveResult(choose.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }
}
