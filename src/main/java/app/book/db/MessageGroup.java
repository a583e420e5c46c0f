/*
 * Plain record for one message group: display name, file name, owner user id and the password sent
 * as SharePassword on delete, with public fields read directly by other classes.
 */
package app.book.db;

public class MessageGroup {
    public String name;
    public String fileName;
    public String ownerId;
    public String password;

    public MessageGroup(String name, String file, String ownerId, String password) {
        this.name = name;
        this.fileName = file;
        this.ownerId = ownerId;
        this.password = password;
    }

    public String getPassword(){
        return this.password;
    }
}
