/*
 * Lets the user pick a Word, PDF or image file and returns its path to the caller. On create, a
 * background thread fills three category lists, first from a media store query and then from two
 * fixed folders under external storage. It then posts an empty message to the handler, which
 * copies the list for the current tab into the list the adapter shows, on the main thread. The
 * radio group switches tabs by the same copy and keeps filterMode in step (0 Word, 1 PDF, 3
 * images). Tapping a row returns RESULT_OK with the path in the FilePath extra and finishes.
 */
package com.selvolia.accompanyingassistant;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import app.book.db.FileListAdapter;
import app.book.db.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectFileActivity extends BaseActivity {
    public FileListAdapter adapter;
    /**
     * Starts at -1 so the handler does nothing until onCreate sets 0; the modes used are 0, 1 and
     * 3, and any other value falls to the handler's branch that only refreshes the adapter.
     */
    public int filterMode = -1;
    /**
     * The list the adapter displays; the shown code only clears and refills it, on the main
     * thread, so the adapter's view of it stays current after notifyDataSetChanged.
     */
    public List<FileItem> displayedFiles = new ArrayList<FileItem>();
    // Filled by the loading thread while the tabs may copy them, so each is synchronized.
    public List<FileItem> wordFiles = Collections.synchronizedList(new ArrayList<FileItem>());
    public List<FileItem> pdfFiles = Collections.synchronizedList(new ArrayList<FileItem>());
    public List<FileItem> imageFiles = Collections.synchronizedList(new ArrayList<FileItem>());

    /**
     * Asks the external media store for rows whose MIME type matches any of six extensions, newest
     * modification first, and appends each to its category list, so each list keeps that
     * newest-first order. It is static and takes the activity so the worker thread can fill that
     * activity's lists.
     */
    public static void loadMediaFiles(SelectFileActivity activity) {
        ContentResolver resolver = activity.getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external");
        //筛选指定格式的文件
        Cursor cursor = resolver.query(uri, null,
                MediaStore.Files.FileColumns.MIME_TYPE + "=? or "
                        + MediaStore.Files.FileColumns.MIME_TYPE + "=? or "
                        + MediaStore.Files.FileColumns.MIME_TYPE + "=? or "
                        + MediaStore.Files.FileColumns.MIME_TYPE + "=? or "
                        + MediaStore.Files.FileColumns.MIME_TYPE + "=? or "
                        + MediaStore.Files.FileColumns.MIME_TYPE + "=?",
                new String[]{MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("png"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("bmp")},
                MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
        // A null cursor leaves the lists unchanged and skips the rest.
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            String strPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
            // A path with no separator, or with one only at index 0 such as "/a.pdf", gives
            // pathPos <= 0 and is skipped.
            int pathPos = strPath.lastIndexOf(File.separator);
            if(pathPos <= 0){
                continue;
            }
            String strFileName = strPath.substring(pathPos + 1);
            // namePos <= 0 drops names with no dot or with only a leading dot; for "Report.DOCX"
            // namePos is 6 and the suffix becomes "docx".
            int namePos = strFileName.toLowerCase().lastIndexOf(".");
            if(namePos <= 0){
                continue;
            }
            String strSuffix = strFileName.toLowerCase().substring(namePos + 1);
            List<FileItem> filesTmp = null;
            // Matching is case-insensitive because the suffix was lowercased; rows whose extension
            // is none of the six, even if their MIME type matched, are skipped.
            if(strSuffix.equals("doc") || strSuffix.equals("docx")){
                filesTmp = activity.wordFiles;
            }
            else if(strSuffix.equals("pdf")){
                filesTmp = activity.pdfFiles;
            }
            else if(strSuffix.equals("bmp") || strSuffix.equals("jpg") || strSuffix.equals("png")){
                filesTmp = activity.imageFiles;
            }
            else {
                continue;
            }
            filesTmp.add(new FileItem(strFileName, strPath));
        }
        cursor.close();
    }

    /**
     * Adds the non-hidden files of one directory, without recursing, using the same path and
     * suffix rules as the media query, and skips any already listed. It runs on the worker thread
     * after loadMediaFiles, so the duplicate check also sees the media results.
     */
    public final void scanDirectory(String directory) {
        File[] fileList = new File(directory).listFiles();
        // listFiles gives null when the path is missing, is not a directory or cannot be read, and
        // then nothing is added.
        if (fileList == null) {
            return;
        }
        if (fileList.length <= 0) {
            return;
        }
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].isDirectory()) {
                continue;
            }
            if(fileList[i].isHidden()){
                continue;
            }
            String strPath = fileList[i].getPath();
            int pathPos = strPath.lastIndexOf(File.separator);
            if(pathPos <= 0){
                continue;
            }
            String strFileName = strPath.substring(pathPos + 1);
            int namePos = strFileName.toLowerCase().lastIndexOf(".");
            if(namePos <= 0){
                continue;
            }
            String strSuffix = strFileName.toLowerCase().substring(namePos + 1);
            List<FileItem> filesTmp = null;
            if(strSuffix.equals("doc") || strSuffix.equals("docx")){
                filesTmp = wordFiles;
            }
            else if(strSuffix.equals("pdf")){
                filesTmp = pdfFiles;
            }
            else if(strSuffix.equals("bmp") || strSuffix.equals("jpg") || strSuffix.equals("png")){
                filesTmp = imageFiles;
            }
            else {
                continue;
            }
            // skip files that are already in the list
            String lowerStrPath = strPath.toLowerCase();
            int fileCount =  filesTmp.size();
            for(pathPos = 0; pathPos < fileCount; pathPos++){
                FileItem itemTmp = filesTmp.get(pathPos);
                if(itemTmp.fileName.equals(strFileName) && itemTmp.filePath.toLowerCase().equals(lowerStrPath)) {
                    break;
                }
            }
            if(pathPos < fileCount){
                continue;
            }
            // New entries go to the front, so a listing of [a.pdf, b.pdf] yields [b.pdf, a.pdf,
            // then the media results].
            filesTmp.add(0, new FileItem(strFileName, strPath));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_file);
        filterMode = 0;
        // displayedFiles starts empty; rows appear once the worker's message arrives or a tab is
        // checked.
        adapter = new FileListAdapter(this, R.layout.filelist_listview, displayedFiles); // 创建适配器
        ListView list = (ListView) findViewById(R.id.filename_listview);
        list.setAdapter(adapter);

        RadioGroup RadioCheck; // 点击改变状态处理事件。
        RadioCheck = (RadioGroup) this.findViewById(R.id.navButton);
        RadioCheck.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup arg0, int arg1) {
                // Each tab copies a snapshot of its category list, so items the worker adds later
                // show only after the handler's refresh. The filterMode values set here must match
                // the handler's cases.
                switch (arg1) {
                    case R.id.word_doc:
                        filterMode = 0;
                        displayedFiles.clear();
                        displayedFiles.addAll(wordFiles);
                        adapter.notifyDataSetChanged();
                        break;
                    case R.id.pdf_doc:
                        filterMode = 1;
                        displayedFiles.clear();
                        displayedFiles.addAll(pdfFiles);
                        adapter.notifyDataSetChanged();
                        break;
                    case R.id.pic_doc:
                        filterMode = 3;
                        displayedFiles.clear();
                        displayedFiles.addAll(imageFiles);
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes displayedFiles, the same list the adapter shows, so the tapped
                // row maps to its item.
                FileItem item = displayedFiles.get(position);
                Intent intent = new Intent();
                intent.putExtra("FilePath", item.filePath);//设置返回数据
                setResult(Activity.RESULT_OK, intent);//设置成功
                finish();
            }
        });

        String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        String strSuffix = MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx");
        MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc");
        MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");
        MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
        File[] files = getExternalFilesDirs(strSuffix);
        // Work order is media query, then the two fixed folders, then one message, so the message
        // is sent only after all three steps finish.
        Thread thread = new Thread() {
            public void run() {
                super.run();
                loadMediaFiles(SelectFileActivity.this);
                String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                scanDirectory(rootDir + "/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv/");
                scanDirectory(rootDir + "/Android/data/com.tencent.mm/MicroMsg/Download/");

                Message msg = new Message();
                // The message carries no data; its arrival alone tells the handler the lists are
                // complete.
                handler.sendMessage(msg);
            }
        };
        thread.start();
    }

    /**
     * As a field initializer it is created with the activity on the main thread, so the
     * no-argument constructor binds it to the main looper and handleMessage runs where the adapter
     * may be touched.
     */
    public Handler handler = new Handler() {
        //主线程更新UI
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // -1 means onCreate has not yet chosen a tab, so nothing is copied.
            if(filterMode < 0) {
                return;
            }
            switch (filterMode) {
                case 0:{
                    displayedFiles.clear();
                    displayedFiles.addAll(wordFiles);
                    adapter.notifyDataSetChanged();
                    break;
                }
                case 1:{
                    displayedFiles.clear();
                    displayedFiles.addAll(pdfFiles);
                    adapter.notifyDataSetChanged();
                    break;
                }
                case 3:{
                    displayedFiles.clear();
                    displayedFiles.addAll(imageFiles);
                    adapter.notifyDataSetChanged();
                    break;
                }
                // Any other mode leaves displayedFiles as it is and only refreshes the view.
                default: {
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    };
}
