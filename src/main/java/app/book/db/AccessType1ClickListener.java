/*
 * Handles a popup entry that switches a BookView to access type 1. The popup always closes first.
 * If there are unsaved changes, it only asks to save them. Otherwise it records type 1 on the view
 * and in its bookname row, then rebuilds the search view.
 */
package app.book.db;

import android.view.View;
import android.widget.PopupWindow;

import com.selvolia.accompanyingassistant.BookView;

import db.util.SqlUtils;

public class AccessType1ClickListener implements View.OnClickListener {
    public final BookView bookView;
    public final PopupWindow popupWindow;
    public AccessType1ClickListener(final BookView bookView, final PopupWindow popupWindow) {
        this.bookView=bookView;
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
        this.bookView.lastAccessType=1;
        // The stored value is what BookListFragment later reads back as lastAccessType when it
        // rebuilds its list.
        SqlUtils.execAndCommit(SqlUtils.openTransaction(this.bookView.getApplicationContext()),"update bookname set last_access_type=? where book_id=?",new Object[]{1,this.bookView.bookId});
        this.bookView.setupSearchView();
    }
}
