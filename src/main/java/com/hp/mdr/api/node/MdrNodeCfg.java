/*
 * Loads, validates and publishes the node's settings from the LOCAL section of
 * mdrapi_config_node.cfg into public static fields. The static block finds the file under MDR_HOME
 * and MDR_SERVERID and records its size and modification time. RefreshCfg must then be called to
 * fill the settings, and it can be called again to pick up edits. Each call parses every item into
 * locals and writes the static fields only when every checked item passes, so a rejected file
 * leaves the previous values in place. After the first load, changed items are logged with the
 * 965002 code, and a changed H2 port leads to a call to MdrEDB's matching start method.
 */
package com.hp.mdr.api.node;

import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.util.CfgFile;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances carry no state of their own; new MdrNodeCfg() is built only to call toString over the
 * static fields.
 */
class MdrNodeCfg
{
	/**
	 * <LABLE>
	 * <DESC>cfg file init </DESC>
	 * </LABLE>
	 */
	public final static int _BNM_965000_CFG_INIT_OK = 965000;
	/**
	 * <LABLE>
	 * <DESC>cfg file init error</DESC>
	 * <USR>ADMIN</USR>
	 * <DEV>HIGHEST</DEV>
	 * <TST>Y,AVERAGE</TST>
	 * <ACTION>chk the cfg item & fix it</ACTION>
	 * </LABLE>
	 */
	public final static int _BNM_965001_CFG_INIT_ERR = 965001;
	/**
	 * <LABLE>
	 * <DESC>cfg item changed</DESC>
	 * </LABLE>
	 */
	public final static int _BNM_965002_CFG_VAL_CHG = 965002;
	
	/**
	 * <LABLE>
	 * <DESC>login mdrmgr ok</DESC>
	 * </LABLE>
	 */
	public final static int _BNM_965010_NET_LOGIN_OK = 965010;
	/**
	 * <LABLE>
	 * <DESC>login mdrmgr denied</DESC>
	 * <USR>ADMIN</USR>
	 * <DEV>HIGHEST</DEV>
	 * <TST>Y,AVERAGE</TST>
	 * <ACTION>refer TRC log & MDRMGR log</ACTION>
	 * </LABLE>
	 */
	public final static int _BNM_965011_NET_LOGIN_DENIED = 965011;
	/**
	 * <LABLE>
	 * <DESC>connected mdrmgr ok</DESC>
	 * </LABLE>
	 */
	public final static int _BNM_965012_NET_CONNECTED = 965012;
	/**
	 * <LABLE>
	 * <DESC>net connection closed</DESC>
	 * <USR>ADMIN</USR>
	 * <DEV>AVERAGE</DEV>
	 * <TST>Y,AVERAGE</TST>
	 * </LABLE>
	 */
	public final static int _BNM_965013_NET_CLOSED = 965013;
	/**
	 * <LABLE>
	 * <DESC>net malformed msg body</DESC>
	 * <USR>ADMIN</USR>
	 * <DEV>AVERAGE</DEV>
	 * <TST>N,NONE</TST>
	 * </LABLE>
	 */
	public final static int _BNM_965014_NET_MALFORMED_MSG_BODY = 965014;
	/**
	 * <LABLE>
	 * <DESC>net other exception</DESC>
	 * <USR>ADMIN</USR>
	 * <DEV>AVERAGE</DEV>
	 * <TST>N,NONE</TST>
	 * </LABLE>
	 */
	public final static int _BNM_965015_NET_OTHER_EX = 965015;
	/**
	 * <LABLE>
	 * <DESC>net malformed msg header</DESC>
	 * <USR>ADMIN</USR>
	 * <DEV>AVERAGE</DEV>
	 * <TST>N,NONE</TST>
	 * </LABLE>
	 */
	public final static int _BNM_965016_NET_MALFORMED_MSG_HDR = 965016;
	/**
	 * <LABLE>
	 * <DESC>net connection lost</DESC>
	 * </LABLE>
	 */
	public final static int _BNM_965017_NET_CONN_LOST = 965017;
	
	/**
	 * <LABLE>
	 * <DESC>embed H2 DB init ok</DESC>
	 * </LABLE>
	 */
	public final static int _BNM_965020_EDB_INIT_OK = 965020;
	/**
	 * <LABLE>
	 * <DESC>embed H2 DB init error</DESC>
	 * <USR>ADMIN</USR>
	 * <DEV>HIGHEST</DEV>
	 * <TST>Y,AVERAGE</TST>
	 * <ACTION>chk cfg, H2_DIR, H2_TCP_PORT, H2_WEB_PORT</ACTION>
	 * </LABLE>
	 */
	public final static int _BNM_965021_EDB_INIT_ERR = 965021;
	/**
	 * <LABLE>
	 * <DESC>embed H2 DB data access error</DESC>
	 * <USR>ADMIN</USR>
	 * <DEV>HIGHEST</DEV>
	 * <TST>Y,AVERAGE</TST>
	 * <ACTION>chk cfg, H2_DIR, H2_TCP_PORT, H2_WEB_PORT</ACTION>
	 * </LABLE>
	 */
	public final static int _BNM_965022_EDB_ACCESS_ERR = 965022;
	
	/**
	 * <LABLE>
	 * <DESC>audit DR info ok</DESC>
	 * </LABLE>
	 */
	public final static int _BNM_965030_API_ADT_OK = 965030;
	/**
	 * <LABLE>
	 * <DESC>Mdr internal error</DESC>
	 * <USR>ADMIN</USR>
	 * <DEV>HIGHEST</DEV>
	 * <TST>Y,AVERAGE</TST>
	 * </LABLE>
	 */
	public final static int _BNM_965031_API_INTERNAL_ERR = 965031;
	/**
	 * <LABLE>
	 * <DESC>API unexpect exception</DESC>
	 * <USR>ADMIN</USR>
	 * <DEV>HIGHEST</DEV>
	 * <TST>Y,AVERAGE</TST>
	 * </LABLE>
	 */
	public final static int _BNM_965032_API_UNEXPECT_EX = 965032;
	/**
	 * <LABLE>
	 * <DESC>parameter error</DESC>
	 * <USR>ADMIN</USR>
	 * <DEV>HIGHEST</DEV>
	 * <TST>Y,AVERAGE</TST>
	 * </LABLE>
	 */
	public final static int _BNM_965033_API_BAD_PARAM = 965033;
	/**
	 * <LABLE>
	 * <DESC>audit DR info fail</DESC>
	 * <USR>ADMIN</USR>
	 * <DEV>AVERAGE</DEV>
	 * <TST>Y,AVERAGE</TST>
	 * </LABLE>
	 */
	public final static int _BNM_965034_API_ADT_FAIL = 965034;
	/**
	 * <LABLE>
	 * <DESC>commit config fail</DESC>
	 * <USR>ADMIN</USR>
	 * <DEV>AVERAGE</DEV>
	 * <TST>Y,AVERAGE</TST>
	 * </LABLE>
	 */
	public final static int _BNM_965035_API_CMT_FAIL = 965035;
	/**
	 * <LABLE>
	 * <DESC>commit config discard</DESC>
	 * <USR>ADMIN</USR>
	 * <DEV>AVERAGE</DEV>
	 * <TST>Y,AVERAGE</TST>
	 * <CAUSE>discard single node single</CAUSE>
	 * </LABLE>
	 */
	public final static int _BNM_965036_API_CMT_DISCARD = 965036;
	/**
	 * <LABLE>
	 * <DESC>declare syncVar list fail</DESC>
	 * <USR>ADMIN</USR>
	 * <DEV>AVERAGE</DEV>
	 * <TST>Y,AVERAGE</TST>
	 * </LABLE>
	 */
	public final static int _BNM_965037_API_SYNC_VAR_LIST_FAIL = 965037;
	
	/**
	 * <LABLE>
	 * <DESC>commit config ok</DESC>
	 * </LABLE>
	 */
	public final static int _BNM_965040_API_CMT_OK = 965040;
	
	/**
	 * <LABLE>
	 * <DESC>declare syncVar list ok</DESC>
	 * </LABLE>
	 */
	public final static int _BNM_965050_API_SYNC_VAR_LIST_OK = 965050;
	
	
	// node info
	public static String _OsUserNm = null;
	
	// cfg items
	/*** 
	 * LOCAL part
	 ***/
	public static String _NodeName = null;		// NODE_NAME
	/**
	 * Null until the first successful RefreshCfg; after that, this and the next three fields
	 * always hold one of the values listed beside them.
	 */
	public static String _DrStatus = null;		// DR_STATUS: MASTER|SLAVE|NODR
	public static String _AuditMode = null;		// AUDIT_MODE: SYNC|FOLLOW
	public static String _NodeType = null;		// NODE_TYPE: DUPLEX|SINGLE
	public static String _SrNodeType = null;	// SR_NODE_TYPE: DUPLEX|SINGLE
	/**
	 * Unlike the items above, a missing or unknown TRACE_LEVEL never fails a refresh; it becomes
	 * DEBUG instead.
	 */
	public static String _TraceLevel = null;	// TRACE_LEVEL: DEBUG|INFO|WARN|ERROR
	/**
	 * The loopback start value lasts only until the first successful refresh, because MDR_MGR_IP
	 * is required there.
	 */
	public static String _MdrMgrIp = "127.0.0.1";	// MDR_MGR_IP
	/**
	 * Holds MDR_MGR_PORT in 1..65535 after a successful refresh; it is 0 only before the first
	 * one.
	 */
	public static int _MdrMgrPort = 0;		// MDR_MGR_PORT
	/**
	 * The start values 5 and 10 last only until the first successful refresh, since AUDIT_TIMEOUT
	 * and COMMIT_TIMEOUT are both required and each must be in 1..86400.
	 */
	public static int _AuditTimeout = 5;	// AUDIT_TIMEOUT
	public static int _CommitTimeout = 10;	// COMMIT_TIMEOUT
	public static String _H2Dir = null;	//H2_DIR
	public static String _H2Pfx = null;	//H2_PFX: nodmq
	/**
	 * Becomes 72 when H2_KEEP_HOURS is absent or not above zero; a non-integer value fails the
	 * refresh.
	 */
	public static int _H2KeepHours = 0;	//H2_KEEP_HOURS: 72
	/**
	 * Becomes the empty string when H2_PASSWORD is absent; toString and the change log print it
	 * only as ***.
	 */
	public static String _H2Password = null;	//H2_PASSWORD
	public static int _H2TcpPort = 0;		// H2_TCP_PORT
	public static int _H2WebPort = 0;		// H2_WEB_PORT
	/**
	 * Only the static block writes this flag, clearing it when the config file is missing at class
	 * load.
	 */
	public static boolean _isValid = true;

	/**
	 * The four maps are created once in the static block, keyed by transaction id per their
	 * comments; nothing else in this class reads or writes them.
	 */
	public static ConcurrentHashMap<String,Long> _AdtNotifyMap = null;	// <trxId,timeStamp>
	public static ConcurrentHashMap<String,Long> _CmtNotifyMap = null;	// <trxId,timeStamp>
	public static ConcurrentHashMap<String,MdrMsg> _AdtRspMap = null;	// <trxId,mdrMsg>
	public static ConcurrentHashMap<String,MdrMsg> _CmtRspMap = null;	// <trxId,mdrMsg>

	/**
	 * Fixed by the static block and never reassigned.
	 */
	private static String _RootDirNm = null;
	private static String _CfgFileNm = null;
	private static File   _CfgFileObj = null;
	/**
	 * Size and modification time of the file as of the last stat check; they stay 0 if the file
	 * was missing at class load, so a file that appears later counts as changed.
	 */
	private static long   _PrvSz = 0;
	private static long   _PrvTs = 0;
	/**
	 * False until the first successful refresh, so that load publishes without per-item change
	 * logs and without the H2 start calls.
	 */
	private static boolean _InitFlag = false;	// let the 1st notify msg suppressed
	
	/**
	 * Runs once at class load, before any RefreshCfg call; missing environment or a missing file
	 * is printed or logged and falls back to defaults instead of throwing.
	 */
	static
	{
		boolean ok_ = true;

		_AdtNotifyMap = new ConcurrentHashMap<String,Long>();
		_CmtNotifyMap = new ConcurrentHashMap<String,Long>();
		_AdtRspMap = new ConcurrentHashMap<String,MdrMsg>();
		_CmtRspMap = new ConcurrentHashMap<String,MdrMsg>();

		_OsUserNm = System.getProperty("user.name");

		// Both variables are checked before deciding, so a run missing both prints two errors.
		String env_mdr_home_ = System.getenv("MDR_HOME");
		if (env_mdr_home_ == null)
		{
			System.out.println("ERROR: env $MDR_HOME not set");
			ok_ = false;
		}

		String env_mdr_serverid_ = System.getenv("MDR_SERVERID");
		if (env_mdr_serverid_ == null)
		{
			System.out.println("ERROR: env $MDR_SERVERID not set");
			ok_ = false;
		}

		if (ok_)
		{
			// Example: MDR_HOME=/opt/mdr and MDR_SERVERID=s01 give the root /opt/mdr/s01 and the
			// file /opt/mdr/s01/etc/mdrapi_config_node.cfg.
			_RootDirNm = String.format("%s/%s",env_mdr_home_,env_mdr_serverid_);
		}
		else
		{
			// With either variable unset, the file is looked for at ./etc/mdrapi_config_node.cfg
			// relative to the working directory.
			_RootDirNm = ".";
		}
		_CfgFileNm = String.format("%s/etc/mdrapi_config_node.cfg",_RootDirNm);

		_CfgFileObj = new File(_CfgFileNm);
		// isFile is false both for a missing path and for a directory.
		if (! _CfgFileObj.isFile())
		{
			_isValid = false;

			RunLog.WRN(_CfgFileNm,null,0,"cfg file not exists");
		}
		else
		{
			// Baseline stamp for the first stat-triggered refresh.
			_PrvSz = _CfgFileObj.length();
			_PrvTs = _CfgFileObj.lastModified();
		}
	}

	/**
	 * Re-reads the file and, only if every required item is valid, publishes all items and returns
	 * true. With on_stat_change true it first compares size and modification time with the stored
	 * pair and returns true at once when both match, without parsing; with false it always parses
	 * and leaves the stored pair untouched. It returns false when the file is missing, fails to
	 * load, subValByEnv fails, or any required item is missing or invalid.
	 */
	public static boolean RefreshCfg(boolean on_stat_change)
	{
		// Checked on every call, so a file removed after class load fails here before any stamp
		// comparison.
		if (! _CfgFileObj.isFile())
		{
			RunLog.WRN(_CfgFileNm,null,_BNM_965001_CFG_INIT_ERR,"cfg file not exists");
			return false;
		}

		if (on_stat_change)
		{
			long cur_sz_ = _CfgFileObj.length();
			long cur_ts_ = _CfgFileObj.lastModified();
			// Example: stored 512 bytes at time T and now 530 bytes at T; the sizes differ, so
			// both pairs are logged and parsing goes on.
			if (cur_sz_ == _PrvSz && cur_ts_ == _PrvTs)
			{
				return true;
			}

			RunLog.INF(_CfgFileNm,0,"cfg file changed sz o:n %d:%d, ts o:n %s:%s",
				_PrvSz,cur_sz_,PubMethod.Long2Str(_PrvTs,PubMethod.TimeStrFmt.Fmt23),
				PubMethod.Long2Str(cur_ts_,PubMethod.TimeStrFmt.Fmt23));

			// The new stamp is stored before parsing, so if parsing then fails, a later
			// stat-triggered call on the same unchanged file returns true without parsing again.
			_PrvSz = cur_sz_;
			_PrvTs = cur_ts_;
		}

		CfgFile cfg_ = new CfgFile();
		if (! cfg_.init(_CfgFileNm))
		{
			RunLog.WRN(_CfgFileNm,null,_BNM_965001_CFG_INIT_ERR,"init cfg file error");
			return false;
		}

		// Values are read only after subValByEnv succeeds; its failure ends the refresh with
		// nothing published.
		if (! cfg_.subValByEnv())
		{
			RunLog.WRN(_CfgFileNm,null,_BNM_965001_CFG_INIT_ERR,"cfg file subValByEnv error");
			return false;
		}

		// Each item goes into a local first, so the static fields keep their previous values
		// whenever the refresh fails.
		String node_name_ = null;		// NODE_NAME
		String dr_status_ = null;		// DR_STATUS: MASTER|SLAVE|NODR
		String audit_mode_ = null;		// AUDIT_MODE: SYNC|FOLLOW
		String node_type_ = null;		// NODE_TYPE: DUPLEX|SINGLE
		String sr_node_type_ = null;	// SR_NODE_TYPE: DUPLEX|SINGLE
		String trace_level_ = null;		// TRACE_LEVEL: DEBUG|INFO|WARN|ERROR
		String mdr_mgr_ip_ = null;		// MDR_MGR_IP
		int mdr_mgr_port_ = 0;			// MDR_MGR_PORT
		int audit_timeout_ = 0;			// AUDIT_TIMEOUT
		int commit_timeout_ = 0;			//COMMIT_TIMEOUT
		String h2_dir_ = null;		//H2_DIR
		String h2_pfx_ = null;		//H2_PFX: nodmq
		int h2_keep_hours_ = 0;		//H2_KEEP_HOURS: 72
		String h2_password_ = null;	//H2_PASSWORD
		int h2_tcp_port_ = 0;			// H2_TCP_PORT
		int h2_web_port_ = 0;			// H2_WEB_PORT

		// rc_ gathers failures instead of returning early, so one pass logs every bad item in the
		// file.
		boolean rc_ = true;
		String val_ = null;

		// NODE_NAME
		val_ = cfg_.getValByKeyInSection("LOCAL","NODE_NAME");
		// Only NODE_NAME also rejects an empty value; the other items are checked for null, and
		// the listed-value ones then by exact match.
		if (val_ == null || val_.length() == 0)
		{
			RunLog.WRN("NODE_NAME",null,0,"param not set");
			rc_ = false;
		}
		else
		{
			node_name_ = val_;
		}

		// DR_STATUS
		val_ = cfg_.getValByKeyInSection("LOCAL","DR_STATUS");
		if (val_ == null)
		{
			RunLog.WRN("DR_STATUS",null,0,"param not set");
			rc_ = false;
		}
		else
		{
			dr_status_ = val_;
			// equals is case sensitive and does no trimming, so "master" or " MASTER" is rejected.
			if (! dr_status_.equals("MASTER") && ! dr_status_.equals("SLAVE") && ! dr_status_.equals("NODR"))
			{
				RunLog.WRN(dr_status_,null,0,"DR_STATUS invalid value");
				rc_ = false;
			}
		}

		// AUDIT_MODE
		val_ = cfg_.getValByKeyInSection("LOCAL","AUDIT_MODE");
		if (val_ == null)
		{
			RunLog.WRN("AUDIT_MODE",null,0,"param not set");
			rc_ = false;
		}
		else
		{
			audit_mode_ = val_;
			if (! audit_mode_.equals("SYNC") && ! audit_mode_.equals("FOLLOW"))
			{
				RunLog.WRN(audit_mode_,null,0,"AUDIT_MODE invalid value");
				rc_ = false;
			}
		}

		// NODE_TYPE
		val_ = cfg_.getValByKeyInSection("LOCAL","NODE_TYPE");
		if (val_ == null)
		{
			RunLog.WRN("NODE_TYPE",null,0,"param not set");
			rc_ = false;
		}
		else
		{
			node_type_ = val_;
			if (! node_type_.equals("DUPLEX") && ! node_type_.equals("SINGLE"))
			{
				RunLog.WRN(node_type_,null,0,"NODE_TYPE invalid value");
				rc_ = false;
			}
		}

		// SR_NODE_TYPE
		val_ = cfg_.getValByKeyInSection("LOCAL","SR_NODE_TYPE");
		if (val_ == null)
		{
			RunLog.WRN("SR_NODE_TYPE",null,0,"param not set");
			rc_ = false;
		}
		else
		{
			sr_node_type_ = val_;
			if (! sr_node_type_.equals("DUPLEX") && ! sr_node_type_.equals("SINGLE"))
			{
				RunLog.WRN(sr_node_type_,null,0,"SR_NODE_TYPE invalid value");
				rc_ = false;
			}
		}

		// TRACE_LEVEL
		val_ = cfg_.getValByKeyInSection("LOCAL","TRACE_LEVEL");
		// TRACE_LEVEL is the one listed-value item that never sets rc_ to false.
		if (val_ == null)
		{
			RunLog.WRN("TRACE_LEVEL",null,0,"param not set, regard as DEBUG");
			trace_level_ = "DEBUG";
		}
		else
		{
			trace_level_ = val_;
			if (! trace_level_.equals("DEBUG") && ! trace_level_.equals("INFO") && ! trace_level_.equals("WARN") && ! trace_level_.equals("ERROR"))
			{
				RunLog.WRN(trace_level_,null,0,"TRACE_LEVEL invalid value, regard as DEBUG");
				trace_level_ = "DEBUG";
			}
		}

		// MDR_MGR_IP
		val_ = cfg_.getValByKeyInSection("LOCAL","MDR_MGR_IP");
		if (val_ == null)
		{
			RunLog.WRN("MDR_MGR_IP",null,0,"param not set");
			rc_ = false;
		}
		else
		{
			// Any non-null string is taken as is, including an empty one.
			mdr_mgr_ip_ = val_;
		}

		// MDR_MGR_PORT
		val_ = cfg_.getValByKeyInSection("LOCAL","MDR_MGR_PORT");
		if (val_ == null)
		{
			RunLog.WRN("MDR_MGR_PORT",null,0,"param not set");
			rc_ = false;
		}
		else
		{
			try
			{
				mdr_mgr_port_ = Integer.parseInt(val_);
				// Accepted range is 1 to 65535; for example 0 or 70000 fail here, and "abc" fails
				// through the catch below.
				if (mdr_mgr_port_ <= 0 || mdr_mgr_port_ > 65535)
				{
					RunLog.WRN(val_,null,0,"MDR_MGR_PORT out of range");
					rc_ = false;
				}
			}
			catch (Exception e)
			{
				RunLog.WRN(val_,e,0,"MDR_MGR_PORT invalid integer");
				rc_ = false;
			}
		}

		// AUDIT_TIMEOUT
		val_ = cfg_.getValByKeyInSection("LOCAL","AUDIT_TIMEOUT");
		if (val_ == null)
		{
			RunLog.WRN("AUDIT_TIMEOUT",null,0,"param not set");
			rc_ = false;
		}
		else
		{
			try
			{
				audit_timeout_ = Integer.parseInt(val_);
				// Accepted range is 1 to 86400 inclusive, the same bound that COMMIT_TIMEOUT uses.
				if (audit_timeout_ <= 0 || audit_timeout_ > 86400)
				{
					RunLog.WRN(val_,null,0,"AUDIT_TIMEOUT out of range");
					rc_ = false;
				}
			}
			catch (Exception e)
			{
				RunLog.WRN(val_,e,0,"AUDIT_TIMEOUT invalid integer");
				rc_ = false;
			}
		}

		// COMMIT_TIMEOUT
		val_ = cfg_.getValByKeyInSection("LOCAL","COMMIT_TIMEOUT");
		if (val_ == null)
		{
			RunLog.WRN("COMMIT_TIMEOUT",null,0,"param not set");
			rc_ = false;
		}
		else
		{
			try
			{
				commit_timeout_ = Integer.parseInt(val_);
				if (commit_timeout_ <= 0 || commit_timeout_ > 86400)
				{
					RunLog.WRN(val_,null,0,"COMMIT_TIMEOUT out of range");
					rc_ = false;
				}
			}
			catch (Exception e)
			{
				RunLog.WRN(val_,e,0,"COMMIT_TIMEOUT invalid integer");
				rc_ = false;
			}
		}

		// H2_DIR
		val_ = cfg_.getValByKeyInSection("LOCAL","H2_DIR");
		if (val_ == null)
		{
			RunLog.WRN("H2_DIR",null,0,"param not set");
			rc_ = false;
		}
		else
		{
			h2_dir_ = val_;
			// The directory is created during validation, so it stays on disk even when another
			// item later fails the refresh.
			File h2_dir_file_ = new File(h2_dir_);
			if (! h2_dir_file_.isDirectory())
			{
				RunLog.INF(h2_dir_,0,"H2_DIR not exists or not a directory, try create");
				// mkdirs also creates missing parents; it returns false when creation fails,
				// including when the path is an existing regular file.
				if (h2_dir_file_.mkdirs())
				{
					RunLog.INF(h2_dir_,0,"H2_DIR create successfully");
				}
				else
				{
					RunLog.WRN(h2_dir_,null,0,"H2_DIR create error");
					rc_ = false;
				}
			}
		}

		// H2_PFX
		val_ = cfg_.getValByKeyInSection("LOCAL","H2_PFX");
		// H2_PFX, H2_KEEP_HOURS and H2_PASSWORD are optional: when absent they take a default
		// instead of failing.
		if (val_ == null)
		{
			RunLog.INF("H2_PFX",0,"param not set, use default 'nodmq'");
			h2_pfx_ = "nodmq";
		}
		else
		{
			h2_pfx_ = val_;
		}

		// H2_KEEP_HOURS
		val_ = cfg_.getValByKeyInSection("LOCAL","H2_KEEP_HOURS");
		if (val_ == null)
		{
			RunLog.INF("H2_KEEP_HOURS",0,"param not set, use default 72");
			h2_keep_hours_ = 72;
		}
		else
		{
			try
			{
				h2_keep_hours_ = Integer.parseInt(val_);
				// Example: "0" or "-5" become 72 with a warning, while "abc" fails the whole
				// refresh through the catch.
				if (h2_keep_hours_ <= 0)
				{
					RunLog.WRN0("H2_KEEP_HOURS must > 0, use default 72");
					h2_keep_hours_ = 72;
				}
			}
			catch (Exception e)
			{
				RunLog.WRN(val_,e,0,"H2_KEEP_HOURS invalid integer");
				rc_ = false;
			}
		}

		// H2_PASSWORD
		val_ = cfg_.getValByKeyInSection("LOCAL","H2_PASSWORD");
		if (val_ == null)
		{
			RunLog.INF("H2_PASSWORD",0,"param not set, use default ''");
			h2_password_ = "";
		}
		else
		{
			h2_password_ = val_;
		}

		// H2_TCP_PORT
		val_ = cfg_.getValByKeyInSection("LOCAL","H2_TCP_PORT");
		if (val_ == null)
		{
			RunLog.WRN("H2_TCP_PORT",null,0,"param not set");
			rc_ = false;
		}
		else
		{
			try
			{
				// Any integer is accepted here, with no range check.
				h2_tcp_port_ = Integer.parseInt(val_);
			}
			catch (Exception e)
			{
				RunLog.WRN(val_,e,0,"H2_TCP_PORT invalid integer");
				rc_ = false;
			}
		}

		// H2_WEB_PORT
		val_ = cfg_.getValByKeyInSection("LOCAL","H2_WEB_PORT");
		if (val_ == null)
		{
			RunLog.WRN("H2_WEB_PORT",null,0,"param not set");
			rc_ = false;
		}
		else
		{
			try
			{
				// On a parse error h2_web_port_ stays 0 and is published as 0; for example, a
				// previous 8082 then counts as a change and leads to startWebSv.
				h2_web_port_ = Integer.parseInt(val_);
			}
			catch (Exception e)
			{
				// an invalid H2_WEB_PORT does not fail the refresh
				RunLog.WRN(val_,e,0,"H2_WEB_PORT invalid integer");
			}
		}

		// Nothing has been published yet, so returning here leaves every static field and
		// _InitFlag as they were.
		if (! rc_)
		{
			RunLog.WRN(_CfgFileNm,null,_BNM_965001_CFG_INIT_ERR,"refresh error");
			return rc_;
		}

		boolean h2_tcp_port_change_ = false;
		boolean h2_web_port_change_ = false;
		// Comparison runs only after an earlier successful load, which set every string field from
		// a non-null local, so these equals calls never meet a null receiver.
		if (_InitFlag)
		{
			int change_cnt_ = 0;
			if (! _NodeName.equals(node_name_))
			{
				RunLog.INF(String.format("NODE_NAME,%s,%s",_NodeName,node_name_),_BNM_965002_CFG_VAL_CHG,"param change detected");
				change_cnt_++;
			}
			if (! _DrStatus.equals(dr_status_))
			{
				RunLog.INF(String.format("DR_STATUS,%s,%s",_DrStatus,dr_status_),_BNM_965002_CFG_VAL_CHG,"param change detected");
				change_cnt_++;
			}
			if (! _AuditMode.equals(audit_mode_))
			{
				RunLog.INF(String.format("AUDIT_MODE,%s,%s",_AuditMode,audit_mode_),_BNM_965002_CFG_VAL_CHG,"param change detected");
				change_cnt_++;
			}
			if (! _NodeType.equals(node_type_))
			{
				RunLog.INF(String.format("NODE_TYPE,%s,%s",_NodeType,node_type_),_BNM_965002_CFG_VAL_CHG,"param change detected");
				change_cnt_++;
			}
			if (! _SrNodeType.equals(sr_node_type_))
			{
				RunLog.INF(String.format("SR_NODE_TYPE,%s,%s",_SrNodeType,sr_node_type_),_BNM_965002_CFG_VAL_CHG,"param change detected");
				change_cnt_++;
			}
			if (! _TraceLevel.equals(trace_level_))
			{
				RunLog.INF(String.format("TRACE_LEVEL,%s,%s",_TraceLevel,trace_level_),_BNM_965002_CFG_VAL_CHG,"param change detected");
				change_cnt_++;
			}
			if (! _MdrMgrIp.equals(mdr_mgr_ip_))
			{
				RunLog.INF(String.format("MDR_MGR_IP,%s,%s",_MdrMgrIp,mdr_mgr_ip_),_BNM_965002_CFG_VAL_CHG,"param change detected");
				change_cnt_++;
			}
			if (_MdrMgrPort != mdr_mgr_port_)
			{
				RunLog.INF(String.format("MDR_MGR_PORT,%d,%d",_MdrMgrPort,mdr_mgr_port_),_BNM_965002_CFG_VAL_CHG,"param change detected");
				change_cnt_++;
			}
			if (_AuditTimeout != audit_timeout_)
			{
				RunLog.INF(String.format("AUDIT_TIMEOUT,%d,%d",_AuditTimeout,audit_timeout_),_BNM_965002_CFG_VAL_CHG,"param change detected");
				change_cnt_++;
			}
			if (_CommitTimeout != commit_timeout_)
			{
				RunLog.INF(String.format("COMMIT_TIMEOUT,%d,%d",_CommitTimeout,commit_timeout_),_BNM_965002_CFG_VAL_CHG,"param change detected");
				change_cnt_++;
			}
			if (! _H2Dir.equals(h2_dir_))
			{
				RunLog.INF(String.format("H2_DIR,%s,%s",_H2Dir,h2_dir_),0,"param change detected");
				change_cnt_++;
			}
			if (! _H2Pfx.equals(h2_pfx_))
			{
				RunLog.INF(String.format("H2_PFX,%s,%s",_H2Pfx,h2_pfx_),0,"param change detected");
				change_cnt_++;
			}
			if (_H2KeepHours != h2_keep_hours_)
			{
				RunLog.INF(String.format("H2_KEEP_HOURS,%d,%d",_H2KeepHours,h2_keep_hours_),0,"param change detected");
				change_cnt_++;
			}
			if (! _H2Password.equals(h2_password_))
			{
				RunLog.INF("H2_PASSWORD,***,***",0,"param change detected");
				change_cnt_++;
			}
			if (_H2TcpPort != h2_tcp_port_)
			{
				RunLog.INF(String.format("H2_TCP_PORT,%d,%d",_H2TcpPort,h2_tcp_port_),0,"param change detected");
				change_cnt_++;
				// Only port changes lead to a restart after publishing, and TRACE_LEVEL is handed to
				// RunLog there; other changed items simply take effect through the static fields.
				h2_tcp_port_change_ = true;
			}
			if (_H2WebPort != h2_web_port_)
			{
				RunLog.INF(String.format("H2_WEB_PORT,%d,%d",_H2WebPort,h2_web_port_),0,"param change detected");
				change_cnt_++;
				h2_web_port_change_ = true;
			}

			// change_cnt_ only decides whether the "no param change" line is logged; all fields
			// below are republished either way.
			if (change_cnt_ == 0)
			{
				RunLog.INF(_CfgFileNm,0,"refreshed but no param change");
			}
		}
		else
		{
			// First successful load: no comparison is made and no H2 start method is called.
			_InitFlag = true;
		}

		// Every item is rewritten on each successful refresh, whether or not it changed.
		_NodeName = node_name_;
		_DrStatus = dr_status_;
		_AuditMode = audit_mode_;
		_NodeType = node_type_;
		_SrNodeType = sr_node_type_;
		_TraceLevel = trace_level_;
		_MdrMgrIp = mdr_mgr_ip_;
		_MdrMgrPort = mdr_mgr_port_;
		_AuditTimeout = audit_timeout_;
		_CommitTimeout = commit_timeout_;
		_H2Dir = h2_dir_;
		_H2Pfx = h2_pfx_;
		_H2KeepHours = h2_keep_hours_;
		_H2Password	= h2_password_;
		_H2TcpPort	= h2_tcp_port_;
		_H2WebPort	= h2_web_port_;

		// The node logs at TRACE_LEVEL from here on, at first load and on every change.
		RunLog.SetLogLevel(_TraceLevel.equals("ERROR") ? RunLog.LEVEL_ERO : _TraceLevel.equals("WARN") ? RunLog.LEVEL_WRN
			: _TraceLevel.equals("INFO") ? RunLog.LEVEL_INF : RunLog.LEVEL_DBG);

		// The fresh instance exists only because toString is an instance method; it prints the
		// static fields just written.
		RunLog.INF(_CfgFileNm,_BNM_965000_CFG_INIT_OK,"refresh ok, %s",new MdrNodeCfg().toString());

		// The start calls come after publishing and after the success log line.
		if (h2_tcp_port_change_)
		{
			MdrEDB.GetInstance().startTcpSv();
		}
		if (h2_web_port_change_)
		{
			MdrEDB.GetInstance().startWebSv();
		}

		// rc_ is always true here, since every failure returned earlier.
		return rc_;
	}

	/**
	 * Writes the same dump that toString builds as a single DBG entry.
	 */
	public static void trace()
	{
		// Dumps only at the DBG log level.
		if (RunLog.GetLogLevel() < RunLog.LEVEL_DBG)
		{
			return;
		}

		RunLog.DBG0(new MdrNodeCfg().toString());
	}

	/**
	 * Builds a multi-line dump of the static fields, one %n-ended line per group, showing the
	 * password as *** when set and null otherwise; the four maps are left out.
	 */
	public String toString()
	{
		StringBuilder sb_ = new StringBuilder();
		String tmp_ = null;

		tmp_ = String.format("contents of %s:%n",MdrNodeCfg.class.getName());
		sb_.append(tmp_);

		tmp_ = String.format(" _OsUserNm=[%s],_NodeName=[%s],_DrStatus=[%s],_AuditMode=[%s]%n",
			_OsUserNm,_NodeName,_DrStatus,_AuditMode);
		sb_.append(tmp_);

		tmp_ = String.format(" _NodeType=[%s],_SrNodeType=[%s],_TraceLevel=[%s]%n",
			_NodeType,_SrNodeType,_TraceLevel);
		sb_.append(tmp_);

		tmp_ = String.format(" _MdrMgrIp=[%s],_MdrMgrPort=%d,_AuditTimeout=%d,_CommitTimeout=%d%n",
			_MdrMgrIp,_MdrMgrPort,_AuditTimeout,_CommitTimeout);
		sb_.append(tmp_);

		tmp_ = String.format(" _H2Dir=[%s],_H2Pfx=[%s],_H2KeepHours=%d%n",
			_H2Dir,_H2Pfx,_H2KeepHours);
		sb_.append(tmp_);

		tmp_ = String.format(" _H2Password=[%s],_H2TcpPort=%d,_H2WebPort=%d%n",
			(_H2Password == null ? null : "***"),_H2TcpPort,_H2WebPort);
		sb_.append(tmp_);

		tmp_ = String.format(" _isValid=%b,_RootDirNm=[%s]%n",
			_isValid,_RootDirNm);
		sb_.append(tmp_);

		tmp_ = String.format(" _CfgFileNm=[%s]%n",
			_CfgFileNm);
		sb_.append(tmp_);

		tmp_ = String.format(" _PrvSz=%d,_PrvTs=%d,_InitFlag=%b%n",
			_PrvSz,_PrvTs,_InitFlag);
		sb_.append(tmp_);

		// substring(0) returns the whole buffer as a String.
		return sb_.substring(0);
	}
}
