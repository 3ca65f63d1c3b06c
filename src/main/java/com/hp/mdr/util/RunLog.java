/*
 * Asynchronous levelled logging: each call builds a RunLogElem holding the time, process id,
 * thread, calling method, source file and line, and adds it to a shared LinkedBlockingQueue that
 * the static initializer hands to a RunLogWriterRunnable running on its own thread. The variants
 * ending in 0 pass no param, throwable or alarm code. A record is kept when its level is at or
 * below _LogLevel, or whenever its alarm code is non-zero. StopLogging enqueues a final marker and
 * drops the queue, after which calls only print a discard notice to standard output.
 */
package com.hp.mdr.util;

import java.lang.management.ManagementFactory;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 模块名称[module] 取自系统属性“mdrLogModule”的值，若未设置则用缺省值“MDRMGR”<br>
 * 输出由专用线程完成<br>
 */
public class RunLog {
    /**
     * Smaller numbers are more severe; each value also indexes _LevelNames.
     */
    public static final int LEVEL_ERO = 0;
    public static final int LEVEL_WRN = 1;
    public static final int LEVEL_INF = 2;
    public static final int LEVEL_DBG = 3;

    public static String _JvmPid = null;
    public static String _Module = null;
    public static final String[] _LevelNames = {"ERO", "WRN", "INF", "DBG"};

    private static final DateTimeFormatter _TMFMT16 = DateTimeFormatter.ofPattern("yyMMddHHmmss,SSS"); // safe to share between threads
    private static int _LogLevel = LEVEL_DBG; //缺省最详细，在main方法里面合适的位置设置为合适的级别
    private static LinkedBlockingQueue<RunLogElem> _BlockingQueue = new LinkedBlockingQueue<RunLogElem>();

    //static初始化时就启动日志写线程
    static {
        _JvmPid = ManagementFactory.getRuntimeMXBean().getName();
        // The runtime name is cut to the text before the first '@' when an '@' appears after the
        // first character.
        if(_JvmPid.indexOf('@') > 0) {
            _JvmPid = _JvmPid.substring(0, _JvmPid.indexOf('@'));
        }

        _Module = System.getProperty("mdrLogModule", "MDRMGR");

        RunLogWriterRunnable runnable_log_writer_ = new RunLogWriterRunnable(_BlockingQueue);
        Thread thread_log_writer_ = new Thread(runnable_log_writer_, "LGW" + _JvmPid);
        thread_log_writer_.start();
    }

    /**
     * Values outside LEVEL_ERO..LEVEL_DBG are ignored and the current level is kept.
     */
    public static void SetLogLevel(int log_level) {
        if (log_level >= LEVEL_ERO && log_level <= LEVEL_DBG) {
            _LogLevel = log_level;
        }
    }

    public static int GetLogLevel() {
        return _LogLevel;
    }

    public static void DBG0(String fmt, Object... args) {
        _WriteLog(LEVEL_DBG, null, null, 0, fmt, args);
    }

    public static void INF0(String fmt, Object... args) {
        _WriteLog(LEVEL_INF, null, null, 0, fmt, args);
    }

    public static void WRN0(String fmt, Object... args) {
        _WriteLog(LEVEL_WRN, null, null, 0, fmt, args);
    }

    public static void ERO0(String fmt, Object... args) {
        _WriteLog(LEVEL_ERO, null, null, 0, fmt, args);
    }

    /**
     * A non-zero alm_code makes the record bypass the level filter in _WriteLog.
     */
    public static void DBG(String param, int alm_code, String fmt, Object... args) {
        _WriteLog(LEVEL_DBG, param, null, alm_code, fmt, args);
    }

    public static void INF(String param, int alm_code, String fmt, Object... args) {
        _WriteLog(LEVEL_INF, param, null, alm_code, fmt, args);
    }

    public static void WRN(String param, Throwable e, int alm_code, String fmt, Object... args) {
        _WriteLog(LEVEL_WRN, param, e, alm_code, fmt, args);
    }
    
    public static void ERO(String param, Throwable e, int alm_code, String fmt, Object... args) {
        _WriteLog(LEVEL_ERO, param, e, alm_code, fmt, args);
    }

    public static void StopLogging() {
        if(_BlockingQueue == null) {
            return;
        }

        Thread current_thr_ = Thread.currentThread();
        // Index 0 is getStackTrace itself and 1 is StopLogging, so 2 is the method that called
        // StopLogging.
        StackTraceElement stack_elem_ = current_thr_.getStackTrace()[2];
        RunLogElem elem_ = new RunLogElem();
        //停止日志记录专用的告警码
        elem_._almCode = 0xd8816bad;
        // The formatter yields milliseconds; appending "000" pads the fraction to six digits.
        elem_._ts = _TMFMT16.format(LocalDateTime.now()) + "000";
        elem_._jvmPid = _JvmPid;
        elem_._threadNm = current_thr_.getName();
        elem_._module = _Module;
        elem_._method = stack_elem_.getMethodName();
        elem_._param = "";
        elem_._level = _LevelNames[LEVEL_WRN];
        elem_._sourceFileNm = stack_elem_.getFileName();
        elem_._sourceLineNum = stack_elem_.getLineNumber();
        elem_._content = String.format("STOP LOGGING%n%n%n");
        _BlockingQueue.add(elem_);
        // With the field null, the check above makes a second call do nothing.
        _BlockingQueue = null;
    }

    private static void _WriteLog(int log_level, String param, Throwable e, int alm_code, 
                           String fmt, Object... args) {
        // read once, as StopLogging may null the field meanwhile
        LinkedBlockingQueue<RunLogElem> queue_ = _BlockingQueue;
        if(queue_ == null) {
            System.out.printf("ERROR: logging already stopped, discard [%s]%n", fmt);
            return;
        }

        // With _LogLevel at LEVEL_INF (2), a DBG call (3) with alarm code 0 is dropped because 2 <
        // 3, while the same call with alarm code 5 is queued.
        if (_LogLevel < log_level && alm_code == 0) {
            return;
        }

        int level_idx_ = log_level;
        if (level_idx_ < LEVEL_ERO || level_idx_ > LEVEL_DBG) {
            // Clamping only affects the level name looked up below; the record itself is still
            // queued.
            level_idx_ = LEVEL_DBG;
        }

        RunLogElem elem_ = new RunLogElem();
        Thread current_thr_ = Thread.currentThread();
        // Index 0 is getStackTrace, 1 is _WriteLog and 2 the public wrapper, so 3 is the wrapper's
        // caller; calling _WriteLog through any other depth would report the wrong method and
        // line.
        StackTraceElement stack_elem_ = current_thr_.getStackTrace()[3];
        elem_._almCode = alm_code;
        elem_._ts = _TMFMT16.format(LocalDateTime.now()) + "000";
        elem_._jvmPid = _JvmPid;
        elem_._threadNm = current_thr_.getName();
        elem_._module = _Module;
        elem_._method = stack_elem_.getMethodName();
        elem_._param = (param == null? "" : param);
        elem_._level = _LevelNames[level_idx_];
        elem_._sourceFileNm = stack_elem_.getFileName();
        elem_._sourceLineNum = stack_elem_.getLineNumber();
        elem_._content = _FmtArgs(fmt, args);
        if (elem_._content == null) {
            elem_._content = "";
        }
        elem_._ex = e;
        queue_.add(elem_);
    }

    /**
     * If String.format throws, e.g. on a format/argument mismatch, the result is the raw fmt
     * followed by " [fmt error:" plus the exception message and the arguments joined by ';', such
     * as "%d [fmt error:...] [x;null]".
     */
    private static String _FmtArgs(String fmt, Object... args) {
        String info_ = null;
        try {
            info_ = String.format(fmt, args);
        } catch (Exception e) {
            StringBuilder sb_ = new StringBuilder();
            sb_.append(fmt);
            sb_.append(" [fmt error:");
            sb_.append(e.getMessage());
            sb_.append("] [");

            for (int i = 0; i < args.length; ++i) {
                if (args[i] == null) {
                    sb_.append("null");
                } else {
                    sb_.append(args[i].toString());
                }

                if (i < args.length - 1) {
                    sb_.append(";");
                }
            }
            sb_.append("]");
            info_ = sb_.substring(0);
        }

        return info_;
    }
}
