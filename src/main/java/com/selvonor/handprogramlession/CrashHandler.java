package com.selvonor.handprogramlession;

import android.content.Context;

import com.selvonor.handprogramlession.util.AppUtils;
import com.selvonor.handprogramlession.util.DebugLog;
import com.selvonor.handprogramlession.util.DeviceInfo;
import com.selvonor.handprogramlession.util.FileUtil;
import com.selvonor.handprogramlession.util.StoragePaths;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 全局未捕获异常处理器，把崩溃信息保存到文件
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = CrashHandler.class.getSimpleName();
    // CrashHandler实例
    private static CrashHandler instance;
    // 系统默认的异常处理器，记录崩溃后交给它结束进程
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * 保证只有一个CrashHandler实例
     */
    private CrashHandler() {
    }

    /**
     * 获取CrashHandler实例 ,单例模式
     */
    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * 初始化
     *
     * @param context
     */
    public void init(Context context) {
        // Replaces the process-wide default handler, so it applies to every thread without a
        // handler of its own; the one it replaces is kept and called after the report.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Logs and writes the report file, then hands on to the previous default handler, which
        // ends the process.
        DebugLog.logError("error", "error2");
        //收集出错信息
        reportCrash(ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private String reportCrash(Throwable ex) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        // Each cause in the chain is printed after the top-level trace.
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        String data = writer.toString();
        printWriter.close();
        //保存在文件
        FileUtil.getInstance().saveFile(StoragePaths.ERROR_DIR, "crash-error_" + AppUtils.getCurrentTime(), DeviceInfo.getInstance().packageVersionName + "errorVersion" + data, false);
        return null;
    }
}
