/*
 * Interactive console tool that connects to a manager over a MINA socket and sends it control
 * commands. It first reads a logging option from the process arguments, then loops forever: it
 * prints a menu, reads one stdin line, and parses that line as getopt options. -c opens a session
 * and sends a login message. The other session commands each write one message on that session,
 * after checking that it is connected. -T works on local config files instead, and -q closes the
 * session and exits the JVM. The session lives in a static field shared by every handler.
 */
package com.hp.mdr.mgr.main;

import com.hp.mdr.mgr.cfg.MdrmgrEnv;
import com.hp.mdr.mgr.net.MdrMsgHandler;
import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.msg.MdrMsgCodecFactory;
import com.hp.mdr.msg.info.MdrMsgInfoLogin;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;
import com.hp.mdr.util.RunLogWriterRunnable;

import gnu.getopt.Getopt;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Scanner;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.dom4j.io.SAXReader;

public class MdrmgrCmdsetMain {

    /**
     * One scanner is reused for every menu read. Once stdin ends, nextLine throws and main ends.
     */
    private static Scanner _StdinScanner = new Scanner(System.in);
    /**
     * Null before the first -c. It also becomes null after a failed -c, because _Login returns
     * null on failure.
     */
    private static IoSession _IoSession;

    public static void main(String[] args) {
        _ParseCmdline(args);

        while (true) {
            String input_ = _Menu();

            // Each menu line is split on single spaces and parsed by a new Getopt. Several options
            // on one line run in order, and a double space yields an empty token. For example, "-c
            // host:9000" gives the tokens ["-c", "host:9000"].
            Getopt g = new Getopt("cmdset", input_.split(" "), "qCrs:S:c:d:D:R:T:");
            String opt_ = "";
            int c;
            while ((c = g.getopt()) != -1) {
                switch (c) {
                    case 'c':
                        opt_ = g.getOptarg();
                        // A reconnect first closes a live session immediately. The false flag
                        // suppresses the "not connected" notice when there is no old session.
                        if (_IsConnected(_IoSession, false)) {
                            _IoSession.close(true);
                        }
                        // the old session's connector goes with it
                        if (_IoSession != null) {
                            // Disposing the old session's connector keeps only one connector
                            // alive. The field is then replaced even when the new login fails and
                            // returns null.
                            _IoSession.getService().dispose();
                        }
                        _IoSession = _Login(opt_);
                        _IsConnected(_IoSession, true);
                        break;
                    case 'd':
                        opt_ = g.getOptarg();
                        _Debug(opt_);
                        break;
                    case 'C':
                        _Cutoff();
                        break;
                    case 's':
                        opt_ = g.getOptarg();
                        _SaveGut(opt_);
                        break;
                    case 'r':
                        _RestoreGut();
                        break;
                    case 'S':
                        opt_ = g.getOptarg();
                        _Shutdown(opt_);
                        break;
                    case 'T':
                        opt_ = g.getOptarg();
                        _ToggleCfg(opt_);
                        break;
                    case 'q':
                        _Quit();
                        break;
                    case 'D':
                        opt_ = g.getOptarg();
                        _Del(opt_);
                        break;
                    case 'R':
                        opt_ = g.getOptarg();
                        _Resend(opt_);
                }
            }

        }

    }

    /**
     * Exactly -l 0 (log to stdout, empty basename) or -l 1 (log to a cmdset file) is accepted. Any
     * other value, or no -l at all, prints usage and exits with status 1.
     */
    private static void _ParseCmdline(String[] args) {

        Getopt g = new Getopt("cmdset", args, "l:");

        String opt_ = "";
        boolean ok_ = false;

        int c = 0;
        while ((c = g.getopt()) != -1) {
            switch (c) {
                case 'l':
                    opt_ = g.getOptarg();
                    if (opt_.equals("0")) {
                        RunLogWriterRunnable._LogBasename = "";
                        RunLog._Module = "CMDSET";
                        ok_ = true;
                    } else if (opt_.equals("1")) {
                        RunLogWriterRunnable._LogBasename = "cmdset";
                        RunLog._Module = "CMDSET";
                        ok_ = true;
                    } else {
                        _Usage();
                    }
                    break;
            }

        }

        if (!ok_) {
            _Usage();
        }

    }

    private static void _Usage() {
        System.out.println("Usage: -l 0|1");
        System.out.println("eg   : -l 0   ## logging to stdout]");
        System.out.println("eg   : -l 1   ## logging to $MDR_HOME/$MDR_SERVERID/var/log/cmdset.log]");

        System.exit(1);
    }

    /**
     * Prints the menu, then blocks until a full line is read from stdin.
     */
    private static String _Menu() {
        System.out.printf("%n = = = = = = = = = cmdset usage = = = = = = = = =%n");
        System.out.println("-c host:port --> connect mdrmgr");
        System.out.println("-d [0|1] --> dump debug file under ~/var/log");
        System.out.println("   0: filenm=mdrmgr.debug; 1: filenm=mdrmgr_yyyymmddHHMISS.debug");
        System.out.println("-D host!auditkey --> delete cached session. (eg. -D HSS!testkey)");
        System.out.println("-R host!auditkey --> manual resend. (for SLAVE FOLLOW mode resend)");

        System.out.println("-s host!auditkey --> save to ~/data/mgrmgr/session_yyyymmddHHMISSsss.json");
        System.out.println("-r --> restore from ~/data/mgrmgr/session.json (replace cached session)");
        System.out.println("-C --> cutoff peer mdrmgr's conn temporarily (will auto re-conn later)");
        System.out.println("-S [0|1]: shutdown mdrmgr");
        System.out.println("   0: without save guts; 1: save guts (will be restored next startup)");

        System.out.println("-T new_cfg_file: toggle local DR cfg file");
        System.out.println("-q : quit");
        String input_ = _StdinScanner.nextLine();

        return input_;
    }

    private static void _Quit() {
        System.out.println("*** cmdset quit ***");
        if (_IoSession != null) {
            _IoSession.close(true);
        }
        System.exit(0);
    }

    private static void _Cutoff() {
        if (!_IsConnected(_IoSession, true)) {
            return;
        }

        System.out.println("*** cutoff peer mdrmgr ***");

        // Cutoff reuses the shutdown message id with body "9", which is distinct from the "0" and
        // "1" of a real shutdown.
        MdrMsg msg_  = new MdrMsg(MdrMsg._MSGID_080_CMDSET_SHUTDOWN, true);
        msg_._rawBody = "9";
        _IoSession.write(msg_);
    }

    private static void _Shutdown(String arg) {
        if (!_IsConnected(_IoSession, true)) {
            return;
        }

        System.out.println("*** cmdset shutdown ***");

        MdrMsg msg_  = new MdrMsg(MdrMsg._MSGID_080_CMDSET_SHUTDOWN, true);
        // Only "0" and "1" are accepted as the body; any other argument prints an error instead.
        if (arg.equals("0")) {
            msg_._rawBody = "0";
        } else if (arg.equals("1")) {
            msg_._rawBody = "1";
        } else {
            System.out.println("@@@ bad param, should be 0 or 1 @@@");
        }
        if (!msg_._rawBody.isEmpty()) {
            _IoSession.write(msg_);
        }
    }

    private static void _Debug(String arg) {
        if (!_IsConnected(_IoSession, true)) {
            return;
        }

        System.out.printf("*** cmdset debug with opt [%s]%n", arg);

        MdrMsg msg_  = new MdrMsg(MdrMsg._MSGID_088_CMDSET_DEBUG, true);
        // This uses contains rather than equals, so "01" yields "1" because that check comes
        // first. An argument with neither digit leaves the body as constructed, and the message is
        // still written.
        if (arg.contains("1")) {
            msg_._rawBody = "1";
        } else if (arg.contains("9")) {
            msg_._rawBody = "9";
        }
        _IoSession.write(msg_);
    }

    private static void _Del(String arg) {
        if (!_IsConnected(_IoSession, true)) {
            return;
        }

        // Delete, resend and save share message id 082 and differ only in the middle flag of a
        // NODE!flag!KEY body. Parts after the second '!' are dropped. For example, "HSS!testkey"
        // gives "HSS!-d!testkey".
        String[] args_ = arg.split("!");
        if (args_.length < 2) {
            System.out.printf("@@@ [%s] bad arg fmt, should be NODE!SESSIONKEY @@@%n", arg);
            return;
        }

        MdrMsg msg_  = new MdrMsg(MdrMsg._MSGID_082_CMDSET_SESSION, true);
        msg_._rawBody = args_[0] + "!" + "-d" + "!" + args_[1];
        _IoSession.write(msg_);
    }

    private static void _Resend(String arg) {
        if (!_IsConnected(_IoSession, true)) {
            return;
        }

        String[] args_ = arg.split("!");
        if (args_.length < 2) {
            System.out.printf("@@@ [%s] bad arg fmt, should be NODE!SESSIONKEY @@@%n", arg);
            return;
        }

        MdrMsg msg_   = new MdrMsg(MdrMsg._MSGID_082_CMDSET_SESSION, true);
        msg_._rawBody = args_[0] + "!" + "-R" + "!" + args_[1];
        _IoSession.write(msg_);
    }

    private static void _SaveGut(String arg) {
        if (!_IsConnected(_IoSession, true)) {
            return;
        }

        String[] args_ = arg.split("!");
        if (args_.length < 2) {
            System.out.printf("@@@ [%s] bad arg fmt, should be NODE!SESSIONKEY @@@%n", arg);
            return;
        }

        MdrMsg msg_  = new MdrMsg(MdrMsg._MSGID_082_CMDSET_SESSION, true);
        msg_._rawBody = args_[0] + "!" + "-s" + "!" + args_[1];
        _IoSession.write(msg_);
    }

    private static void _RestoreGut() {

        if (!_IsConnected(_IoSession, true)) {
            return;
        }

        MdrMsg msg_  = new MdrMsg(MdrMsg._MSGID_082_CMDSET_SESSION, true);
        // Restore takes no node or key, so fixed placeholders fill the same three-part body shape
        // the other 082 commands use.
        msg_._rawBody = "dummyNode!-r!dummyAuditKey";
        _IoSession.write(msg_);
    }

    private static void _ToggleCfg(String new_cfg_fnm) {

        // This command touches only local files, not the session, so it needs no connection, but
        // it does need the environment checks to have passed.
        if (!MdrmgrEnv._Ok) {
            System.out.println("@@@ env chk error, pls chk @@@");
            return;
        }

        File new_cfg_file_ = new File(new_cfg_fnm);
        if (!new_cfg_file_.isFile()) {
            System.out.printf("@@@ [%s] not exists, can't toggle @@@%n", new_cfg_fnm);
            return;
        }

        // syntax check, without resolving external entities
        SAXReader sax_reader_ = new SAXReader();
        try {
            sax_reader_.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sax_reader_.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sax_reader_.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            sax_reader_.read(new_cfg_file_);
            RunLog.INF0("[%s] xml syntax validation ok", new_cfg_fnm);
        } catch (Exception e) {
            RunLog.WRN(null, e, 0, "[%s] xml exception", new_cfg_fnm);
            System.out.printf("@@@ [%s] xml syntax validation failed, can't toggle @@@%n", new_cfg_fnm);
            return;
        }

        // One timestamp serves both backup names, so the proxy and server backups share the same
        // suffix.
        long now_       = System.currentTimeMillis();

        String sgw_home_ = System.getenv("SGW_HOME");

        // When SGW_HOME is set, the proxy copy under etc/dr, named by MDR_CONFIG, is backed up and
        // overwritten as well, but only if it already exists.
        if (!PubMethod.IsBlank(sgw_home_)) {
            String proxy_cfg_fnm_ = String.format("%s/etc/dr/%s", sgw_home_, System.getenv("MDR_CONFIG"));
            File proxy_cfg_file_ = new File(proxy_cfg_fnm_);
            if (proxy_cfg_file_.isFile()) {
                String  proxy_bak_fnm_ = String.format("%s.%s", proxy_cfg_fnm_, PubMethod.Long2Str(now_, PubMethod.TimeStrFmt.Fmt17));
                PubMethod.CopyAFile(proxy_cfg_fnm_, proxy_bak_fnm_);
                PubMethod.CopyAFile(new_cfg_fnm, proxy_cfg_fnm_);
            }
        }

        // backup old cfg file, then cp new cfg as latest cfg file
        String  cfg_bak_fnm_ = MdrmgrEnv._SrvCfgFileNm + "." + PubMethod.Long2Str(now_, PubMethod.TimeStrFmt.Fmt17);
        // The backup is taken before the overwrite, so the previous config stays recoverable under
        // its timestamp suffix.
        PubMethod.CopyAFile(MdrmgrEnv._SrvCfgFileNm, cfg_bak_fnm_);
        System.out.printf("### [%s] bak as [%s] ###%n", MdrmgrEnv._SrvCfgFileNm, cfg_bak_fnm_);

        PubMethod.CopyAFile(new_cfg_fnm, MdrmgrEnv._SrvCfgFileNm);
        System.out.printf("### [%s] toggle done ###%n", MdrmgrEnv._SrvCfgFileNm);
    }

    private static IoSession _Login(String arg) {

        String[] ip_port_ = arg.split(":");
        // Extra ':' parts are ignored; the port must be a number up to 65535.
        if (ip_port_.length < 2 || !ip_port_[1].matches("[0-9]{1,5}") || Integer.parseInt(ip_port_[1]) > 65535) {
            System.out.printf("@@@ bad arg [%s], fmt should be 'ip:port' @@@%n", arg);
            return null;
        }

        NioSocketConnector connector_ = new NioSocketConnector();
        connector_.setConnectTimeoutMillis(15000);
        // MINA counts idle time in seconds, so this is 86400 seconds, one day.
        connector_.getSessionConfig().setBothIdleTime(3600 * 24);

        // set codec and data process
        connector_.getFilterChain().addLast("codec", new ProtocolCodecFilter(new MdrMsgCodecFactory()));
        connector_.setHandler(new MdrMsgHandler());

        ConnectFuture future_ = connector_.connect(new InetSocketAddress(ip_port_[0], Integer.parseInt(ip_port_[1])));
        // Blocks until the connect completes or the 15-second timeout set above expires.
        future_.awaitUninterruptibly();

        if (!future_.isConnected()) {
            RunLog.WRN0("connect [%s] failed", arg);
            // The connector is disposed on failure so its resources are released, and the caller
            // gets null.
            connector_.dispose();
            return null;
        }

        RunLog.INF0("connect [%s] ok", arg);
        IoSession session_ = future_.getSession();
        // Fixed 200 ms pauses surround the login write. The write is asynchronous and its result
        // is not awaited.
        PubMethod.Sleep(200);

        // send login msg
        MdrMsgInfoLogin login_info_ = new MdrMsgInfoLogin();
        login_info_._acceptTs  = System.currentTimeMillis();
        login_info_._nodeNm    = "cmdset"        ;
        login_info_._nodeType  = MdrMsgInfoLogin._NodeTypeCmdset;
        login_info_._unixUser  = MdrmgrEnv._OsUserNm;
        login_info_._pid       = RunLog._JvmPid;
        login_info_._isClient  = true;

        session_.setAttribute(MdrMsgHandler._AttrLogin, login_info_);

        MdrMsg login_msg_  = new MdrMsg(MdrMsg._MSGID_000_LOGIN, true);
        // The body is the node name, node type, OS user and JVM pid joined with '^'.
        login_msg_._rawBody = String.format("%s^%s^%s^%s", login_info_._nodeNm, login_info_._nodeType, MdrmgrEnv._OsUserNm, RunLog._JvmPid);
        session_.write(login_msg_);
        PubMethod.Sleep(200);

        return session_;
    }

    /**
     * Returns false for a null or disconnected session. The prompt flag only decides whether a
     * notice is printed.
     */
    private static boolean _IsConnected(IoSession session, boolean prompt) {

        boolean rc_ = true;

        if (session == null) {
            rc_ = false;
        } else if (!session.isConnected()) {
            rc_ = false;
        }

        if (!rc_) {
            if (prompt) {
                System.out.println("@@@ not connected yet @@@");
            }
        }

        return rc_;
    }

}
