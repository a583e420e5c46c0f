/*
 * Lists the stored folders and lets the user open, rename or delete them. onResume rebuilds books
 * from BookDao and refreshes the adapter and the empty-list message. The list's item click and
 * context menu start BookView or SoundBookActivity with request code 1000, or
 * UpdateBookNameActivity with 2000. onActivityResult then updates the matching BookItem, or
 * applies a new name to disk and database. selectedPos and selectedItem are set when a
 * context-menu item is chosen and read later by the password popup and deleteListener.
 */
package app.book.db;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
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
import com.selvolia.accompanyingassistant.BookView;
import com.selvolia.accompanyingassistant.SoundBookActivity;
import com.selvolia.accompanyingassistant.UpdateBookNameActivity;

import app.prefs.PrefsUtil;
import db.util.SqlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookListFragment extends Fragment {
    /**
     * Positions reported by the ListView and by the context menu are used directly as indexes into
     * this list.
     */
    public List<BookItem> books=new ArrayList<BookItem>();
    public RecordAdapter adapter=null;
    /**
     * Set in onContextItemSelected and read after the menu closes by the password popup's handler
     * and by deleteListener.
     */
    public int selectedPos;
    public BookItem selectedItem;
    /**
     * Replaced with a new popup each time the protected open is chosen; its OK handler reads
     * passwordEdit and writes tipText.
     */
    public InputPopupWindow passwordPopup=null;
    public View rootView;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BookItem book=null;
        int i,n,index,bookid;
        // Result from an opened folder: the viewer's book id plus the access type and body ids it
        // ended on, so the next open of that folder passes them back in. resultCode is not looked
        // at for this code.
        if (requestCode==1000)
        {
            if (data==null) return;
            bookid=data.getIntExtra("BookID",-1);
            int accessType=data.getIntExtra("LastAccessType",-1);
            int browerBodyID=data.getIntExtra("BrowerBodyID",-1);
            int searchBodyID=data.getIntExtra("SearchBodyID",-1);
            int recallBodyID=data.getIntExtra("RecallBodyID",-1);
            // -1 is the getIntExtra default, so a result without BookID is dropped, while missing
            // access or body extras are stored as -1.
            if (bookid<0) return;
            n=books.size();
            index=-1;
            // Matching by id rather than position keeps working if onResume() rebuilt or reordered
            // the list while the book was open.
            for (i=0;i<n;i++)
            {
                book=books.get(i);
                if (book.id==bookid)
                {
                    index=i;
                    break;
                }
            }
            // If the book was removed meanwhile nothing changes; otherwise only the in-memory item
            // is updated and no database write happens here.
            if (index<0) return;
            book.lastAccessType=accessType;
            book.browserBodyId=browerBodyID;
            book.searchBodyId=searchBodyID;
            book.recallBodyId=recallBodyID;
            return;
        }
        // Rename result: only resultCode 1 is applied, and SelectPos falls back to 0 when absent.
        if (requestCode==2000)
        {
            if (resultCode!=1) return;
            if (data==null) return;
            int selectPos=data.getIntExtra("SelectPos",0);
            String bookName=data.getStringExtra("BookName");
            // SelectPos is the position sent by the rename menu entry, so it must still point at
            // the same book as when the rename screen was started.
            book=books.get(selectPos);
            // A text folder's files live in getFilesDir()/<name>/ and its bookbody rows hold their
            // absolute names, so the directory and the rows move with the name.
            if (!book.isSound)
            {
                String oldDir=getContext().getFilesDir().getAbsolutePath()+"/"+book.title+"/";
                String newDir=getContext().getFilesDir().getAbsolutePath()+"/"+bookName+"/";
                new File(oldDir).renameTo(new File(newDir));
                // The trailing slash in oldDir keeps folder A from matching folder AB. Worked
                // example with filesDir /f, old title A, new title B: oldDir /f/A/ has 5 chars, so
                // /f/A/p1.txt matches substr(file_name,1,5) and becomes /f/B/ followed by substr
                // from 6, giving /f/B/p1.txt.
                SqlUtils.execAndCommit(SqlUtils.openTransaction(getContext()), "update bookbody set file_name=?||substr(file_name,?) where book_id=? and substr(file_name,1,?)=?",new Object[]{newDir,oldDir.length()+1,book.id,oldDir.length(),oldDir});
            }
            // Sound folders skip the file step; deleteListener shows their files live under
            // rootDir/book<id>, a path that does not contain the name.
            book.title=bookName;
            SqlUtils.execAndCommit(SqlUtils.openTransaction(getContext()), "update bookname set book_name=? where book_id=?",new Object[]{bookName,book.id});
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        BookItem book;
        BookDao.BookName bookName;
        super.onResume();
        // Reloaded from the database on every resume, so folders added or changed elsewhere appear
        // when this screen returns.
        List<BookDao.BookName> nameList=new BookDao().loadNames(getContext());
        int i,n=nameList.size();
        books.clear();
        for (i=0;i<n;i++)
        {
            bookName=nameList.get(i);
            book=new BookItem(bookName.bookName,bookName.bookId,bookName.isSound,bookName.lastAccessType,
                    bookName.browserBodyId,bookName.searchBodyId,bookName.recallBodyId);
            books.add(book);
        }
        // adapter is created only in onCreateView and can still be null here.
        if (adapter!=null) adapter.notifyDataSetChanged();
        // A showRunMes value of no hides the run_mes banner and picks readme2 for the empty-list
        // message; any other value shows the banner and picks readme1.
        String showRunMes=PrefsUtil.getString(getActivity().getApplicationContext(),"specalSet","showRunMes");
        if (showRunMes.equals("no"))
        {
            (rootView.findViewById(com.selvolia.accompanyingassistant.R.id.run_mes)).setVisibility(View.GONE);
        } else
        {
            (rootView.findViewById(com.selvolia.accompanyingassistant.R.id.run_mes)).setVisibility(View.VISIBLE);
        }
        if (books.isEmpty())
        {
            (rootView.findViewById(com.selvolia.accompanyingassistant.R.id.message)).setVisibility(View.VISIBLE);
            if (!showRunMes.equals("no"))
            {
                ((TextView) rootView.findViewById(com.selvolia.accompanyingassistant.R.id.message)).setText(com.selvolia.accompanyingassistant.R.string.frame_readme1);
            } else
            {
                ((TextView) rootView.findViewById(com.selvolia.accompanyingassistant.R.id.message)).setText(com.selvolia.accompanyingassistant.R.string.frame_readme2);
            }
        } else
        {
            (rootView.findViewById(com.selvolia.accompanyingassistant.R.id.message)).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onStart() {
        Log.d("TAG","onStart");
        super.onStart();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId;
        final AlertDialog dialog;
        View.OnClickListener openFolder;
        // Only group 0 belongs to this fragment's menu from onCreateView; any other group returns
        // false and is left to other handlers.
        itemId=item.getGroupId();
        if (itemId!=0) return false;
        AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        selectedPos=info.position;
        if (selectedPos<0) return false;
        selectedItem=books.get(selectedPos);
        itemId=item.getItemId();
        Intent intent;
        switch (itemId)
        {
            // Protected open: SafePassword1 is checked again, and when it is longer than two
            // characters a password popup is shown and opening waits for its OK button. Otherwise
            // the folder opens as with a plain click, with ErrorShow false.
            case 0:
                String safePassword1= PrefsUtil.getString(getContext(),"acpast_cfg","SafePassword1");
                if ((safePassword1.length())>2)
                {
                    openFolder=new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent1;
                            String password,safePassword1,safePassword2;
                            BookItem book = books.get(selectedPos);
                            if (book.isSound) {
                                intent1 = new Intent(rootView.getContext(), SoundBookActivity.class);
                            } else {
                                intent1 = new Intent(rootView.getContext(), BookView.class);
                            }
                            intent1.putExtra("BookName", book.title);
                            intent1.putExtra("BookID", book.id);
                            intent1.putExtra("LastAccessType", book.lastAccessType);
                            intent1.putExtra("BrowerBodyID", book.browserBodyId);
                            intent1.putExtra("SearchBodyID", book.searchBodyId);
                            intent1.putExtra("RecallBodyID", book.recallBodyId);
                            // The intent is prepared before this check, but any button other than
                            // OK returns without starting anything.
                            if (v.getId()!= com.selvolia.accompanyingassistant.R.id.btn_ok_popwindow) return;
                            password=passwordPopup.passwordEdit.getText().toString();
                            // An empty entry, like a wrong password below, only sets a tip and
                            // leaves the popup open for another try.
                            if (password.length()<1)
                            {
                                passwordPopup.tipText.setText("请输入安全密码");
                                return;
                            }
                            safePassword1= PrefsUtil.getString(getContext(),"acpast_cfg","SafePassword1");
                            safePassword2= PrefsUtil.getString(getContext(),"acpast_cfg","SafePassword2");
                            // SafePassword1 opens the book's usual screen, sound or text, with
                            // SafeOpen true. Request code 1000 sends the result back to
                            // onActivityResult.
                            if (password.equals(safePassword1))
                            {
                                passwordPopup.dismiss();
                                intent1.putExtra("ErrorShow",false);
                                intent1.putExtra("SafeOpen",true);
                                startActivityForResult(intent1,1000);
                                return;
                            }
                            // the second password always opens BookView with ErrorShow set
                            if (password.equals(safePassword2))
                            {
                                passwordPopup.dismiss();
                                // A fresh intent is built, so even a sound folder goes to BookView
                                // here, and SafeOpen is not set on this path.
                                intent1 = new Intent(rootView.getContext(), BookView.class);
                                intent1.putExtra("BookName",book.title);
                                intent1.putExtra("BookID",book.id);
                                intent1.putExtra("LastAccessType",book.lastAccessType);
                                intent1.putExtra("BrowerBodyID",book.browserBodyId);
                                intent1.putExtra("SearchBodyID", book.searchBodyId);
                                intent1.putExtra("RecallBodyID", book.recallBodyId);
                                intent1.putExtra("ErrorShow",true);
                                startActivityForResult(intent1,1000);
                                return;
                            }
                            passwordPopup.tipText.setText("密码错误");
                        }
                    };
                    passwordPopup=new InputPopupWindow(getActivity(),openFolder,1);
                    // The popup is centred over the fragment's booklist_fragment layout.
                    passwordPopup.showAtLocation((View) rootView.findViewById(com.selvolia.accompanyingassistant.R.id.booklist_fragment),
                            Gravity.CENTER,0,0);
                    return false;
                }
                BookItem book;
                book = books.get(selectedPos);
                if (book.isSound) {
                    intent = new Intent(rootView.getContext(), SoundBookActivity.class);
                } else
                {
                    intent = new Intent(rootView.getContext(), BookView.class);
                }
                intent.putExtra("BookName", book.title);
                intent.putExtra("BookID", book.id);
                intent.putExtra("LastAccessType", book.lastAccessType);
                intent.putExtra("BrowerBodyID", book.browserBodyId);
                intent.putExtra("SearchBodyID", book.searchBodyId);
                intent.putExtra("RecallBodyID", book.recallBodyId);
                intent.putExtra("ErrorShow",false);
                startActivityForResult(intent,1000);
                return false;
            // Rename: the position travels out in the intent and comes back in the 2000 result,
            // where onActivityResult uses it to find the book.
            case 1:
                intent=new Intent(getContext(),UpdateBookNameActivity.class);
                intent.putExtra("SelectPos",selectedPos);
                BookItem book1=books.get(selectedPos);
                intent.putExtra("BookName",book1.title);
                startActivityForResult(intent,2000);
                return false;
            // Deletion needs confirmation; deleteListener does the work from selectedPos and
            // selectedItem set above, and the negative button just closes the dialog.
            case 2:
                dialog=new AlertDialog.Builder(getActivity()).setTitle("删除资料夹").setMessage("是否删除选择的资料夹？")
                        .setPositiveButton("删除",deleteListener)
                        .setNegativeButton("放弃", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
                // Button colours are set in onShow because AlertDialog.getButton returns null
                // until the dialog has been shown.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setTextColor(0xffff0000);
                        Button button1 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        button1.setTextColor(0xff0000ff);
                    }
                });
                dialog.show();
                return false;
            default:return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =inflater.inflate(com.selvolia.accompanyingassistant.R.layout.booklist_fragment,container,false);
        ((TextView) rootView.findViewById(com.selvolia.accompanyingassistant.R.id.message)).setMovementMethod(ScrollingMovementMethod.getInstance());
        adapter=new RecordAdapter(rootView.getContext(), com.selvolia.accompanyingassistant.R.layout.booklist_listview, books);
        // Read once when the view is created; this is the same preference deleteListener resets to
        // -1 when the default sound folder is deleted.
        adapter.defaultFolderId= PrefsUtil.getInt(getContext(),"SoundBookConfig","DefaultSoundBookID");
        ListView listView = (ListView)rootView.findViewById(com.selvolia.accompanyingassistant.R.id.book_listview);
        listView.setAdapter(adapter);
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The protected-open entry is added only when SafePassword1 is longer than two
                // characters; rename and delete are always added. Item ids 0, 1 and 2 are the
                // cases in onContextItemSelected.
                if ((PrefsUtil.getString(getContext(),"acpast_cfg","SafePassword1")).length()>2) menu.add(0, 0, 0, "保密打开");
                menu.add(0,1,0,"改名");
                menu.add(0,2,0,"删除");
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Positions here index books directly.
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Intent intent;
                BookItem book = books.get(position);
                if (book.isSound)
                {
                    intent = new Intent(view.getContext(), SoundBookActivity.class);
                }
                else
                {
                    intent = new Intent(view.getContext(), BookView.class);
                }
                intent.putExtra("BookName", book.title);
                intent.putExtra("BookID",book.id);
                intent.putExtra("LastAccessType", book.lastAccessType);
                intent.putExtra("BrowerBodyID", book.browserBodyId);
                intent.putExtra("SearchBodyID", book.searchBodyId);
                intent.putExtra("RecallBodyID", book.recallBodyId);
                boolean isSafe = false;
                // with a safe password set, a plain click opens BookView with ErrorShow set
                if ((PrefsUtil.getString(getContext(),"acpast_cfg","SafePassword1")).length() > 2)
                {
                    isSafe = true;
                    intent = new Intent(view.getContext(), BookView.class);
                    intent.putExtra("BookName", book.title);
                    intent.putExtra("BookID",book.id);
                    intent.putExtra("LastAccessType", book.lastAccessType);
                    intent.putExtra("BrowerBodyID", book.browserBodyId);
                    intent.putExtra("SearchBodyID", book.searchBodyId);
                    intent.putExtra("RecallBodyID", book.recallBodyId);
                }
                // ErrorShow is always put: false for a plain open and true when a safe password
                // exists and BookView was chosen.
                intent.putExtra("ErrorShow",isSafe);
                startActivityForResult(intent,1000);
            }
        });
        TextView runMesTextView = (TextView)rootView.findViewById(com.selvolia.accompanyingassistant.R.id.run_mes);
        runMesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final AlertDialog tipDialog;
                // The tip shows the banner's current text, prefixed with a full-width space.
                final String mes = ((TextView) (rootView.findViewById(com.selvolia.accompanyingassistant.R.id.run_mes))).getText().toString();
                tipDialog = new AlertDialog.Builder(getActivity()).setTitle("提示信息")
                        .setMessage("　　" + mes)
                        .setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                tipDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button button1 = tipDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        button1.setTextColor(0xff0000ff);
                    }
                });
                tipDialog.show();
            }
        });
        return rootView;
    }

    /**
     * Runs when deletion is confirmed. It deletes each body's file and bookbody row. For a sound
     * folder it then handles the default-folder case and removes the book<id> directory. Last it
     * deletes the bookname row, drops the list entry and refreshes the empty-list message.
     */
    public final DialogInterface.OnClickListener deleteListener=new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            List<BookDao.BookBody> bodies=new BookDao().loadBodies(getContext(),selectedItem.id);
            BookDao.BookBody body;
            int size,bookId,bodyId,i;
            boolean isOne;
            size=bodies.size();
            isOne=false;
            // Example with body file types 1, 1, 2: files are deleted for the first and third
            // bodies, the second is skipped, and all three rows are deleted.
            for (i=0;i<size;i++)
            {
                body=bodies.get(i);
                // of the bodies with file type 1, only the first one has its file deleted
                if (body.fileType==1&&isOne)
                {
                } else
                {
                    File file=new File(body.fileName);
                    file.delete();
                }
                if (body.fileType==1) isOne=true;
                bookId=body.bookId;
                bodyId=body.bodyId;
                // Each row is deleted in its own transaction, marked successful and ended before
                // the next body is handled.
                SQLiteDatabase sqLiteDatabase= SqlUtils.openTransaction(getContext());
                sqLiteDatabase.execSQL("delete from bookbody where body_id=? and book_id=?", new Object[]{bodyId, bookId});
                sqLiteDatabase.setTransactionSuccessful();
                sqLiteDatabase.endTransaction();
                sqLiteDatabase.close();
            }
            if (selectedItem.isSound)
            {
                // When the removed folder is the default sound folder, the stored default becomes
                // -1 before loadDefaultBook is called, so the reload no longer finds it.
                if (selectedItem.id== BaseApplication.defaultBookId)
                {
                    Toast toast=Toast.makeText(getContext(),"默认语音资料夹已经被删除！", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                    PrefsUtil.putInt(getContext(),"SoundBookConfig","DefaultSoundBookID",-1);
                    ((BaseApplication)(getActivity().getApplication())).loadDefaultBook();
                }
                AppHelper.deleteRecursively(BaseApplication.rootDir+"/book"+selectedItem.id);
            }
            SqlUtils.execAndCommit(SqlUtils.openTransaction(getContext()),"delete from bookname where book_id=?",new Object[]{selectedItem.id});
            // Removal by selectedPos assumes the list order is still what it was when the menu
            // opened.
            books.remove(selectedPos);
            String showRunMes=PrefsUtil.getString(getActivity().getApplicationContext(),"specalSet","showRunMes");
            if (books.isEmpty())
            {
                (rootView.findViewById(com.selvolia.accompanyingassistant.R.id.message)).setVisibility(View.VISIBLE);
                if (!showRunMes.equals("no"))
                {
                    ((TextView) rootView.findViewById(com.selvolia.accompanyingassistant.R.id.message)).setText(com.selvolia.accompanyingassistant.R.string.frame_readme1);
                } else
                {
                    ((TextView) rootView.findViewById(com.selvolia.accompanyingassistant.R.id.message)).setText(com.selvolia.accompanyingassistant.R.string.frame_readme2);
                }
            } else
            {
                (rootView.findViewById(com.selvolia.accompanyingassistant.R.id.message)).setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
        }
    };
}
