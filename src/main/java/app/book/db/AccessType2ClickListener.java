/*
 * Handles a popup entry that switches a BookView to access type 2. It closes the popup and defers
 * to the save prompt if content is unsaved. Otherwise it stores type 2 on the view and in the
 * bookname row, turns modifyMode off and shows the browse view.
 */
package app.book.db;

import android.view.View;
import android.widget.PopupWindow;

import com.selvolia.accompanyingassistant.BookView;

import db.util.SqlUtils;

public class AccessType2ClickListener implements View.OnClickListener {
    public final BookView bookView;
    public final PopupWindow popupWindow;

    public AccessType2ClickListener(final BookView bookView, final PopupWindow popupWindow) {
        this.bookView =bookView;
        this.popupWindow=popupWindow;
    }

    @Override
    public void onClick(View v) {
        popupWindow.dismiss();
        if (this.bookView.contentChanged)
        {
            this.bookView.askSaveChanges();
            return;
        }
        BookView.removeErrorBody(this.bookView);
        this.bookView.lastAccessType=2;
        SqlUtils.execAndCommit(SqlUtils.openTransaction(this.bookView.getApplicationContext()),"update bookname set last_access_type=? where book_id=?",new Object[]{2,this.bookView.bookId});
        // Types 2 and 4 share setupBrowseView and differ here: type 2 clears modifyMode, type 4
        // sets it and jumps to the last position.
        this.bookView.modifyMode=false;
        this.bookView.setupBrowseView();
    }
}
