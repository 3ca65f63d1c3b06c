package com.hp.mdr.util;

import java.io.Closeable;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 公共方法: 时间串与毫秒的转换, 消息序号, 环境变量替换, 文件与流的小工具<br>
 * 所有方法都是静态的, 可在多线程中同时调用<br>
 */
public class PubMethod {
    /**
     * 时间串格式; Fmt18 在报文中总是再跟 "000", 共 21 个字符
     */
    public enum TimeStrFmt {
        Fmt14("yyyyMMddHHmmss"),
        Fmt17("yyyyMMddHHmmssSSS"),
        Fmt18("yyyyMMddHHmmss.SSS"),
        Fmt23("yyyy-MM-dd HH:mm:ss.SSS");

        private final String _layout;

        TimeStrFmt(String layout) {
            _layout = layout;
        }
    }

    public static final Pattern _ExpTMFMT14 = Pattern.compile("^[0-9]{14}$");
    public static final Pattern _ExpTMFMT18 = Pattern.compile("^[0-9]{14}\\.[0-9]{3}([0-9]{3})?$");
    public static final Pattern _ExpTMFMT19 = Pattern.compile("^[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}$");
    public static final Pattern _ExpTMFMT23 = Pattern.compile("^[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}$");
    public static final Pattern _ExpIPv4 = Pattern.compile("^((25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])$");

    // ${VAR} or $VAR
    private static final Pattern _ExpEnvRef = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_]*)\\}|\\$([A-Za-z_][A-Za-z0-9_]*)");
    private static final AtomicLong _TsSeqCnt = new AtomicLong(0L);

    public static String Long2Str(long ts, TimeStrFmt fmt) {
        // SimpleDateFormat is not thread-safe, so each call builds its own instead of sharing one
        // static instance. It formats in the JVM's default time zone.
        return new SimpleDateFormat(fmt._layout).format(new Date(ts));
    }

    /**
     * Characters past the layout's width are cut first, so "20120902151319.564000" read with
     * Fmt18 gives ...564 ms, not 564000 ms. Returns 0 when the string does not parse.
     */
    public static long Str2Long(String str, TimeStrFmt fmt) {
        try {
            String str_ = str.length() > fmt._layout.length() ? str.substring(0, fmt._layout.length()) : str;
            SimpleDateFormat sdf_ = new SimpleDateFormat(fmt._layout);
            // Strict parsing makes out-of-range fields such as month 13 or hour 25 fail and yield
            // 0, instead of rolling into the next month or day.
            sdf_.setLenient(false);
            return sdf_.parse(str_).getTime();
        } catch (Exception e) {
            // A null str also ends here, through the NullPointerException from str.length(), and
            // likewise returns 0.
            RunLog.WRN(str, e, 0, "parse with [%s] failed, regard as 0", fmt._layout);
            return 0L;
        }
    }

    /**
     * 24 digits: the Fmt17 time followed by a 7-digit counter, so two calls never return the same
     * value.
     */
    public static String NextTsSeq() {
        // 17 time digits plus 7 counter digits make 24. The counter value 42 prints as 0000042.
        // getAndIncrement keeps the counter unique across threads.
        return String.format("%s%07d", Long2Str(System.currentTimeMillis(), TimeStrFmt.Fmt17),
                _TsSeqCnt.getAndIncrement() % 10000000L);
    }

    /**
     * Expands ${VAR} and $VAR from the environment; returns null when a named variable is not set.
     */
    public static String SubStrByEnv(String str) {
        // Both null and a string with no '$' come back unchanged, without running the regex.
        if (str == null || str.indexOf('$') < 0) {
            return str;
        }

        Matcher m = _ExpEnvRef.matcher(str);
        StringBuffer sb_ = new StringBuffer();
        while (m.find()) {
            // group(1) is set for the ${VAR} form and group(2) for the bare $VAR form; exactly one
            // of them matches.
            String val_ = System.getenv(m.group(1) != null ? m.group(1) : m.group(2));
            if (val_ == null) {
                // One unset variable makes the whole result null, not a partly expanded string.
                return null;
            }
            // quoteReplacement makes a '$' or '\' inside the value literal, so it is not read as a
            // group reference.
            m.appendReplacement(sb_, Matcher.quoteReplacement(val_));
        }
        m.appendTail(sb_);
        return sb_.toString();
    }

    /**
     * An interrupt is swallowed, the caller's loop goes on.
     */
    public static void Sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    public static boolean IsEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean IsBlank(String str) {
        // trim() drops every char up to and including ' ', so a string of spaces, tabs or newlines
        // counts as blank.
        return str == null || str.trim().isEmpty();
    }

    public static void Close(Closeable closeable_obj) {
        if (closeable_obj == null) {
            return;
        }
        try {
            closeable_obj.close();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * dst is overwritten when it exists.
     */
    public static boolean CopyAFile(String src, String dst) {
        try {
            Files.copy(new File(src).toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            RunLog.WRN(src, e, 0, "copy to [%s] failed", dst);
            return false;
        }
    }

    /**
     * 16 bytes a line: offset, hex, then the printable ASCII with '.' for the rest.
     */
    public static String DumpBytes(byte[] bytes) {
        StringBuilder sb_ = new StringBuilder();
        // An empty array gives an empty string.
        for (int i = 0; i < bytes.length; i += 16) {
            StringBuilder asc_ = new StringBuilder();
            sb_.append(String.format("%08x: ", i));
            for (int j = i; j < i + 16; ++j) {
                if (j < bytes.length) {
                    // Formatter prints a negative byte as its unsigned value, so -1 shows as "ff",
                    // not "-1".
                    sb_.append(String.format("%02x ", bytes[j]));
                    // Bytes are signed, so 0x80..0xff are negative, fail the >= 0x20 test and
                    // print as '.'.
                    asc_.append(bytes[j] >= 0x20 && bytes[j] < 0x7f ? (char) bytes[j] : '.');
                } else {
                    // Pads a short last line so its ASCII column lines up with the full lines
                    // above.
                    sb_.append("   ");
                }
            }
            sb_.append(' ').append(asc_).append(String.format("%n"));
        }
        return sb_.toString();
    }
}
