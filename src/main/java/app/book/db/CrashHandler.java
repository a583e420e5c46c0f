/*
 * Acts as a thread's uncaught-exception handler: it writes a crash report to the app-private file
 * "err_log", then ends the process. Each report holds key=value lines of app version and device
 * details, followed by the stack traces of the exception and of each of its causes. The context
 * field must be assigned before a crash happens; if it is missing, the version lookup and the file
 * write fail inside their try blocks and those steps are silently skipped.
 */
package app.book.db;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements UncaughtExceptionHandler {
      /**
       * Handler to delegate to. It is used only when handleException returns false, which happens
       * only for a null exception.
       */
      public UncaughtExceptionHandler defaultHandler ;
      public static CrashHandler instance ;
      /**
       * Kept between calls. Later reports overwrite earlier values for the same keys, and HashMap
       * gives no fixed key order.
       */
      public Map<String,String> deviceInfo = new HashMap<String, String>() ;
      public Context context;

      @Override
      public void uncaughtException(Thread thread, Throwable ex) {
        // A non-null exception is always handled and ends in killProcess. A null one reaches the
        // default handler if one is set, and otherwise the process is also killed.
        if (!handleException(ex) && defaultHandler != null)
            defaultHandler.uncaughtException(thread, ex);
        else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    /**
     * Collects device info and appends it with the stack trace to the crash log.
     * @param ex the uncaught exception
     * @return false if there was no exception to handle
     */
    private boolean handleException(Throwable ex) {
       // A null exception writes nothing, so the caller can fall back to the default handler.
       if(ex == null)
              return false;
       boolean res = false ;

           Context ctx = context ;
           String versionName = null ;
           String versionCode = null ;
           try {
			// Any failure here, including a null context, is swallowed. The report then simply
			// lacks the version keys.
			PackageInfo pi =ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),PackageManager.GET_ACTIVITIES);
                    if (pi != null) {
                          versionName = pi.versionName == null ? "null"
                                          : pi.versionName;
                          versionCode = pi.versionCode + "";
                          deviceInfo.put("appVersionName", versionName);
                          deviceInfo.put("appVersionCode", versionCode);
                   }
           } catch (Exception e) {
           }
           
           deviceInfo.put("systemInfo", Build.MANUFACTURER+" "+Build.MODEL+","+Build.VERSION.SDK_INT+","+Build.VERSION.RELEASE);
           // Set unconditionally, so a non-null exception always counts as handled, even if the
           // file write below fails.
           res = true;

         StringBuffer sb = new StringBuffer();
           for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
                String key = entry.getKey();
               String value = entry.getValue();
               sb.append(key + "=" + value + "\n");
           }
           Writer writer = new StringWriter();
           PrintWriter pw = new PrintWriter(writer);
           Throwable cause = ex;
           // Walks the getCause chain. printStackTrace already prints nested causes, so cause
           // traces can appear more than once.
           while (cause != null) {
                 cause.printStackTrace(pw);
                   cause = cause.getCause();
           }
           pw.close();
           String result = writer.toString();
           sb.append(result);
           try {
               // MODE_APPEND keeps earlier crash reports in the same file.
               FileOutputStream outStream = context.openFileOutput("err_log", Context.MODE_APPEND);
               outStream.write(sb.toString().getBytes());
               outStream.flush();
               outStream.close();
           } catch (Exception e) {
           }
           return res ;
    }

}
