/*
 * Holds one folder's row as BookListFragment uses it. The fields are copied into the intent that
 * opens the folder and updated from that screen's result. The three body ids are stored as given,
 * so -1 arrives when the result lacks an extra.
 */
package app.book.db;

public class BookItem {
	public String title;
	public int id,lastAccessType;
	public boolean isSound;
	public int browserBodyId;
	public int searchBodyId;
	public int recallBodyId;
    public BookItem(String title, int id,boolean isSound,int lastAccessType, int browserBodyId, int searchBodyId, int recallBodyId)
    {
    	this.title=title;
    	this.id=id;
    	this.isSound=isSound;
    	this.lastAccessType=lastAccessType;
    	this.browserBodyId=browserBodyId;
    	this.searchBodyId=searchBodyId;
    	this.recallBodyId=recallBodyId;
    }
}
