/*
 * Handles a popup entry that switches a BookView to access type 4. It closes the popup and defers
 * to the save prompt when content is unsaved. Otherwise it stores type 4 on the view and in
 * bookname, sets modifyMode, shows the browse view and then calls showLast.
 */
package app.book.db;

import android.view.View;
import android.widget.PopupWindow;

import com.selvolia.accompanyingassistant.BookView;

import db.util.SqlUtils;

public class AccessType4ClickListener implements View.OnClickListener {
    public final BookView bookView;
    public final PopupWindow popupWindow;

    public AccessType4ClickListener(final BookView bookView, final PopupWindow popupWindow) {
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
        this.bookView.lastAccessType=4;
        SqlUtils.execAndCommit(SqlUtils.openTransaction(this.bookView.getApplicationContext()),"update bookname set last_access_type=? where book_id=?",new Object[]{4,this.bookView.bookId});
        // modifyMode is set before setupBrowseView, so the browse view is built with it already
        // true.
        this.bookView.modifyMode=true;
        this.bookView.setupBrowseView();
        // showLast runs after the browse view exists.
        BookView.showLast(this.bookView);
    }
}
