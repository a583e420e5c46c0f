package app.book.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookDatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Takes care of database creation and upgrading.
	 */
	public BookDatabaseHelper(Context context) {
		// Database "bookdb" at version 1. onUpgrade is empty, so raising the version leaves
		// existing tables unchanged.
		super(context, "bookdb", null, 1);
	}

	/** Create initial database */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Neither table declares a key or constraint. bookbody rows refer to a book only through
		// book_id, which nothing enforces.
		db.execSQL("create table bookname("  //创建表
				+ "book_name ntext," //名字
				+ "book_id integer," //id值
				+ "book_is_sound integer," //标识书籍是否包含声音
				+ "update_time integer," //书籍上次更新数据库的时间
				+ "recall_body_id integer,"//重要内容的内容表ID
				+ "browser_body_id integer,"//上次浏览位置处的内容ID与位置信息
				+ "search_body_id integer," //上次搜索的内容ID
				+ "last_access_type integer"  //上次访问的内容类别
				+")");
		db.execSQL("create table bookbody("  //创建表
				+ "book_id integer,"//相关书籍ID
				+ "file_name ntext,"//文件名称
				+ "file_type integer,"//文件类型
				+ "begin_pos integer,"//文字开始位置
				+ "end_pos integer,"//文字结束位置
				+ "body_id integer,"//内容表的ID值
				+ "recall_time integer,"//上一次搜索的时间
				+ "recall_num integer"//上一次搜索词原有次数
				+")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
