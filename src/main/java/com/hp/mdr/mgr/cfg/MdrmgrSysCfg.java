/*
 * Loads the sys cfg XML named by MdrmgrEnv into static fields, giving the batch send count, the
 * LOCAL and PEER manager login entries, and a name-keyed map of login nodes. RefreshCfg can skip
 * the parse when the file's size and modify time match the last recorded pair. It parses into
 * locals and copies them into the public statics only when every check passes. asString formats
 * those statics for logging and depends on a successful refresh having set the LOCAL and PEER
 * entries.
 */
package com.hp.mdr.mgr.cfg;

import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * sys cfg file management <br>
 * layout read from the sys cfg file
 * <pre>
 * /target/mdrmgr_group            @send_bat_cnt
 *   mdrmgr                        @name (LOCAL or PEER) @ip @port @unixuser
 * /target/login_group/node        @name @ip @unixuser
 * </pre>
 */
public class MdrmgrSysCfg {
	/** file size for validate chks */
	private static long _PrvSz = 0;
	/** modify timestamp for validate chks */
	private static long _PrvTs = 0;

	/** "send_bat_cnt" attribute in sys cfg */
	public static int _MdrmgrSendBatCnt;
	/** local node login info */
	public static LoginCtrlInfo _MdrmgrLoginCtrlLocal;
	/** peer node login info */
	public static LoginCtrlInfo _MdrmgrLoginCtrlPeer;
	/** each server nodes' login info */
	public static Map<String, LoginCtrlInfo> _ApiLoginCtrlMap = new TreeMap<String, LoginCtrlInfo>();

	/** MdrmgrParamMBean object reference */
	public static MdrmgrParamMBean _ParamMBean = null;

	/**
	 * generate string for all member variables
	 * 
	 * @return string
	 */
	public static String asString() {
		// Precondition: RefreshCfg must have succeeded at least once, since toString is called
		// directly on the LOCAL and PEER entries, which start out null.
		StringBuilder sb_ = new StringBuilder();
		sb_.append(String.format("contents of MdrmgrSysCfg:%n"));
		sb_.append(String.format(" _PrvSz=%d, _PrvTs=%d [%s]%n", _PrvSz,
				_PrvTs, PubMethod.Long2Str(_PrvTs, PubMethod.TimeStrFmt.Fmt23)));
		sb_.append(String.format(" _MdrmgrSendBatCnt=%d%n", _MdrmgrSendBatCnt));
		sb_.append(String.format(" _MdrmgrLoginCtrlLocal:%s%n",
				_MdrmgrLoginCtrlLocal.toString()));
		sb_.append(String.format(" _MdrmgrLoginCtrlPeer:%s%n",
				_MdrmgrLoginCtrlPeer.toString()));
		sb_.append(String.format(" _ApiLoginCtrlMap has %d entries%n",
				_ApiLoginCtrlMap.size()));
		// Entries print in TreeMap key order, numbered from 1.
		int i = 0;
		for (String k : _ApiLoginCtrlMap.keySet())
			sb_.append(String.format("  No.%2d : %s%n", ++i, _ApiLoginCtrlMap
					.get(k).toString()));
		return sb_.substring(0);
	}

	/**
	 * refresh config file
	 * 
	 * @param on_stat_change
	 *            only reload when file size or modify timestamp changed
	 * @return true: success; false: failed
	 */
	static public boolean RefreshCfg(boolean on_stat_change) {
		if (!MdrmgrEnv._SysCfgFileObj.isFile()) {
			RunLog.WRN(MdrmgrEnv._SysCfgFileNm, null, 0,
					"sys cfg file not exists");
			return false;
		}
		// With on_stat_change false the stamp check is skipped and the file is always parsed.
		if (on_stat_change) {
			long cur_sz_ = MdrmgrEnv._SysCfgFileObj.length();
			long cur_ts_ = MdrmgrEnv._SysCfgFileObj.lastModified();
			// Both size and modify time must match to skip; for example, a save that keeps 512
			// bytes but moves the timestamp still triggers a reload.
			if (cur_sz_ == _PrvSz && cur_ts_ == _PrvTs)
				return true;
			RunLog.INF(
					MdrmgrEnv._SysCfgFileNm,
					0,
					"sys cfg file changed sz o:n %d:%d, ts o:n %s:%s",
					_PrvSz,
					cur_sz_,
					PubMethod.Long2Str(_PrvTs,
							PubMethod.TimeStrFmt.Fmt23),
					PubMethod.Long2Str(cur_ts_,
							PubMethod.TimeStrFmt.Fmt23));
			// The new stamps are recorded before parsing starts.
			_PrvSz = cur_sz_;
			_PrvTs = cur_ts_;
		}
		// Sets a baseline on a first call made with on_stat_change false, so later change checks
		// have something to compare against.
		if (_PrvSz == 0 || _PrvTs == 0) {
			_PrvSz = MdrmgrEnv._SysCfgFileObj.length();
			_PrvTs = MdrmgrEnv._SysCfgFileObj.lastModified();
		}

		boolean rc_ = true;

		SAXReader sax_reader_ = new SAXReader();
		try {
			// no external entities or DTDs are loaded from the cfg file
			sax_reader_.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax_reader_.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sax_reader_.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Malformed XML throws from read, and the catch below turns that into a false result.
			Document doc_ = sax_reader_.read(MdrmgrEnv._SysCfgFileObj);
			RunLog.INF0("sys cfg file [%s] parsed", MdrmgrEnv._SysCfgFileNm);
			Element root_ = doc_.getRootElement();

			// Parsed values are held in locals so that a failed refresh leaves the published
			// statics as they were.
			int tmp_send_bat_cnt_ = 0;
			LoginCtrlInfo tmp_login_ctrl_local_ = null, tmp_login_ctrl_peer_ = null;
			Map<String, LoginCtrlInfo> tmp_login_ctrl_map_ = new TreeMap<String, LoginCtrlInfo>();

			// select '/target/mdrmgr_group/@send_bat_cnt'
			String xpath_ = "/target/mdrmgr_group/@send_bat_cnt";
			String str_ = root_.valueOf(xpath_).trim();
			// A missing or non-numeric value makes parseInt throw, which ends parsing through the
			// catch.
			tmp_send_bat_cnt_ = Integer.parseInt(str_);
			// A count such as 0 marks the refresh as failed, but parsing goes on so that later
			// problems are logged as well.
			if (tmp_send_bat_cnt_ <= 0) {
				RunLog.WRN(xpath_, null, 0,
						"invalid send_bat_cnt %d, xpath_=[%s]",
						tmp_send_bat_cnt_, xpath_);
				rc_ = false;
			}

			/**
			 * select '/target/mdrmgr_group/mdrmgr' <br>
			 * both LOCAL and PEER entries must be present and valid
			 */
			LoginCtrlInfo ctrl_ = null;
			xpath_ = "/target/mdrmgr_group/mdrmgr";
			List<Node> list_ = root_.selectNodes(xpath_);
			RunLog.DBG0("%d nodes selected, xpath_=[%s]", list_.size(), xpath_);
			// If LOCAL or PEER appears more than once, the last valid entry is kept, while any
			// invalid one fails the whole refresh.
			for (Node n : list_) {
				str_ = n.valueOf("@name").trim();
				if (str_.equals("LOCAL")) {
					ctrl_ = new LoginCtrlInfo();
					ctrl_._name = str_;
					ctrl_._ip = n.valueOf("@ip").trim();
					ctrl_._port = Integer.parseInt(n.valueOf("@port").trim());
					ctrl_._unixUser = n.valueOf("@unixuser");
					if (ctrl_.isValid()) {
						tmp_login_ctrl_local_ = ctrl_;
						RunLog.DBG0("validate node [%s] LOCAL ok", xpath_);
					} else {
						RunLog.WRN0("validate node [%s] LOCAL failed", xpath_);
						rc_ = false;
					}
				} else if (str_.equals("PEER")) {
					ctrl_ = new LoginCtrlInfo();
					ctrl_._name = str_;
					ctrl_._ip = n.valueOf("@ip").trim();
					ctrl_._port = Integer.parseInt(n.valueOf("@port").trim());
					ctrl_._unixUser = n.valueOf("@unixuser");
					if (ctrl_.isValid()) {
						tmp_login_ctrl_peer_ = ctrl_;
						RunLog.DBG0("validate node [%s] PEER ok", xpath_);
					} else {
						RunLog.WRN0("validate node [%s] PEER failed", xpath_);
						rc_ = false;
					}
				} else
					RunLog.WRN(str_, null, 0,
							"invalid '@name', should be LOCAL or PEER, just ignore");
			}
			// A missing LOCAL or PEER entry fails the refresh even when every other entry is
			// valid.
			if (tmp_login_ctrl_local_ == null) {
				RunLog.WRN(xpath_, null, 0, "node LOCAL not found");
				rc_ = false;
			}
			if (tmp_login_ctrl_peer_ == null) {
				RunLog.WRN(xpath_, null, 0, "node PEER not found");
				rc_ = false;
			}

			/**
			 * select '/target/login_group/node' <br>
			 * each node carries @name, @ip and @unixuser
			 */
			xpath_ = "/target/login_group/node";
			list_ = root_.selectNodes(xpath_);
			RunLog.DBG0("%d nodes selected, xpath_=[%s]", list_.size(), xpath_);
			for (Node n : list_) {
				// Login nodes set no port, unlike the manager entries above.
				ctrl_ = new LoginCtrlInfo();
				ctrl_._name = n.valueOf("@name").trim();
				ctrl_._ip = n.valueOf("@ip").trim();
				ctrl_._unixUser = n.valueOf("@unixuser").trim();
				if (ctrl_.isValid()) {
					// Duplicate @name values overwrite one another, so the last one in document
					// order wins.
					tmp_login_ctrl_map_.put(ctrl_._name, ctrl_);
					RunLog.DBG0("validate node [%s] name [%s] ok", xpath_,
							ctrl_._name);
				} else {
					RunLog.WRN0("validate node [%s] name [%s] failed", xpath_,
							ctrl_._name);
					rc_ = false;
				}
			}

			// All four statics are replaced together only when every check passed; a single bad
			// entry keeps the previous configuration.
			if (rc_) {
				_MdrmgrSendBatCnt = tmp_send_bat_cnt_;
				_MdrmgrLoginCtrlLocal = tmp_login_ctrl_local_;
				_MdrmgrLoginCtrlPeer = tmp_login_ctrl_peer_;
				_ApiLoginCtrlMap = tmp_login_ctrl_map_;
				RunLog.INF0("refresh sys cfg [%s] ok",
						MdrmgrEnv._SysCfgFileNm);
			}
		} catch (Exception e) {
			RunLog.WRN(null, e, 0, "parse [%s] exception",
					MdrmgrEnv._SysCfgFileNm);
			// Any runtime failure during parsing, such as a NumberFormatException, fails the
			// refresh without touching the published values.
			rc_ = false;
		}
		return rc_;
	}
}
