/*
 * Interactive console client that opens two MINA connections to the local host, one logged in as
 * node HSSBJ on port 33330 and one as HSSSH on port 55550, then loops on a one-character menu read
 * from stdin. Each choice reconnects or closes a session, edits the shared static mock audit and
 * commit-result objects, or builds an MdrMsg with a caret-separated body and writes it through a
 * session. The session's filter chain encodes it with MdrMsgCodecFactory, and MdrMsgHandler
 * handles what comes back. The mocks are built before the loop because several choices write to
 * their fields directly.
 */
package com.hp.mdr.test;

import com.hp.mdr.mgr.cfg.MdrmgrEnv;
import com.hp.mdr.mgr.net.MdrMsgHandler;
import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.msg.MdrMsgCodecFactory;
import com.hp.mdr.msg.info.MdrMsgInfoAudit;
import com.hp.mdr.msg.info.MdrMsgInfoCmtResultBat;
import com.hp.mdr.msg.info.MdrMsgInfoLogin;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;
import com.hp.mdr.util.RunLogWriterRunnable;

import java.net.InetSocketAddress;
import java.util.Scanner;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class TestMdrClient
{
  /**
   * Shared by _Menu and _Prompt so that both read from one buffered System.in; two Scanners could
   * each buffer lines meant for the other.
   */
  private static Scanner _StdinScanner = new Scanner(System.in);
  /**
   * Null before login and after a disconnect choice; every send method goes through IsConnected,
   * so a null or dropped session is reported rather than written to.
   */
  private static IoSession _IoSessionBJ;
  private static IoSession _IoSessionSH;
  /**
   * The N/n and B/b choices copy these two values into _auditVal of the mock audits, and the mock
   * builders start with the normal value.
   */
  private static final String _AuditValNormal = "auditVal";
  private static final String _AuditValBad = "auditBad";
  /**
   * Built once in main and reused for every send, so menu edits to _auditVal and _result persist
   * across sends, while each Test001Audit or Test002CmtResult call refreshes the time fields.
   */
  private static MdrMsgInfoAudit _AuditInfoBJ;
  private static MdrMsgInfoAudit _AuditInfoSH;
  private static MdrMsgInfoCmtResultBat _CmtInfoBJ;
  private static MdrMsgInfoCmtResultBat _CmtInfoSH;
  
  public static void main(String[] args)
  {
    // Logging settings are assigned before login, which already logs through RunLog.
    RunLogWriterRunnable._LogBasename = "";
    RunLog._Module = "TEST";
    
    // The mocks must exist before the loop because the N/B/O/F cases dereference them without a
    // null check.
    _AuditInfoBJ = _MockAuditInfoBJ();
    _AuditInfoSH = _MockAuditInfoSH();
    _CmtInfoBJ = _MockCmtResultBJ();
    _CmtInfoSH = _MockCmtResultSH();
    
    // Login exits the whole process with status 1 if a connect fails, so the menu is reached only
    // after both connects succeeded.
    _IoSessionBJ = Login("127.0.0.1", 33330, "HSSBJ", MdrMsgInfoLogin._NodeTypeApi);
    _IoSessionSH = Login("127.0.0.1", 55550, "HSSSH", MdrMsgInfoLogin._NodeTypeApi);
    
    // A 2000 ms pause gives the asynchronous login writes and any replies time to be handled
    // before the menu is printed.
    PubMethod.Sleep(2000);
    
    boolean end_ = false;
    while (!end_)
    {
      // A blank line comes back as ' ', which falls to the default branch and is reported as an
      // unknown choice.
      char choice_ = _Menu();
      
      switch (choice_)
      {
        case 'Q':
          System.out.println("*** QUIT ***");
          _Quit();
          end_ = true;
          break;
        
        case '1':
          System.out.println("*** BJ connect ***");
          // Reconnects only when the session is null or dropped; Login builds a fresh connector,
          // resends the login message, and still exits the process if the connect fails.
          if (!IsConnected(_IoSessionBJ)) _IoSessionBJ = Login("127.0.0.1", 33330, "HSSBJ", MdrMsgInfoLogin._NodeTypeApi);
          break;
          
        case '2':
          System.out.println("*** SH connect ***");
          if (!IsConnected(_IoSessionSH)) _IoSessionSH = Login("127.0.0.1", 55550, "HSSSH", MdrMsgInfoLogin._NodeTypeApi);
          break;
          
        case '3':
          System.out.println("*** BJ disconnect ***");
          if (IsConnected(_IoSessionBJ))
          {
            // close(true) closes at once without flushing pending writes; the field is then nulled
            // so later sends and _Quit skip it.
            _IoSessionBJ.close(true);
            _IoSessionBJ = null;
          }
          break;
          
        case '4':
          System.out.println("*** SH disconnect ***");
          if (IsConnected(_IoSessionSH))
          {
            _IoSessionSH.close(true);
            _IoSessionSH = null;
          }
          break;
          
        case 'A':
          System.out.println("*** BJ 001_AUDIT ***");
          // Sends whatever _auditVal the N/B choices last set; Test001Audit first refreshes the
          // audit and commit times in the shared object.
          Test001Audit(_IoSessionBJ, _AuditInfoBJ);
          break;
        case 'a':
          System.out.println("*** SH 001_AUDIT ***");
          Test001Audit(_IoSessionSH, _AuditInfoSH);
          break;
          
        case 'C':
          System.out.println("*** BJ 002_CMTRESULT ***");
          Test002CmtResult(_IoSessionBJ, _CmtInfoBJ);
          break;
        case 'c':
          System.out.println("*** SH 002_CMTRESULT ***");
          Test002CmtResult(_IoSessionSH, _CmtInfoSH);
          break;

        // Both debug choices go only to the SH session; D differs only by the CLEAR body.
        case 'd':
          System.out.println("*** 088_DEBUG ***");
          Test088CmdsetDebug(_IoSessionSH, false);
          break;
        case 'D':
          System.out.println("*** 088_DEBUG & clear all sessions ***");
          Test088CmdsetDebug(_IoSessionSH, true);
          break;
          
        case 'S':
          System.out.println("*** BJ 003_QUERY_SEND ***");
          _Test003QuerySend(_IoSessionBJ);
          break;
        case 's':
          System.out.println("*** SH 003_QUERY_SEND ***");
          _Test003QuerySend(_IoSessionSH);
          break;
          
        case 'N':
          System.out.println("*** BJ AUDIT val set normal ***");
          _AuditInfoBJ._auditVal = _AuditValNormal;
          break;
        case 'n':
          System.out.println("*** SH AUDIT val set normal ***");
          _AuditInfoSH._auditVal = _AuditValNormal;
          break;
        case 'B':
          System.out.println("*** BJ AUDIT val set bad ***");
          _AuditInfoBJ._auditVal = _AuditValBad;
          break;
        case 'b':
          System.out.println("*** SH AUDIT val set bad ***");
          _AuditInfoSH._auditVal = _AuditValBad;
          break;

        case 'O':
          System.out.println("*** BJ CMTRESULT ok ***");
          // _result becomes the last field of the 002 body: 0 for ok and 1 for fail, as the menu
          // labels them.
          _CmtInfoBJ._result = 0;
          break;
        case 'o':
          System.out.println("*** SH CMTRESULT ok ***");
          _CmtInfoSH._result = 0;
          break;
        case 'F':
          System.out.println("*** BJ CMTRESULT fail ***");
          _CmtInfoBJ._result = 1;
          break;
        case 'f':
          System.out.println("*** SH CMTRESULT fail ***");
          _CmtInfoSH._result = 1;
          break;
          
        case 'V':
          System.out.println("*** BJ 006_SYNC_VAR_LIST ***");
          _Test006SyncVarList(_IoSessionBJ);
          break;
        case 'v':
          System.out.println("*** SH 006_SYNC_VAR_LIST ***");
          _Test006SyncVarList(_IoSessionSH);
          break;
          
        default:
          System.out.printf("*** unknown choice [%c] ***%n", choice_);
          break;
      }
      // A 1000 ms pause after every choice gives asynchronous writes and replies time to log
      // before the menu is printed again.
      PubMethod.Sleep(1000);
    }
    
    RunLog.INF0("test end");
    PubMethod.Sleep(1000);
    // Ends the JVM after a one-second pause that lets the final log line be written.
    System.exit(0);
  }
  
  private static void _Quit()
  {
    // Only null is checked, so a session already dropped by the peer is still passed to close
    // here.
    if (_IoSessionBJ != null) _IoSessionBJ.close(true);
    if (_IoSessionSH != null) _IoSessionSH.close(true);
    System.out.println("*** session closed ***");
  }
  
  /**
   * True only for a non-null session whose isConnected() still reports true; every send method
   * checks this first.
   */
  public static boolean IsConnected(IoSession session)
  {
    if (session == null) return false;
    if (!session.isConnected()) return false;
    return true;
  }
  
  /**
   * Prints the menu and returns the first character of the next stdin line; case matters, since an
   * upper-case letter picks BJ and a lower-case one picks SH.
   */
  private static char _Menu()
  {
    System.out.printf("%n= = = = = = = Enter your choice = = = = = = =%n");
    System.out.printf("Q: Quit                 d: SH 088_DEBUG          D: SH 088_DEBUG & reset all sessions%n");
    System.out.printf("1: BJ connect           2: SH connect%n");
    System.out.printf("3: BJ disconnect        4: SH disconnect%n");
    System.out.printf("N: BJ AUDIT val normal  n: SH AUDIT val normal%n");
    System.out.printf("B: BJ AUDIT val bad     b: SH AUDIT val bad%n");
    System.out.printf("O: BJ CMTRESULT ok      o: SH CMTRESULT ok%n");
    System.out.printf("F: BJ CMTRESULT fail    f: SH CMTRESULT fail%n");
    System.out.printf("A: BJ 001_AUDIT         a: SH 001_AUDIT%n");
    System.out.printf("C: BJ 002_CMTRESULT     c: SH 002_CMTRESULT%n");
    System.out.printf("S: BJ 003_QUERY_SEND    s: SH 003_QUERY_SEND%n");
    System.out.printf("V: BJ 006_SYNC_VAR_LIST v: SH 006_SYNC_VAR_LIST%n");
    
    String input_ = _StdinScanner.nextLine();
    // Blank input returns ' ' instead of reaching charAt(0), which would throw on an empty line.
    if (PubMethod.IsBlank(input_)) return ' ';
    return input_.charAt(0);
  }
  
  /**
   * Steps through one audit and one commit result from each node, each after an Enter press, using
   * freshly built mocks rather than the shared ones.
   */
  private static void _SyncTest()
  {
    _Prompt("Press Enter BJ/MASTER send 001_AUDIT");
    MdrMsgInfoAudit audit_info_bj_ = _MockAuditInfoBJ();
    RunLog.INF0("BJ/MASTER call audit");
    Test001Audit(_IoSessionBJ, audit_info_bj_);
    
    _Prompt("Press Enter SH/SLAVE send 001_AUDIT");
    MdrMsgInfoAudit audit_info_sh_ = _MockAuditInfoSH();
    RunLog.INF0("SH/SLAVE call audit");
    Test001Audit(_IoSessionSH, audit_info_sh_);
    
    _Prompt("Press Enter BJ/MASTER send 002_CMTRESULT");
    MdrMsgInfoCmtResultBat cmt_bj_ = _MockCmtResultBJ();
    RunLog.INF0("BJ/MASTER call cmtResult");
    Test002CmtResult(_IoSessionBJ, cmt_bj_);
    
    _Prompt("Press Enter SH/MASTER send 002_CMTRESULT");
    MdrMsgInfoCmtResultBat cmt_sh_ = _MockCmtResultSH();
    RunLog.INF0("SH/SLAVE call cmtResult");
    Test002CmtResult(_IoSessionSH, cmt_sh_);
  }
  
  /**
   * Like _SyncTest, except that BJ sends only an audit and only SH sends a commit result.
   */
  private static void _FollowTest()
  {
    _Prompt("Press Enter BJ/MASTER send 001_AUDIT(mimic CmtResult)");
    MdrMsgInfoAudit audit_info_bj_ = _MockAuditInfoBJ();
    RunLog.INF0("BJ/MASTER call cmtResult");
    Test001Audit(_IoSessionBJ, audit_info_bj_);
    
    _Prompt("Press Enter SH/SLAVE send 001_AUDIT");
    MdrMsgInfoAudit audit_info_sh_ = _MockAuditInfoSH();
    RunLog.INF0("SH/SLAVE call audit");
    Test001Audit(_IoSessionSH, audit_info_sh_);
    
    _Prompt("Press Enter SH/SLAVE send 002_CMTRESULT");
    MdrMsgInfoCmtResultBat cmt_ = _MockCmtResultSH();
    RunLog.INF0("SH/SLAVE call cmtResult");
    Test002CmtResult(_IoSessionSH, cmt_);
  }
  
  /**
   * Waits 200 ms before printing the prompt, then returns the raw line typed, which the callers
   * here ignore.
   */
  private static String _Prompt(String prompt)
  {
    PubMethod.Sleep(200);
    if (!PubMethod.IsBlank(prompt)) System.out.printf("%n%s: %n", prompt);
    else System.out.printf("%nPress Enter to continue:%n");
    String input_ = _StdinScanner.nextLine();
    return input_;
  }
  
  /**
   * The audit time is one second before the commit time, and both are formatted with Fmt18; the
   * fixed event and receive strings are parsed back into their Ts fields with the format matching
   * their 14 and 18 characters.
   */
  private static MdrMsgInfoAudit _MockAuditInfoBJ()
  {
    MdrMsgInfoAudit audit_info_ = new MdrMsgInfoAudit();
    audit_info_._auditKey = "auditKey";
    audit_info_._node = "HSSBJ";
    audit_info_._srvContext = "CRM-CUST.CB";
    audit_info_._sessionId = "sessionId";
    audit_info_._rFlag = 2;
    audit_info_._auditVal = "auditVal";
    
    // Test001Audit overwrites these four time fields on every send, so the values set here last
    // only until the first send.
    audit_info_._auditTimeTs = System.currentTimeMillis() - 1000;
    audit_info_._auditTimeStr = PubMethod.Long2Str(audit_info_._auditTimeTs, PubMethod.TimeStrFmt.Fmt18);
    audit_info_._cmtTimeTs = System.currentTimeMillis();
    audit_info_._cmtTimeStr = PubMethod.Long2Str(audit_info_._cmtTimeTs, PubMethod.TimeStrFmt.Fmt18);
    audit_info_._ccrEvtTimeStr = "20120820123456";
    audit_info_._ccrEvtTimeTs = PubMethod.Str2Long(audit_info_._ccrEvtTimeStr, PubMethod.TimeStrFmt.Fmt14);
    audit_info_._ccrRcvTimeStr = "20120820123456.789";
    audit_info_._ccrRcvTimeTs = PubMethod.Str2Long(audit_info_._ccrRcvTimeStr, PubMethod.TimeStrFmt.Fmt18);
    audit_info_._syncVar = "syncVar";
    
    return audit_info_;
  }
  
  /**
   * Same as _MockAuditInfoBJ except for node HSSSH and fixed event and receive strings one second
   * later.
   */
  private static MdrMsgInfoAudit _MockAuditInfoSH()
  {
    MdrMsgInfoAudit audit_info_ = new MdrMsgInfoAudit();
    audit_info_._auditKey = "auditKey";
    audit_info_._node = "HSSSH";
    audit_info_._srvContext = "CRM-CUST.CB";
    audit_info_._sessionId = "sessionId";
    audit_info_._rFlag = 2;
    audit_info_._auditVal = "auditVal";
    
    audit_info_._auditTimeTs = System.currentTimeMillis() - 1000;
    audit_info_._auditTimeStr = PubMethod.Long2Str(audit_info_._auditTimeTs, PubMethod.TimeStrFmt.Fmt18);
    audit_info_._cmtTimeTs = System.currentTimeMillis();
    audit_info_._cmtTimeStr = PubMethod.Long2Str(audit_info_._cmtTimeTs, PubMethod.TimeStrFmt.Fmt18);
    audit_info_._ccrEvtTimeStr = "20120820123457";
    audit_info_._ccrEvtTimeTs = PubMethod.Str2Long(audit_info_._ccrEvtTimeStr, PubMethod.TimeStrFmt.Fmt14);
    audit_info_._ccrRcvTimeStr = "20120820123457.789";
    audit_info_._ccrRcvTimeTs = PubMethod.Str2Long(audit_info_._ccrRcvTimeStr, PubMethod.TimeStrFmt.Fmt18);
    audit_info_._syncVar = "syncVar";
    
    return audit_info_;
  }
  
  /**
   * Uses the same audit key and session id as the audit mock, with result 0 until the O/F choices
   * change it.
   */
  private static MdrMsgInfoCmtResultBat _MockCmtResultBJ()
  {
    MdrMsgInfoCmtResultBat cmt_ = new MdrMsgInfoCmtResultBat();
    cmt_._auditKey = "auditKey";
    cmt_._node = "HSSBJ";
    cmt_._sessionId = "sessionId";
    cmt_._cmtTimeTs = System.currentTimeMillis();
    cmt_._cmtTimeStr = PubMethod.Long2Str(cmt_._cmtTimeTs, PubMethod.TimeStrFmt.Fmt18);
    cmt_._result = 0;
    
    return cmt_;
  }
  
  private static MdrMsgInfoCmtResultBat _MockCmtResultSH()
  {
    MdrMsgInfoCmtResultBat cmt_ = new MdrMsgInfoCmtResultBat();
    cmt_._auditKey = "auditKey";
    cmt_._node = "HSSSH";
    cmt_._sessionId = "sessionId";
    cmt_._cmtTimeTs = System.currentTimeMillis();
    cmt_._cmtTimeStr = PubMethod.Long2Str(cmt_._cmtTimeTs, PubMethod.TimeStrFmt.Fmt18);
    cmt_._result = 0;
    
    return cmt_;
  }
  
  /**
   * Mutates the passed object's times, so the shared mocks change on every send, then writes a 001
   * message whose body is eleven fields joined by '^' in this fixed order.
   */
  public static void Test001Audit(IoSession session, MdrMsgInfoAudit audit_info)
  {
    if (!IsConnected(session)) { System.out.println("!!! session not connected, can't send 001_AUDIT !!!"); return; }
    // The audit time is set 1000 ms before the commit time: a send at time T gives auditTime
    // T-1000 and cmtTime T.
    audit_info._auditTimeTs = System.currentTimeMillis() - 1000;
    audit_info._auditTimeStr = PubMethod.Long2Str(audit_info._auditTimeTs, PubMethod.TimeStrFmt.Fmt18);
    audit_info._cmtTimeTs = System.currentTimeMillis();
    audit_info._cmtTimeStr = PubMethod.Long2Str(audit_info._cmtTimeTs, PubMethod.TimeStrFmt.Fmt18);
    
    MdrMsg msg_ = new MdrMsg(MdrMsg._MSGID_001_AUDIT, true);
    StringBuilder sb_ = new StringBuilder();
    sb_.append(audit_info._auditKey).append("^");
    sb_.append(audit_info._node).append("^");
    sb_.append(audit_info._srvContext).append("^");
    sb_.append(audit_info._sessionId).append("^");
    sb_.append(audit_info._rFlag).append("^");
    sb_.append(audit_info._auditVal).append("^");
    // "000" is appended after each Fmt18 time; for the receive literal this turns three digits
    // after the point into six, while the 14-character event time gets nothing.
    sb_.append(audit_info._auditTimeStr).append("000").append("^");
    sb_.append(audit_info._cmtTimeStr).append("000").append("^");
    sb_.append(audit_info._ccrEvtTimeStr).append("^");
    sb_.append(audit_info._ccrRcvTimeStr).append("000").append("^");
    sb_.append(audit_info._syncVar);
    
    // substring(0) copies the builder's whole content into a String, the same as toString().
    msg_._rawBody = sb_.substring(0);
    // MINA's write is asynchronous and returns a WriteFuture, which is not checked here.
    session.write(msg_);
  }
  
  /**
   * Refreshes only the commit time, then sends five '^'-separated fields, e.g.
   * auditKey^HSSBJ^sessionId^<cmtTime>000^0.
   */
  public static void Test002CmtResult(IoSession session, MdrMsgInfoCmtResultBat cmt_info)
  {
    if (!IsConnected(session)) { System.out.println("!!! session not connected, can't send 002_CMTRESULT !!!"); return; }
    cmt_info._cmtTimeTs = System.currentTimeMillis();
    cmt_info._cmtTimeStr = PubMethod.Long2Str(cmt_info._cmtTimeTs, PubMethod.TimeStrFmt.Fmt18);
    
    MdrMsg msg_ = new MdrMsg(MdrMsg._MSGID_002_CMTRESULT, true);
    StringBuilder sb_ = new StringBuilder();
    sb_.append(cmt_info._auditKey).append("^");
    sb_.append(cmt_info._node).append("^");
    sb_.append(cmt_info._sessionId).append("^");
    sb_.append(cmt_info._cmtTimeStr).append("000").append("^");
    sb_.append(cmt_info._result);
    
    msg_._rawBody = sb_.substring(0);
    session.write(msg_);
  }
  
  public static void Test088CmdsetDebug(IoSession session, boolean clear)
  {
    if (!IsConnected(session)) { System.out.println("!!! session not connected, can't send 088_DEBUG !!!"); return; }

    // This two-argument constructor is used for 001, 002, 006 and 088, while 000, 003 and 004 set
    // _cmdId and _seqId by hand; the body stays unset unless clear is true.
    MdrMsg msg_ = new MdrMsg(MdrMsg._MSGID_088_CMDSET_DEBUG, true);
    if (clear) msg_._rawBody = "CLEAR";
    session.write(msg_);
  }
  
  private static void _Test003QuerySend(IoSession session)
  {
    if (!IsConnected(session)) { System.out.println("!!! session not connected, can't send 003_QUERY_SEND !!!"); return; }
    
    // Each call takes a new sequence id from GenSeqId and sends the fixed body HSS.
    MdrMsg msg_ = new MdrMsg();
    msg_._cmdId = MdrMsg._MSGID_003_QUERY_SEND;
    msg_._seqId = MdrMsg.GenSeqId();
    msg_._rawBody = "HSS";
    session.write(msg_);
  }
  
  private static void _Test006SyncVarList(IoSession session)
  {
    if (!IsConnected(session)) { System.out.println("!!! session not connected, can't send 006_SYNC_VAR_LIST !!!"); return; }
    
    MdrMsg msg_ = new MdrMsg(MdrMsg._MSGID_006_SYNC_VAR_LIST, true);
    // The body is fixed to HSSSH, even when the BJ session is passed.
    msg_._rawBody = "HSSSH";
    session.write(msg_);
  }
  
  private static void _Test004QueryDel(IoSession session)
  {
    if (!IsConnected(session)) { System.out.println("!!! session not connected, can't send 004_QUERY_DEL !!!"); return; }
    
    MdrMsg msg_ = new MdrMsg();
    msg_._cmdId = MdrMsg._MSGID_004_QUERY_DEL;
    msg_._seqId = MdrMsg.GenSeqId();
    msg_._rawBody = "HSS";
    session.write(msg_);
  }
  
  /**
   * Connects synchronously and exits the process with status 1 on failure. It then attaches a
   * client-side login record to the session and writes a 000 login message whose body is node
   * name, node type, OS user and JVM pid joined by '^'. Each call creates its own connector.
   */
  public static IoSession Login(String ip_addr, int port, String node_nm, String node_type)
  {
    NioSocketConnector connector_ = new NioSocketConnector();
    // The 15000 ms connect timeout bounds the awaitUninterruptibly wait below; MINA counts idle
    // time in seconds, so 86400 is one day before a both-idle event.
    connector_.setConnectTimeoutMillis(15000);
    connector_.getSessionConfig().setBothIdleTime(86400);
    // The codec filter turns MdrMsg objects into bytes and back, which is why session.write takes
    // an MdrMsg directly.
    connector_.getFilterChain().addLast("codec", new ProtocolCodecFilter(new MdrMsgCodecFactory()));
    connector_.setHandler(new MdrMsgHandler());
    ConnectFuture future_ = connector_.connect(new InetSocketAddress(ip_addr, port));
    future_.awaitUninterruptibly();
    if (!future_.isConnected())
    {
      RunLog.WRN0("connect [%s,%d] failed, exit(1)", ip_addr, port);
      System.exit(1);
    }
    else
    {
      RunLog.INF0("connect [%s,%d] ok", ip_addr, port);
    }
    IoSession session_ = future_.getSession();
    MdrMsgInfoLogin login_info_ = new MdrMsgInfoLogin();
    login_info_._acceptTs = System.currentTimeMillis();
    login_info_._nodeNm = node_nm;
    login_info_._nodeType = node_type;
    login_info_._unixUser = MdrmgrEnv._OsUserNm;
    login_info_._pid = RunLog._JvmPid;
    login_info_._isClient = true;
    // The attribute is set before the login write, so it is already on the session when any reply
    // is handled.
    session_.setAttribute(MdrMsgHandler._AttrLogin, login_info_);
    
    MdrMsg login_msg_ = new MdrMsg();
    login_msg_._cmdId = MdrMsg._MSGID_000_LOGIN;
    login_msg_._seqId = MdrMsg.GenSeqId();
    login_msg_._rawBody = String.format("%s^%s^%s^%s",
        node_nm, node_type, MdrmgrEnv._OsUserNm, RunLog._JvmPid);
    session_.write(login_msg_);
    
    return session_;
  }
}
