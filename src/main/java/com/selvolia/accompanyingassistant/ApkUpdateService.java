/*
 * Checks for a newer build of the app and downloads it, reporting results through broadcasts with
 * the action com.selvolia.accompanyingassistant.APKUPDATESERVICE. A "start" command fetches a
 * plain-text version file on a background thread, compares its first line with the installed
 * versionCode and broadcasts "hasNewVersion" with the APK URL from its second line. Automatic
 * checks are throttled by a timestamp kept in preferences. A "download" command hands a URL to
 * DownloadManager and registers DownloadCompleteReceiver, which looks up the finished download and
 * broadcasts its local URI.
 */
package com.selvolia.accompanyingassistant;

import app.prefs.PrefsUtil;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class ApkUpdateService extends Service
{
    /**
     * Registered only by startDownload, after the request is enqueued; it turns the system's
     * completion broadcast into this service's own "downloadComplete" broadcast.
     */
    public class DownloadCompleteReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            {
                // Falls back to -1 when the broadcast carries no id.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);

                    Cursor c = downloadManager.query(query);
                    // Only a row whose status is STATUS_SUCCESSFUL counts; a null cursor, an empty
                    // result or any other status goes to the else branch, which stops the service.
                    if ((c != null) && c.moveToFirst() && (DownloadManager.STATUS_SUCCESSFUL == c.getInt(
                            c.getColumnIndex(DownloadManager.COLUMN_STATUS)))) {

                        // COLUMN_LOCAL_URI holds a URI string for the saved file, and that string
                        // is what is sent as "filePath".
                        String resultFilepath =
                                c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        c.close();

                        Intent result = new Intent();
                        result.putExtra("type", "downloadComplete");
                        result.putExtra("downloadComplete", true);
                        result.putExtra("filePath", resultFilepath);
                        result.setAction("com.selvolia.accompanyingassistant.APKUPDATESERVICE");
                        // On success the service keeps running; only the failure branch below
                        // stops it.
                        sendBroadcast(result);

                    } else {
                        if (c != null) {
                            c.close();
                        }
                        stopSelf();
                    }
                }
            }
        }
    };
    /**
     * Replaced on each startDownload call and unregistered in onDestroy.
     */
    public DownloadCompleteReceiver downloadReceiver;
    public DownloadManager downloadManager;

    @Override
    public IBinder onBind(Intent arg0)
    {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        // Intents without extras carry no action, so nothing is done for them.
        if (null == intent || null == intent.getExtras()) {
            return super.onStartCommand(intent, flags, startId);
        }

        final Bundle data = intent.getExtras();

        String action = data.getString("action");

        if (action.equals("start")) {
            // Defaults to true, so a "start" without the flag is throttled like an automatic
            // check.
            final boolean isAuto = data.getBoolean("isAuto", true);
            long nowStartTime = System.currentTimeMillis();

            // A stored value of 0 or less is treated as no earlier check, so the throttle below is
            // skipped.
            long appStartTime = PrefsUtil.getLong(
                    getApplicationContext(),
                    "acpast_cfg",
                    "appUpdateTime"
            );

            // Automatic checks run at most once every 7 days
            if (isAuto && (appStartTime > 0)) {
                long nTime = nowStartTime - appStartTime;
                // Integer division truncates: 600,000,000 ms gives 600,000 s, 166 h, then 6 days,
                // so the check is still skipped.
                long nDays = nTime / 1000 / 3600 / 24;

                // Returns before any network work is started.
                if (nDays < 7) {
                    stopSelf();
                    return super.onStartCommand(intent, flags, startId);
                }
            }

            final String versionUrl = data.getString("versionUrl");

            try {
                (new Thread() {
                    // This initializer runs while the Thread object is built on the calling
                    // thread, so a malformed versionUrl throws there and lands in the outer catch,
                    // which ignores it.
                    public URL url = new URL(versionUrl);

                    // Reads the whole response body into memory and decodes it as UTF-8; returns
                    // null for any status other than 200.
                    public String GetData() throws IOException
                    {
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(30 * 1000);   //超时时间
                        conn.setReadTimeout(30 * 1000);    //超时时间
                        conn.setUseCaches(false);    //设置不使用缓存

                        conn.setRequestMethod("GET");    //使用get请求

                        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            conn.disconnect();
                            return null;
                        }

                        InputStream is = conn.getInputStream();   //获取输入流

                        ByteArrayOutputStream bs = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len;
                        try {
                            while( (len = is.read(buffer) ) != -1) {
                                bs.write(buffer, 0, len);
                            }
                        } catch (IOException e) {
                            // The rethrown exception reaches the catch in run, which stops the
                            // service.
                            conn.disconnect(); // 读取失败也关闭输入流和连接
                            throw e;
                        }
                        is.close();
                        byte[] data = bs.toByteArray();

                        is.close();
                        conn.disconnect();      //关闭连接

                        return new String(data, "UTF-8");
                    }

                    @Override
                    public void run() {
                        try
                        {
                            // Runs on this worker thread because Android rejects network calls on
                            // the main thread.
                            String data = this.GetData();
                            if (null == data) {
                                stopSelf();
                                return;
                            }

                            // First line: version code, second line: APK download URL
                            BufferedReader br = new BufferedReader(new InputStreamReader(
                                    new ByteArrayInputStream(
                                            data.getBytes(Charset.forName("utf8"))
                                    ),
                                    Charset.forName("utf8")
                            ));

                            // For a body "42\n<apk url>" this yields 42; a non-numeric or missing
                            // first line throws, and the catch stops the service.
                            int tPackVerCode = Integer.valueOf(br.readLine());
                            // May be null if the body has no second line; it is broadcast
                            // unchanged.
                            String appUrl = br.readLine();

                            int localVerCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

                            // Strictly greater: an equal code counts as up to date.
                            if (tPackVerCode > localVerCode) {
                                // The service stays running so a following "download" command can
                                // use it.
                                Intent result = new Intent();
                                result.putExtra("type", "hasNewVersion");
                                result.putExtra("hasNewVersion", true);
                                result.putExtra("appUrl", appUrl);
                                result.setAction("com.selvolia.accompanyingassistant.APKUPDATESERVICE");
                                sendBroadcast(result);
                            } else {
                                // The timestamp is written only when an automatic check finds
                                // nothing new, so a found update does not start a new 7-day wait.
                                if (isAuto) {
                                    PrefsUtil.putLong(
                                            getApplicationContext(),
                                            "acpast_cfg",
                                            "appUpdateTime",
                                            System.currentTimeMillis()
                                    );
                                    stopSelf();
                                } else {
                                    // A manual check reports the negative result so the caller can
                                    // tell the user, and the service is not stopped here.
                                    Intent result = new Intent();
                                    result.putExtra("type", "hasNewVersion");
                                    result.putExtra("hasNewVersion", false);
                                    result.setAction("com.selvolia.accompanyingassistant.APKUPDATESERVICE");
                                    sendBroadcast(result);
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            stopSelf();
                        }
                    }
                }).start();
            } catch (Exception ex) {
            }
        }

        // An intent carries one action string, so at most one of the two branches runs.
        if (action.equals("download")) {
            String appUrl = data.getString("appUrl");
            data.getBoolean("isAuto", true);

            startDownload(appUrl);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Does nothing below Gingerbread; the inner Donut check is always true once the outer check
     * passes.
     */
    public final void startDownload(String url){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // Unregistering the previous receiver keeps a single registration when downloads are
            // started more than once.
            if (null != downloadReceiver) {
                unregisterReceiver(downloadReceiver);
            }
            downloadReceiver =  new DownloadCompleteReceiver();

            DownloadManager.Request request = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
                Uri uri = Uri.parse(url);
                request = new DownloadManager.Request(uri);
                request.setTitle(this.getString(R.string.app_name) + "升级");
                request.setDescription(this.getString(R.string.app_name) + "最新版下载");
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    request.setShowRunningNotification(true);
                } else {
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                }

                request.setVisibleInDownloadsUi(true);

                // The file name comes from the URL's last path segment, e.g. ".../files/app-2.apk"
                // saves as app-2.apk in the app's external Downloads directory.
                String path = uri.getLastPathSegment();
                request.setDestinationInExternalFilesDir(getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, path);

                downloadManager.enqueue(request);

                // Listens for every ACTION_DOWNLOAD_COMPLETE; onReceive picks the row by the id
                // carried in each broadcast.
                registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Needed because a receiver registered by a service must be unregistered before the
        // service is destroyed.
        if (null != downloadReceiver) {
            unregisterReceiver(downloadReceiver);
        }
        super.onDestroy();
    }
}
