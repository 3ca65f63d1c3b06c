package com.hp.mdr.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RunLogWriterRunnable implements Runnable
{
  public static String _LogBasename = "";
  /**
   * This is the rotation threshold in bytes: 52,428,800.
   */
  private final static long _FileToggleSz = 50L*1024L*1024L; // if file size reach 50MB, close and open new one  

  private final static SimpleDateFormat _TMFMT14 = new SimpleDateFormat("yyyyMMddHHmmss"); // file timestamp format: 14 digit
  private final static SimpleDateFormat _TMFMT18 = new SimpleDateFormat("yyyyMMddHHmmss,SSS"); // timestamp format with millis
  private final static SimpleDateFormat _TMFMT16 = new SimpleDateFormat("yyMMddHHmmss,SSS"); // short form timestamp format with millis

  private LinkedBlockingQueue<RunLogElem> _blockingQueue = null;
  private LinkedList<RunLogElem> _elemList = null;

  private String _rootDirNm = null, _logFileNm = null, _almFileNm = null;
  private File _logFile = null, _almFile = null;

  private FileOutputStream  _logOS = null;
  private PrintStream       _logPS = null;

  private FileOutputStream  _almOS = null;
  private PrintStream       _almPS = null;

  private long _retryCnt = 0L;
  private int _logWriteCnt = 0, _almWriteCnt = 0; // control frequency of toggle
  private boolean _terminateFlag = false;
  private long _jvmInfoTs = Long.MAX_VALUE; // next time to report JVM info

  RunLogWriterRunnable(LinkedBlockingQueue<RunLogElem> blocking_queue)
  {
    _blockingQueue = blocking_queue;
    // The first JVM report is due 30 seconds after construction. After that, the interval is 5
    // minutes.
    _jvmInfoTs = System.currentTimeMillis() + 30000L; // first returns at 30 sec later

    boolean ok_ = true;
    // A non-null system property overrides the static basename for every instance.
    if ( null != System.getProperty("mdrLogBasename") )
    {
      _LogBasename = System.getProperty("mdrLogBasename");
    }

    if ( _LogBasename == null || _LogBasename.isEmpty() )
    {
      System.out.println("WARN: _LogBasename is empty, use stdout as logger");
      ok_ = false;
    }
    _elemList = new LinkedList<>();

    String env_mdr_home_ = System.getenv("MDR_HOME");
    if ( env_mdr_home_ == null )
    {
      System.out.println("ERROR: env $MDR_HOME not set");
      ok_ = false;
    }

    String env_mdr_serverid_ = System.getenv("MDR_SERVERID");
    if ( env_mdr_serverid_ == null )
    {
      System.out.println("ERROR: env $MDR_SERVERID not set");
      ok_ = false;
    }

    String log_dirnm_ = "./", alm_dirnm_ = "./";
    if ( ok_ ) // check dir struct if/only-if env set OK
    {
      File tmp_file_ = null;
      _rootDirNm = String.format("%s/%s", env_mdr_home_, env_mdr_serverid_);
      
      tmp_file_ = new File(_rootDirNm);
      if ( ! tmp_file_.isDirectory() )
      {
        System.out.printf("ERROR: dir $MDR_HOME/$MDR_SERVERID=[%s] not exists%n", _rootDirNm);
        ok_ = false;
      }
      else
      {
        log_dirnm_ = String.format("%s/var/log", _rootDirNm);

        tmp_file_ = new File(log_dirnm_);
        if ( ! tmp_file_.isDirectory() )
        {
          System.out.printf("WARN: $MDR_HOME/$MDR_SERVERID/var/log=[%s] not exists, try create%n", log_dirnm_);
          if ( ! tmp_file_.mkdirs() )
          {
            System.out.printf("ERROR: try create $MDR_HOME/$MDR_SERVERID/var/log=[%s] failed%n", log_dirnm_);
            ok_ = false;
          }
        }

        alm_dirnm_ = String.format("%s/var/bnmlog", _rootDirNm);

        tmp_file_ = new File(alm_dirnm_);
        if ( ! tmp_file_.isDirectory() )
        {
          System.out.printf("WARN: $MDR_HOME/$MDR_SERVERID/var/bnmlog=[%s] not exists, try create%n", alm_dirnm_);
          if ( ! tmp_file_.mkdirs() )
          {
            System.out.printf("ERROR: try create $MDR_HOME/$MDR_SERVERID/var/bnmlog=[%s] failed%n", alm_dirnm_);
            ok_ = false;
          }
        }
      }
    }

    // The fallback writes to the current directory as <basename>.log and <basename>.bnmlog. With
    // an empty basename, both streams stay null and output goes to stdout and stderr.
    if ( ! ok_ ) // if dir struct invalid, mdr java ap can still work on './' with _LogBasename but without root/log/bnmlog
    {
      _rootDirNm = log_dirnm_ = alm_dirnm_ = ".";
      _logFileNm = "./" + _LogBasename + ".log";
      _almFileNm = "./" + _LogBasename + ".bnmlog";
    }
    else
    {
      _logFileNm = String.format("%s/%s.log", log_dirnm_, _LogBasename);
      _almFileNm = String.format("%s/%s.bnmlog", alm_dirnm_, _LogBasename);
    }

    _logFile = new File(_logFileNm);
    _almFile = new File(_almFileNm);

    _openLog();
    _openAlm();
  }

  public void run()
  {
    // Exceptions are caught per iteration with a 1-second pause, so a failing write never ends the
    // thread. Only the stop element ends the loop.
    while ( ! _terminateFlag )
    {
      try
      {
        _exec();
      }
      catch (Exception e) // deal exception here to avoid thread terminate
      {
        e.printStackTrace();
        _sleep(1000L);
      }
    }

    // RunLogElem still left in the blocking queue once _terminateFlag is set are never written
    _closeLog();
    _closeAlm();

    System.out.printf("WARN: logging thread terminated, %s%n", _TMFMT18.format(new Date(System.currentTimeMillis())));
  }

  // main write exec
  private void _exec() throws Exception
  {
    RunLogElem elem_ = null;

    // Without a queue, the thread keeps sleeping and retrying instead of exiting.
    if ( _blockingQueue == null )
    {
      System.err.println("ERROR: LinkedBlockingQueue<RunLogElem> is null, sleep 1 second");
      _sleep(1000L);
      return;
    }

    // 直接阻塞在这里, 随时都可能 InterruptedException, 带上 timeout, 每 2sec 往下踩一次
    elem_ = _blockingQueue.poll(2L, TimeUnit.SECONDS);
    long now_ = System.currentTimeMillis();

    if ( elem_ == null )
    {
      // jvmInfo at least 5 minutes printing
      if ( now_ > _jvmInfoTs )
      {
        _jvmInfoTs = now_ + 300000L;
        _jvmInfo();
      }
      return;
    } // else 直接拿一个来继续

    _elemList.add(elem_); // 第一下 poll 的保底

    // This takes at most 9 more queued elements without blocking. Together with the first one, a
    // batch holds at most 10 elements.
    for ( int i = 1 ; i <= 10 ; i ++ ) // batch at most 10
    {
      elem_ = _blockingQueue.poll();

      if (elem_ != null) { _elemList.add(elem_); }

      if ( elem_ == null || _elemList.size() >= 10 ) { break; }
    }

    boolean log_write_flag_ = false, alm_write_flag_ = false;

    while ( ! _elemList.isEmpty() )
    {
      elem_ = _elemList.removeFirst();

      // shutdown command: stop the logging loop after this element
      if ( elem_._almCode == 0xd8816bad
           && elem_._content.startsWith("STOP LOGGING") )
      {
        // This prefixes the wall-clock time, so the stop line shows when the logger actually
        // handled it.
        elem_._content = _TMFMT18.format(new Date(System.currentTimeMillis())) + ", " + elem_._content;
        // The rest of the current batch is still written because the while loop goes on. Only the
        // outer loop in run() stops.
        _terminateFlag = true; // terminate logging loop in run()
      }

      String log_str_ = elem_.toString();

      // * output to .log
      if ( _logPS != null && _logOS != null )
      {
        try
        {
          _logPS.print(log_str_);

          if ( elem_._ex != null ) { elem_._ex.printStackTrace(_logPS); }
        }
        catch ( Exception ex )
        {
          ex.printStackTrace();
          _closeLog(); // 下次 run 到这里肯定是 null, 从而定时触发 _openLog()
        }
        log_write_flag_ = true; // have write at least once to .log
        _logWriteCnt ++;
      }
      else // .log not valid, output to stdout
      {
        System.out.print(log_str_);
        if ( elem_._ex != null ) { elem_._ex.printStackTrace(); }
        System.out.flush();

        // and if previously found dir struct is valid, retry open once every 1000th occurrence
        if ( ! _rootDirNm.equals(".") )
        {
          _retryCnt ++;
          // This counter is shared with the .bnmlog fallback below. A reopen is tried on every
          // 1000th fallback write of either kind, not 1000 of each.
          if ( _retryCnt % 1000 == 0 ) { _openLog(); }
        }
      }

      // Elements with an alarm code of 0 go only to .log. Any other code is written to .bnmlog as
      // well.
      if ( elem_._almCode == 0 ) { continue; }

      // * output to .bnmlog
      if ( _almPS != null && _almOS != null )
      {
        try
        {
          _almPS.print(log_str_);

          if ( elem_._ex != null ) { elem_._ex.printStackTrace(_almPS); }
        }
        catch ( Exception ex )
        {
          ex.printStackTrace();
          _closeAlm(); // 下次 run 到这里肯定是 null, 从而定时触发 _openAlm()
        }
        alm_write_flag_ = true; // have write at least once to .bnmlog
        _almWriteCnt ++;
        // The element has gone to both files, so it skips the stderr fallback.
        continue;
      }
      else // .bnmlog not valid, output to stderr
      {
        System.err.print(log_str_);
        if ( elem_._ex != null ) { elem_._ex.printStackTrace(System.err); }

        // and if previously found dir struct is valid, retry open once every 1000th occurrence
        if ( ! _rootDirNm.equals(".") )
        {
          _retryCnt ++;
          if ( _retryCnt % 1000L == 0 ) { _openAlm(); }
        }
      }
    } // end of while _elemList

    // jvmInfo at least 5 minutes printing
    // * no matter how much logging consumes, still check _jvmInfo when if elapsed
    if ( now_ > _jvmInfoTs )
    {
      _jvmInfoTs = now_ + 300000L;
      _jvmInfo();
    }

    // The flag is set only when the stream was non-null at write time. It is then flushed once per
    // batch rather than once per element.
    if ( log_write_flag_ )
    {
      _logPS.flush(); // 确保及时刷新到磁盘 fio subsystem
      // The size check runs only after more than 20 writes since the last check. Because of this,
      // a file can grow somewhat past 50MB before it is rotated.
      if ( _logWriteCnt > 20 ) { _logWriteCnt = 0; _toggleLog(); }
    }

    if ( alm_write_flag_ )
    {
      _almPS.flush(); // 确保及时刷新到磁盘 fio subsystem
      if ( _almWriteCnt > 20 ) { _almWriteCnt = 0; _toggleAlm(); }
    }
  } // end of _exec()


  private void _toggleLog() throws Exception // toggle .log file as soon as 50MB full
  {
    // A null stream means the last open failed. Rotation is skipped until a reopen succeeds.
    if ( _logOS == null ) { return; } // not open yet

    // The stream is opened in append mode, so the channel position equals the current file length.
    long position_ = _logOS.getChannel().position();

    if ( position_ < _FileToggleSz ) { return; } // go return if not reach 50MB

    _logPS.println("*** file size reach toggle limit ***");
    // The backup name is the live name plus a 14-digit timestamp, for example
    // "<base>.log.yyyyMMddHHmmss".
    String bak_nm_ = String.format("%s.%s", _logFileNm, _TMFMT14.format(new Date(System.currentTimeMillis())));

    // The handle is closed before the rename so that the file is not held open while it is moved.
    // If the rename fails, the reopen appends to the same file.
    _closeLog(); // 关闭

    if ( ! _logFile.renameTo(new File(bak_nm_)) )
    {
      System.out.printf("WARN: rename(%s,%s) failed%n", _logFile.getAbsolutePath(), bak_nm_);
    }

    _openLog(); // 重开
  }

  private void _toggleAlm() throws Exception // toggle .bnmlog file as soon as 50MB full
  {
    if ( _almOS == null ) { return; } // not open yet

    long position_ = _almOS.getChannel().position();

    if ( position_ < _FileToggleSz ) { return; } // go return if not reach 50MB

    _almPS.println("*** file size reach toggle limit ***");
    String bak_nm_ = String.format("%s.%s", _almFileNm, _TMFMT14.format(new Date(System.currentTimeMillis())));

    _closeAlm(); // 关闭

    if ( ! _almFile.renameTo(new File(bak_nm_)) )
    {
      System.err.printf("WARN: rename(%s,%s) failed%n", _almFile.getAbsolutePath(), bak_nm_);
    }

    _openAlm(); // 重开
  }

  // queue a WARN entry with JVM memory, CPU and thread info
  private void _jvmInfo()
  {
    Thread current_thr_ = Thread.currentThread();
    // Index 0 is getStackTrace itself, so index 1 is the frame of _jvmInfo.
    StackTraceElement stack_ = current_thr_.getStackTrace()[1];

    RunLogElem elem_ = new RunLogElem();

    // The short timestamp has three zeros appended after the millis.
    elem_._ts = _TMFMT16.format(new Date(System.currentTimeMillis())) + "000";
    elem_._jvmPid = RunLog._JvmPid;
    elem_._threadNm = current_thr_.getName();
    elem_._module = RunLog._Module;
    elem_._method = stack_.getMethodName();
    elem_._param = "";
    elem_._level = RunLog._LevelNames[RunLog.LEVEL_INF];
    elem_._sourceFileNm = stack_.getFileName();
    elem_._sourceLineNum = stack_.getLineNumber();

    Runtime rt_ = Runtime.getRuntime();

    long mem_tot_ = rt_.totalMemory(); // in bytes
    long mem_max_ = rt_.maxMemory(); // in bytes
    long mem_free_ = rt_.freeMemory(); // in bytes

    int cpus_ = rt_.availableProcessors(); // CPUs
    int threads_ = ManagementFactory.getThreadMXBean().getThreadCount(); // live threads count

    // Example: total 200MB, free 50MB, max 800MB gives UR = 150/200 = 75% and UM = 150/800 =
    // 18.75%.
    double mem_usage_real_ = (0.0 + mem_tot_ - mem_free_) / ( mem_tot_ + 0.0 ); // ratio
    double mem_usage_max_ = (0.0 + mem_tot_ - mem_free_) / ( mem_max_ + 0.0 ); // ratio

    elem_._content = String.format("mem(MB) MX:TT:FR:UR:UM %.1f:%.1f:%.1f:%.1f%%:%.1f%%, %d CPUs, %d threads",
                                   mem_max_/(1024.0*1024.0), mem_tot_/(1024.0*1024.0),
                                   mem_free_/(1024.0*1024.0), mem_usage_real_*100.0, mem_usage_max_*100.0,
                                   cpus_, threads_);

    // The report is queued, not written directly. It appears on a later poll, within the same
    // logging thread.
    if ( _blockingQueue != null ) { _blockingQueue.add(elem_); }
  }

  /**
   * An interrupt is swallowed here, so the caller keeps looping.
   */
  private void _sleep(long millis) { try { Thread.sleep(millis); } catch (Exception ex) { /* ignore */ } }

  private void _openLog()
  {
    if ( _LogBasename == null || _LogBasename.isEmpty() )
    {
      _logOS = null;
      _logPS = null;
    }
    else
    {
      // Append mode keeps earlier content across restarts and reopens.
      try { _logOS = new FileOutputStream(_logFile, true); } // logging to .log file
      catch ( Exception ex ) { ex.printStackTrace(); _logOS = null; }
      if ( _logOS != null ) { _logPS = new PrintStream(_logOS); }
    }
  }

  private void _openAlm()
  {
    if ( _LogBasename == null || _LogBasename.isEmpty() )
    {
      _almOS = null;
      _almPS = null;
    }
    else
    {
      try { _almOS = new FileOutputStream(_almFile, true); } // logging to .bnmlog file
      catch ( Exception ex ) { ex.printStackTrace(); _almOS = null; }
      if ( _almOS != null ) { _almPS = new PrintStream(_almOS); }
    }
  }

  private void _closeLog()
  {
    // The PrintStream is closed before its underlying stream, and both fields are nulled so the
    // writers switch to the console fallback.
    _close(_logPS); _close(_logOS); _logPS = null; _logOS = null;
  }

  private void _closeAlm()
  {
    _close(_almPS); _close(_almOS); _almPS = null; _almOS = null;
  }

  private void _close(Closeable closeable_obj)
  {
    // Null is accepted so that close can be called on streams that never opened.
    if ( closeable_obj == null ) { return; }
    try { closeable_obj.close(); } catch (Exception ex) { /* ignore */ }
  }
}
