/*
 * Holds the proxy's configuration and the shared state that pairs query requests with their
 * replies. The static initializer builds the config file path from MDR_HOME, MDR_SERVERID and
 * MDR_CONFIG and records the file's size and timestamp. RefreshCfg parses the XML with dom4j into
 * a map of MdrNodeCfgInfo keyed by node name, and swaps it into _NodeMap only when every node
 * validates. _QueryNotifyMap and _QueryRspsMap are keyed by message sequence id. They are shared
 * between the thread waiting in _QuerySend and the network handler in _execQueryAck.
 */
package com.hp.mdr.api.proxy;

import com.hp.mdr.mgr.cfg.MdrNodeCfgInfo;
import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

class MdrProxyCfg {
	/**
	 * Sent as part of the login request body by MdrProxyClHandler.
	 */
	static String _OsUserNm = System.getProperty("user.name");
	
	/**
	 * Read by the API entry points and set by MdrProxyApi.InitPlatform, not by RefreshCfg.
	 */
	static boolean _isValid = false;
	/**
	 * RefreshCfg replaces this reference with a freshly built map instead of editing the existing
	 * one.
	 */
	static Map<String, MdrNodeCfgInfo> _NodeMap = new TreeMap<String, MdrNodeCfgInfo>();
	static ConcurrentHashMap<String, Long> _QueryNotifyMap = new ConcurrentHashMap<String, Long>();
	static ConcurrentHashMap<String, MdrMsg> _QueryRspsMap = new ConcurrentHashMap<String, MdrMsg>();
	
	private static String _RootDirNm = null;
	private static String _CfgFileNm = null;
	private static File _CfgFileObj = null;
	/**
	 * Size and timestamp of the file at the last parse. Both are reset to zero after a failed
	 * parse, so the next change check finds a difference.
	 */
	private static long _PrvSz = 0;
	private static long _PrvTs = 0;
	
	public static boolean RefreshCfg(boolean on_stat_change) {
		// The static initializer always sets _CfgFileObj, falling back to a path under the current
		// directory when environment variables are missing.
		if(!_CfgFileObj.isFile()) {
			RunLog.WRN(_CfgFileNm, null, 0, "cfg file not exists");
			return false;
		}
		
		// With true, an unchanged size and timestamp skip parsing and report success. With false,
		// an existing file is always parsed.
		if(on_stat_change) {
			long cur_sz_ = _CfgFileObj.length();
			long cur_ts_ = _CfgFileObj.lastModified();
			if(cur_sz_ == _PrvSz && cur_ts_ == _PrvTs) {
				return true;
			}
			else {
				RunLog.INF(_CfgFileNm, 0, "cfg file changed sz o:n %d:%d, ts o:n %s:%s"
					, _PrvSz, cur_sz_
					, PubMethod.Long2Str(_PrvTs, PubMethod.TimeStrFmt.Fmt23), PubMethod.Long2Str(cur_ts_, PubMethod.TimeStrFmt.Fmt23));
				_PrvSz = cur_sz_;
				_PrvTs = cur_ts_;
			}
		}
		// Only zero after a failure, or when the file was absent at class load. This records the
		// current state as the baseline for later change checks.
		if (_PrvSz==0 || _PrvTs==0) {
			_PrvSz = _CfgFileObj.length();
			_PrvTs = _CfgFileObj.lastModified();
		}
			
		boolean rc_ = true;
		SAXReader sax_reader_ = new SAXReader();
		try {
			// 禁止解析外部实体
			sax_reader_.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax_reader_.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc_ = sax_reader_.read(_CfgFileObj);
			RunLog.INF0("srv cfg file [%s] parsed", _CfgFileNm);

			Element root_ = doc_.getRootElement();

			Map<String, MdrNodeCfgInfo> result_map_ = new TreeMap<String, MdrNodeCfgInfo>();

			String xpath_ = "/target/node_group/node";
			List<Node> xml_node_list_ = root_.selectNodes(xpath_);
			RunLog.DBG0("%d nodes selected, xpath_=[%s]", xml_node_list_.size(), xpath_);
			for (Node n : xml_node_list_) {
				MdrNodeCfgInfo node_ = new MdrNodeCfgInfo();
				node_._name = n.valueOf("@name").trim();
				node_._auditMode = n.valueOf("mdr_node_group/@AuditMode").trim();
				node_._duplex = n.valueOf("mdr_node_group/@Duplex").trim();
				// For example, audit_timeout="30" gives 30000 ms and exp_time="2" gives 7200000
				// ms. A missing or non-numeric attribute throws and aborts the whole refresh.
				node_._auditTimeout = Long.parseLong(n.valueOf("mdr_node_group/@audit_timeout").trim()) * 1000; // 单位：秒，转换成毫秒
				node_._expTime = Long.parseLong(n.valueOf("mdr_node_group/@exp_time").trim()) * 3600 * 1000; // 单位：小时，转换成毫秒
				node_._queryCnt = Integer.parseInt(n.valueOf("mdr_node_group/@query_cnt").trim());
				
				// 容灾节点信息
				String sub_xpath_ = "mdr_node_group/dr_node";
				List<Node> xml_sub_nodes_ = n.selectNodes(sub_xpath_);
				RunLog.DBG0("%d nodes selected, xpath_=[%s/%s]", xml_sub_nodes_.size(), xpath_, sub_xpath_);
				for (Node s : xml_sub_nodes_) {
					String str_ = s.valueOf("@Location").trim();
					// Location is trimmed and compared case-sensitively, but name and DRStatus are
					// stored untrimmed.
					if(str_.equals("LOCAL")) {
						node_._localNodeNm = s.valueOf("@name");
						node_._localNodeDrStatus = s.valueOf("@DRStatus");
					}
					else if(str_.equals("PEER")) {
						node_._peerNodeNm = s.valueOf("@name");
						node_._peerNodeDrStatus = s.valueOf("@DRStatus");
					}
					else {
						RunLog.WRN0("invalid attribute value [%s], xpath_=[%s/%s/@Location]", str_, xpath_, sub_xpath_);
					}
				}

				// 队列-服务场景信息
				sub_xpath_ = "queue_group/queue";
				xml_sub_nodes_ = n.selectNodes(sub_xpath_);
				RunLog.DBG0("%d nodes selected, xpath_=[%s/%s]", xml_sub_nodes_.size(), xpath_, sub_xpath_);
				for (Node s : xml_sub_nodes_) {
					String queue_nm_ = s.valueOf("@name").trim();
					String str_ = s.valueOf("@capbility_list");
					// capbility_list is comma-separated: "a, b" maps both a and b to this queue. A
					// capability listed under two queues ends up mapped to the later one.
					String[] cap_array_ = str_.split(",");
					for(String cap : cap_array_) {
						node_._cap2QueMap.put(cap.trim(), queue_nm_);
					}
				}
				
				// 服务场景对重发的管理信息
				sub_xpath_ = "re_send/capbility";
				xml_sub_nodes_ = n.selectNodes(sub_xpath_);
				RunLog.DBG0("%d nodes selected, xpath_=[%s/%s]", xml_sub_nodes_.size(), xpath_, sub_xpath_);
				for (Node s : xml_sub_nodes_) {
					String str_ = s.valueOf("@name");
					// Resend limits are keyed by the untrimmed capability name, while the queue
					// map uses trimmed names.
					node_._cap2ResendTimesMap.put(str_, Integer.parseInt(s.valueOf("@max_times").trim()));
					node_._cap2ResendIntervalMap.put(str_, Integer.parseInt(s.valueOf("@interval").trim()));
				}

				// An invalid node marks the refresh as failed, but the loop continues, so every
				// bad node is logged in a single pass.
				if (node_.isValid()) {
					result_map_.put(node_._name, node_);
				} else {
					RunLog.WRN0("validate MdrNodeInfo [%s] failed, xpath_=[%s]", node_._name, xpath_);
					rc_ = false;
				}
			}

			// 仅当所有node结点都验证成功才更换结果
			if (rc_) {
				_NodeMap = result_map_;
				RunLog.INF0("srv cfg file [%s] refresh ok", _CfgFileNm);
			}
		} catch (Exception e) {
			RunLog.WRN(null, e, 0, "parse [%s] exception", _CfgFileNm);
			rc_ = false;
		}
		// A file that failed is parsed again on the next refresh, even if it has not changed.
		if (!rc_) {
			_PrvSz = 0;
			_PrvTs = 0;
		}
		
		return rc_;
	}

	static {
		// Missing variables are printed to stdout and the root falls back to ".". The class still
		// loads, and RefreshCfg reports failure if no file exists at the resulting path.
		boolean ok_ = true;

		String env_mdr_home_ = System.getenv("MDR_HOME");
		if(env_mdr_home_==null) {
			System.out.println("ERROR: env $MDR_HOME not set");
			ok_ = false;
		}

		String env_mdr_serverid_ = System.getenv("MDR_SERVERID");
		if(env_mdr_serverid_==null) {
			System.out.println("ERROR: env $MDR_SERVERID not set");
			ok_ = false;
		}

		String env_mdr_config_ = System.getenv("MDR_CONFIG");
		if(env_mdr_config_==null) {
			System.out.println("ERROR: env $MDR_CONFIG not set");
			ok_ = false;
		}

		if(ok_) {
			_RootDirNm = String.format("%s/%s", env_mdr_home_, env_mdr_serverid_);
		}
		else {
			_RootDirNm = ".";
		}
		_CfgFileNm = String.format("%s/etc/%s", _RootDirNm, env_mdr_config_);
		_CfgFileObj = new File(_CfgFileNm);
		// Recording the file's state here means a later refresh triggered by change skips parsing
		// until the file actually changes.
		if(!_CfgFileObj.isFile()) {
			RunLog.WRN(_CfgFileNm, null, 0, "cfg file not exists");
		}
		else {
			_PrvSz = _CfgFileObj.length();
			_PrvTs = _CfgFileObj.lastModified();
		}
	}
}
