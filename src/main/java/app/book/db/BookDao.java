/*
 * Stores books and their body entries in two SQLite tables, bookname and bookbody, and reads them
 * back as plain holder objects. Each save opens a BookDatabaseHelper, writes inside a transaction
 * and closes the database. Each load runs one ordered query and copies every row into a new
 * holder. Ids and timestamps both come from the current time in whole seconds. Saving a body also
 * stamps its book's update_time with that value, which sets the order loadNames returns.
 */
package app.book.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

//书目与书目内容的数据库读写工具类
public class BookDao {
  /**
   * Row of table bookname; as a non-static inner class it needs a BookDao instance to be created
   * from outside, as in dao.new BookName().
   */
  public class BookName {
    public int bookId;
    //序号id
    public String bookName;
    //序列名称
    public boolean isSound; //是否是录音
    /**
     * saveName sets these three body ids and lastAccessType to -1.
     */
    public int recallBodyId; //回忆移动码
    public int browserBodyId; //查阅移动码
    public int searchBodyId; //搜索移动码
    public int lastAccessType; //最近访问方式，新建时为-1
    public int updateTime; //修改时间
  }

  /**
   * Row of table bookbody, keyed by its book's bookId; also an inner class tied to a BookDao
   * instance.
   */
  public class BookBody {
    public int bookId;
    //序列id
    public int bodyId;
    //序列部件id
    public String fileName;
    //字符串文件名
    public int fileType;
    //文件类型
    public int beginPos;
    //文件起始位置
    public int endPos;
    //文件结束位置
    public int recallNum;
    //回想次数 从0开始
    public int recallTime;
    //上次回忆时间，新加入时为-1
  }

  //保存一个body条目到数据库
  public void saveBody(Context context, BookDao.BookBody book) {
    //设定id 和 保存时间
    book.bodyId = (int)(System.currentTimeMillis() / 1000);
    // bodyId above is milliseconds divided by 1000 and truncated, e.g. 1234567 ms gives 1234; a
    // new body starts unrecalled, with recallTime -1 and recallNum 0.
    book.recallTime = -1;
    book.recallNum = 0;
    //保存到数据库
    BookDatabaseHelper helper = new BookDatabaseHelper(context);
    SQLiteDatabase db = helper.getReadableDatabase();
    db.beginTransaction();
    // The bound values must follow the column list order exactly.
    db.execSQL(
        "insert into bookbody(book_id,body_id,file_name,file_type,begin_pos,end_pos,recall_num,recall_time)"
            + " values(?,?,?,?,?,?,?,?)",
        new Object [] { book.bookId, book.bodyId, book.fileName, book.fileType, book.beginPos,
                        book.endPos, book.recallNum, book.recallTime } );
    //更新书目的修改时间
    db.execSQL(
        "update bookname set update_time = " + book.bodyId + " where book_id = " + book.bookId);
    // Marking success before endTransaction commits the insert and the update together; ending
    // without it rolls both back.
    db.setTransactionSuccessful();
    db.endTransaction();
    db.close();
  }

  //保存一个name条目到数据库
  public void saveName(Context context, BookDao.BookName header, boolean isSound) {
    //设定id 和 保存时间
    header.updateTime = (int)(System.currentTimeMillis() / 1000);
    header.isSound = isSound;
    // bookId and updateTime hold the same save-time seconds until saveBody restamps update_time.
    header.bookId = header.updateTime;

    header.recallBodyId = -1;
    header.browserBodyId = -1;
    header.searchBodyId = -1;
    header.lastAccessType = -1;
    BookDatabaseHelper helper = new BookDatabaseHelper(context);
    SQLiteDatabase db = helper.getReadableDatabase();
    db.beginTransaction();
    // isSound is stored as 1 or 0; loadNames reads any nonzero value back as true.
    db.execSQL(
        "insert into bookname(book_id,book_name,book_is_sound,recall_body_id,browser_body_id,search_body_id,last_access_type,update_time)"
            + " values(?,?,?,?,?,?,?,?)",
        new Object [] { header.bookId, header.bookName, isSound ? 1 : 0, header.recallBodyId,
                        header.browserBodyId, header.searchBodyId, header.lastAccessType,
                        header.updateTime } );
    db.setTransactionSuccessful();
    db.endTransaction();
    db.close();
  }

  //从数据库加载一个序列的body条目
  public List<BookBody> loadBodies(Context context, int bookId) {
    List<BookBody> list = new ArrayList<BookBody>();
    SQLiteOpenHelper helper = new BookDatabaseHelper(context);
    SQLiteDatabase db = helper.getReadableDatabase();
    // body_id holds save-time seconds, so ascending order lists a book's bodies oldest first; a
    // book with no bodies yields an empty list.
    String sql = "select * from bookbody where book_id = " + bookId + " order by body_id ASC";
    Cursor c =
        db.rawQuery(sql, null);
    while ( c.moveToNext() ) {
      BookDao.BookBody info = new BookBody();
      // Columns are looked up by name, so the column order of select * does not matter.
      info.bookId = c.getInt(c.getColumnIndex("book_id"));
      info.bodyId = c.getInt(c.getColumnIndex("body_id"));
      info.fileName = c.getString(c.getColumnIndex("file_name"));
      info.fileType = c.getInt(c.getColumnIndex("file_type"));
      info.beginPos = c.getInt(c.getColumnIndex("begin_pos"));
      info.endPos = c.getInt(c.getColumnIndex("end_pos"));
      info.recallNum = c.getInt(c.getColumnIndex("recall_num"));
      info.recallTime = c.getInt(c.getColumnIndex("recall_time"));
      list.add(info);
    }
    //end 释放资源
    c.close();
    // The cursor is closed before its database, after every row has been copied into the list.
    db.close();
    return list;
  }

  //从数据库加载全部name条目
  public List<BookName> loadNames(Context context) {
    List<BookName> list = new ArrayList<BookDao.BookName>();
    SQLiteOpenHelper helper = new BookDatabaseHelper(context);
    SQLiteDatabase db = helper.getReadableDatabase();
    // Ascending update_time puts the book created or given a body most recently last.
    String sql = "select * from bookname order by update_time ASC";
    Cursor c =
        db.rawQuery(sql, null);
    while ( c.moveToNext() ) {
      BookName info = new BookName();
      info.bookId = c.getInt(c.getColumnIndex("book_id"));
      info.bookName = c.getString(c.getColumnIndex("book_name"));
      info.isSound = c.getInt(c.getColumnIndex("book_is_sound")) == 0 ? false : true;
      info.recallBodyId = c.getInt(c.getColumnIndex("recall_body_id"));
      info.browserBodyId = c.getInt(c.getColumnIndex("browser_body_id"));
      info.searchBodyId = c.getInt(c.getColumnIndex("search_body_id"));
      info.lastAccessType = c.getInt(c.getColumnIndex("last_access_type"));
      info.updateTime = c.getInt(c.getColumnIndex("update_time"));

      list.add(info);
    }
    //end 释放资源
    c.close();
    db.close();
    return list;
  }

}
