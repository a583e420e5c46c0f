/*
 * Plain holder pairing a file's display name with its path; both fields are public and mutable.
 */
package app.book.db;

public class FileItem {

    public String fileName;

    public String filePath;

    public FileItem(String fileName, String filePath) {
        this.fileName = fileName;
        this.filePath = filePath;
    }

}
