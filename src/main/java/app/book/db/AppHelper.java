/*
 * Static helpers shared across the app: a membership check against an end date kept in shared
 * preferences, OCR token setup and text recognition, local file copy, delete and existence tests,
 * and form-value encoding. The OCR and HTTP helpers are asynchronous. Each reports back by sending
 * a Message with the caller's what code to the caller's Handler, using arg1 or a Bundle to tell
 * success from failure, so results arrive on that Handler's thread. HttpClient's request methods
 * each run on a new thread. They try the main URL and, on a non-200 status or any exception, make
 * one more attempt at a fallback URL before reporting.
 */
package app.book.db;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.GeneralBasicParams;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.WordSimple;
import com.selvolia.accompanyingassistant.Pay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/*------------------------------------------------------------------------------
【文件目的】本文件用于提供一些工具类。
------------------------------------------------------------------------------*/
public class AppHelper {
    /*--------------------------------------------------------------------------
    【静态方法】检查VIP。
    --------------------------------------------------------------------------*/
    public static boolean checkVip(Context context, boolean showPayPage) {
        // The end date is stored as text under VIPEndDate; a missing key yields the empty default,
        // which the length test below treats as no membership.
        SharedPreferences acpastCfg = context.getSharedPreferences("acpast_cfg", Context.MODE_PRIVATE);
        String vipEndDate = acpastCfg.getString("VIPEndDate", "");
        // Built before any check so every false path can open the Pay screen with the same Intent
        // when showPayPage is set; the true path never uses it.
        Intent intent = new Intent(context, Pay.class);
        // Fewer than four characters, including the empty default, counts as no valid end date, so
        // no parse is attempted.
        if (vipEndDate.length() < 4) {
            if (showPayPage) {
                context.startActivity(intent);
            }
            return false;
        } else {
            Calendar calendar = Calendar.getInstance();
            Calendar endCalendar = Calendar.getInstance();
            // Pattern y/M/d takes digits separated by slashes, and parse(String) ignores any text
            // after the day. The parsed value is midnight at the start of that day in the default
            // time zone, so membership ends as that day begins.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("y/M/d");
            try {
                endCalendar.setTime(simpleDateFormat.parse(vipEndDate));
            } catch (ParseException ignore) {
                if (showPayPage) {
                    context.startActivity(intent);
                }
                return false;
            }
            // Calendar.compareTo compares instants in milliseconds. The current moment must be
            // strictly before the end instant, so on the end date itself the result is false and
            // the Pay screen may open.
            if (calendar.compareTo(endCalendar) < 0) {
                return true;
            } else {
                if (showPayPage) {
                    context.startActivity(intent);
                }
                return false;
            }
        }
    }

    /*--------------------------------------------------------------------------
    【方法】初始化OCR令牌，并向某个句柄发送结果。
    handler 表示目标句柄。
    what 表示消息码。
    --------------------------------------------------------------------------*/
    public static void initOcrToken(final Context context, final Handler handler, final int what) {
        // The token request runs asynchronously. Whichever callback fires forwards one message to
        // handler, or does nothing when handler is null.
        OCR.getInstance(context).initAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken accessToken) {
                if (handler != null){
                    accessToken.getAccessToken();
                    Message message = new Message();
                    message.what = what;
                    // arg1 of 1 marks success; the token itself is not placed in the message.
                    message.arg1 = 1;
                    handler.sendMessage(message);
                }
            }
            @Override
            public void onError(OCRError ocrError) {
                if (handler != null){
                    Message message = new Message();
                    message.what = what;
                    // arg1 of 0 marks failure; the OCRError details are dropped, so the receiver
                    // only learns that the request failed.
                    message.arg1 = 0;
                    handler.sendMessage(message);
                }
            }
        }, context.getApplicationContext());
    }

    /*--------------------------------------------------------------------------
    【方法】用于识别文字。
    handler 表示返回值，消息码为what。若失败则arg1为0，成功为1，并且string存放结果。
    imagePath 表示图片路径。
    accurate 表示是否使用高精度。
    --------------------------------------------------------------------------*/
    public static void recognizeText(Context context, final Handler handler, final int what, String imagePath, boolean accurate) {
        GeneralBasicParams param = new GeneralBasicParams();
        // Asks the service to detect image orientation so rotated photos can still be read.
        param.setDetectDirection(true);
        param.setImageFile(new File(imagePath));
        OnResultListener<GeneralResult> gListener = new OnResultListener<GeneralResult>() {
            @Override
            public void onResult(GeneralResult result) {
                // Joins every recognised line with a space after each. For example, lines "AB" and
                // "CD" give "AB CD ", while no lines give an empty string that is still reported
                // with arg1 1.
                StringBuilder jieguo = new StringBuilder();
                for (WordSimple word : result.getWordList()) {
                    jieguo.append(word.getWords()).append(" ");
                }
                Message message = new Message();
                message.what = what;
                message.arg1 = 1;
                Bundle bundle = new Bundle();
                bundle.putString("string", jieguo.toString());
                message.setData(bundle);
                // handler must not be null here, since both callbacks send to it without a check.
                handler.sendMessage(message);
            }
            @Override
            public void onError(OCRError error) {
                Message message = new Message();
                message.what = what;
                message.arg1 = 0;
                // Failure sends arg1 0 with no Bundle, so the receiver must check arg1 before
                // reading string.
                handler.sendMessage(message);
            }
        };
        OCR ocr = OCR.getInstance(context);
        // accurate chooses high-accuracy basic recognition, otherwise general basic recognition.
        // Both use the same listener and message format.
        if (accurate) {
            ocr.recognizeAccurateBasic(param, gListener);
        }
        else {
            ocr.recognizeGeneralBasic(param, gListener);
        }
    }

    /*--------------------------------------------------------------------------
    【方法】复制文件。
    sourceFile 表示源文件。
    targetFile 表示目标文件。
    overwrite 表示是否要覆盖目标文件。
    返回 成功与否。
    --------------------------------------------------------------------------*/
    public static boolean copyFile(File sourceFile, File targetFile, Boolean overwrite) {
        // The three checks reject a missing source, a directory or other non-regular file, and an
        // unreadable file, all before the target is touched.
        if (!sourceFile.exists()) { //文件不存在
            return false;
        }
        if (!sourceFile.isFile()) { //文件不是普通文件
            return false;
        }
        if (!sourceFile.canRead()) { //文件不能读取
            return false;
        }
        //使目标文件所在路径存在
        if (!targetFile.getParentFile().exists()) {
            // The mkdirs result is not checked. If the directories cannot be made, opening the
            // output stream below fails and the method returns false.
            targetFile.getParentFile().mkdirs();
        }
        // overwrite is a boxed Boolean that is only unboxed when the target exists; a null there
        // throws NullPointerException.
        if (targetFile.exists() && overwrite) { //如果目标文件已存在，那么删除它
            targetFile.delete();
        }
        // An existing target reaches here either when overwrite is false or when the delete above
        // failed; both cases refuse to copy.
        if (targetFile.exists()) { //目标文件已存在且不覆盖
            return false;
        }
        //复制文件
        try (FileInputStream fosFrom = new FileInputStream(sourceFile);
             FileOutputStream fosTo = new FileOutputStream(targetFile)) {
            byte[] data = new byte[1024];
            int off;
            // Copies in 1024-byte chunks until read returns -1 at end of file. Writing only off
            // bytes keeps the last, shorter chunk from carrying stale bytes left in the buffer.
            while ((off = fosFrom.read(data)) > 0) {
                fosTo.write(data, 0, off);
            }
        } catch (Exception e) {
            // Any exception while opening, reading or writing returns false and may leave a partly
            // written target; both streams are closed either way.
            return false;
        }
        return true;
    }

    /*--------------------------------------------------------------------------
    【方法】递归删除文件或目录。
    path 表示要删除的文件或目录。
    --------------------------------------------------------------------------*/
    public static boolean deleteRecursively(String path) {
        File file = new File(path);
        // A regular file is deleted directly. Anything else, including a path that does not exist,
        // goes through the directory branch.
        if (file.isFile()) {
            file.delete();
        }
        else {
            File[] paths = file.listFiles();
            //路径不存在或不可读时listFiles返回null
            if (paths != null) {
                // Children are removed first because File.delete only removes empty directories;
                // subdirectories recurse on their absolute paths.
                for (int i = 0; i < paths.length; i++) {
                    if (paths[i].isFile()) {
                        paths[i].delete();
                    }
                    else {
                        deleteRecursively(paths[i].getAbsolutePath());
                    }
                }
            }
            // The directory itself is deleted last, once emptied; for a missing path this does
            // nothing.
            file.delete();
        }
        // Returns true whatever the delete calls returned, so callers cannot tell from it whether
        // anything was removed.
        return true;
    }

    /*--------------------------------------------------------------------------
    【方法】判断某个文件或目录是否存在。
    path 表示路径。
    返回值 表示是否存在。
    --------------------------------------------------------------------------*/
    public static boolean fileExists(String path) {
        // True for both files and directories.
        return new File(path).exists();
    }

    /*--------------------------------------------------------------------------
    【方法】按UTF-8对表单字段值进行URL编码，使&、=、+和中文原样到达服务器。
    value 表示字段值。
    --------------------------------------------------------------------------*/
    public static String formValue(String value) {
        try {
            // A space becomes "+" and reserved characters become percent escapes, so "a b&c=1"
            // gives "a+b%26c%3D1". Each Chinese character becomes three %XX escapes, one per UTF-8
            // byte.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java platform, so this unencoded return is not
            // expected to be reached.
            return value;
        }
    }

    /*--------------------------------------------------------------------------
    【嵌套类】提供了一些HTTP方法的封装。
    --------------------------------------------------------------------------*/
    public static class HttpClient {

        /**
         * Reads to end of stream into memory, then closes the stream, so the caller must not use
         * it afterwards.
         */
        public final byte[] readBytes(InputStream inputStream) throws IOException {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                byteArrayOutputStream.write(buf, 0, len);
            }
            inputStream.close();
            return byteArrayOutputStream.toByteArray();
        }

        /**
         * Decodes as UTF-8. An IOException mid-read is thrown to the caller, so a cut-off reply is
         * never taken for a whole one. The stream is left open.
         */
        public String readString(InputStream inStream) throws IOException {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            byte[] data = outStream.toByteArray();
            return new String(data, "UTF-8");
        }
        /*----------------------------------------------------------------------
        【方法】GET访问某地址（如果失败则执行替补）。
        url 表示地址路径。
        fallbackUrl 表示替补地址路径。
        handler 表示返回值，消息码为what。分为两部分，flag表示成功与否。若失败则path和post表示原友链和POST数据。
        否则data表示返回的内容。
        what 表示消息码。
        ----------------------------------------------------------------------*/
        public void getWithFallback(final String url, final String fallbackUrl, final Handler handler, final int what) {
            // Each call starts its own thread, so neither the attempt nor the fallback blocks the
            // caller; the result arrives only through handler.
            new Thread() {
                public String get() throws IOException {
                    URL urlObject = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection)urlObject.openConnection();
                    // Connect and read each wait up to 60 s, so a stalled reply ends as a failure.
                    conn.setConnectTimeout(60000);
                    conn.setReadTimeout(60000);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("GET");
                    try {
                        // Any status other than 200, including other 2xx codes, returns null,
                        // which run treats as a failure.
                        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            conn.disconnect();
                            return null;
                        }
                        InputStream inputStream = conn.getInputStream();
                        // The whole body is loaded into memory before it is decoded as UTF-8.
                        byte[] data = readBytes(inputStream);
                        String back = new String(data, "UTF-8");
                        inputStream.close();
                        conn.disconnect();
                        return back;
                    } catch (IOException e) {
                        conn.disconnect();
                        // Rethrown after disconnecting so that run's catch block handles it the
                        // same way as a non-200 reply.
                        throw e;
                    }
                }
                @Override
                public void run() {
                    try {
                        String back = get();
                        Message msg = new Message();
                        msg.what = what;
                        Bundle bundle = new Bundle();
                        // Success sends flag true with the body under data.
                        if (back != null) {
                            bundle.putBoolean("flag", true);
                            bundle.putString("data", back);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }
                        else {
                            // With no fallback left, failure reports flag false, the URL just
                            // tried under path and an empty post, the same keys postWithFallback
                            // uses.
                            if (fallbackUrl == null) {
                                bundle.putBoolean("flag", false);
                                bundle.putString("path", url);
                                bundle.putString("post", "");
                                msg.setData(bundle);
                                handler.sendMessage(msg);
                            }
                            else {
                                // The retry passes null as its fallback, so there are at most two
                                // attempts and one message. For example, if the main URL returns
                                // 500 and the fallback 404, the message has flag false and path
                                // set to the fallback URL.
                                getWithFallback(fallbackUrl, null, handler, what);
                            }
                        }
                    } catch (Exception ignore) {
                        // Exceptions such as a timeout or a malformed URL follow the same path as
                        // a non-200 status.
                        Message msg = new Message();
                        msg.what = what;
                        Bundle bundle = new Bundle();
                        if (fallbackUrl == null) {
                            bundle.putBoolean("flag", false);
                            bundle.putString("path", url);
                            bundle.putString("post", "");
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }
                        else {
                            try {
                                getWithFallback(fallbackUrl, null, handler, what);
                            } catch (Exception ignore2) {}
                        }
                    }
                }
            }.start();
        }

        /*----------------------------------------------------------------------
        【方法】POST访问某地址（如果失败则执行替补）。
        url 表示地址路径。
        fallbackUrl 表示替补地址路径。
        post 表示POST的数据。
        handler 表示返回值，消息码为what。分为两部分，flag表示成功与否。若失败则path和post表示原友链和POST数据。
        否则data表示返回的内容。
        what 表示消息码。
        ----------------------------------------------------------------------*/
        public void postWithFallback(final String url, final String fallbackUrl, final String post, final Handler handler, final int what) {
            // Same reporting contract as getWithFallback, except that a failure carries the
            // original post body so the caller can resend it.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    HttpURLConnection connection = null;
                    try {
                        Message message = new Message();
                        message.what = what;
                        Bundle bundle = new Bundle();
                        URL urlObject = new URL(url);
                        connection = (HttpURLConnection) urlObject.openConnection();
                        // Connect and read each wait up to 30 s, half the GET timeouts.
                        connection.setConnectTimeout(30000);
                        connection.setReadTimeout(30000);
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setRequestMethod("POST");
                        connection.setUseCaches(false);
                        // post is sent as-is, so its field values should already be encoded, for
                        // example with formValue.
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        // Content-Length counts UTF-8 bytes, not chars: "a=中" is 3 chars but 5
                        // bytes (1+1+3).
                        connection.setRequestProperty("Content-Length", String.valueOf(post.getBytes("UTF-8").length));
                        OutputStream o = connection.getOutputStream();
                        o.write(post.getBytes("UTF-8"));
                        // getResponseCode completes the request and reads the status line after
                        // the body written above.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStream is = connection.getInputStream();
                            bundle.putBoolean("flag", true);
                            // The whole reply is read before the message is sent. A read error
                            // therefore skips the success message and goes to the failure or
                            // fallback path in the catch.
                            bundle.putString("data", readString(is));
                            message.setData(bundle);
                            handler.sendMessage(message);
                            is.close();
                            o.close();
                            connection.disconnect();
                        }
                        else {
                            if (fallbackUrl == null) {
                                bundle.putBoolean("flag", false);
                                bundle.putString("path", url);
                                bundle.putString("post", post);
                                message.setData(bundle);
                                handler.sendMessage(message);
                                o.close();
                                connection.disconnect();
                            }
                            else {
                                o.close();
                                connection.disconnect();
                                // Streams are closed before the single fallback attempt; that
                                // attempt has a null fallback, so it reports on its own.
                                postWithFallback(fallbackUrl, null, post, handler, what);
                            }
                        }
                    } catch (Exception ignore) {
                        // The null check is needed because new URL or openConnection may throw
                        // before connection is assigned.
                        if (connection != null) {
                            connection.disconnect();
                        }
                        if (fallbackUrl == null) {
                            Message message = new Message();
                            message.what = what;
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("flag", false);
                            bundle.putString("path", url);
                            bundle.putString("post", post);
                            message.setData(bundle);
                            handler.sendMessage(message);
                        }
                        else {
                            try {
                                postWithFallback(fallbackUrl, null, post, handler, what);
                            } catch (Exception ignore2) {}
                        }
                    }
                }
            }.start();
        }

    }
}
