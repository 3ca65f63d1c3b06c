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
 * srv cfg file management <br>
 * layout read from the srv cfg file
 * <pre>
 * /target/node_group/node                    @name
 *   mdr_node_group                           @AuditMode @Duplex
 *                                            @audit_timeout (seconds) @exp_time (hours) @query_cnt
 *     dr_node                                @name @Location (LOCAL or PEER) @DRStatus
 *   queue_group/queue                        @name @capbility_list (comma separated)
 *   re_send/capbility                        @name @max_times @interval
 * </pre>
 */
public class MdrmgrSrvCfg {
	/** file size for validate chk */
	private static long _PrvSz = 0;
	/** modify timestamp for validate chk */
	private static long _PrvTs = 0;

	/** data structure for mdr node configurations */
	public static Map<String, MdrNodeCfgInfo> _NodeMap = new TreeMap<String, MdrNodeCfgInfo>();

	/**
	 * generate string for _NodeMap
	 * 
	 * @return string
	 */
	static public String asString() {
		StringBuilder sb_ = new StringBuilder();
		sb_.append(String.format("contents of MdrmgrSrvCfg:%n"));
		sb_.append(String.format(
				" _PrvSz=%d, _PrvTs=%d [%s], %d entries in _NodeMap%n",
				_PrvSz, _PrvTs,
				PubMethod.Long2Str(_PrvTs, PubMethod.TimeStrFmt.Fmt23),
				_NodeMap.size()));
		int i = 0;
		for (String str : _NodeMap.keySet())
			sb_.append(String.format(" No.%2d, %s", ++i, _NodeMap.get(str)
					.toString()));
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
		if (!MdrmgrEnv._SrvCfgFileObj.isFile()) {
			RunLog.WRN(MdrmgrEnv._SrvCfgFileNm, null, 0,
					"srv cfg file not exists");
			return false;
		}
		if (on_stat_change) {
			long cur_sz_ = MdrmgrEnv._SrvCfgFileObj.length();
			long cur_ts_ = MdrmgrEnv._SrvCfgFileObj.lastModified();
			if (cur_sz_ == _PrvSz && cur_ts_ == _PrvTs)
				return true;
			RunLog.INF(
					MdrmgrEnv._SrvCfgFileNm,
					0,
					"srv cfg file changed sz o:n %d:%d, ts o:n %s:%s",
					_PrvSz,
					cur_sz_,
					PubMethod.Long2Str(_PrvTs,
							PubMethod.TimeStrFmt.Fmt23),
					PubMethod.Long2Str(cur_ts_,
							PubMethod.TimeStrFmt.Fmt23));
			_PrvSz = cur_sz_;
			_PrvTs = cur_ts_;
		}
		// A forced refresh with nothing recorded yet still seeds the size and timestamp, so a
		// later change-only refresh can skip an unchanged file.
		if (_PrvSz == 0 || _PrvTs == 0) {
			_PrvSz = MdrmgrEnv._SrvCfgFileObj.length();
			_PrvTs = MdrmgrEnv._SrvCfgFileObj.lastModified();
		}

		boolean rc_ = true;

		SAXReader sax_reader_ = new SAXReader();
		try {
			// no external entities or DTDs are loaded from the cfg file
			sax_reader_.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax_reader_.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sax_reader_.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc_ = sax_reader_.read(MdrmgrEnv._SrvCfgFileObj);
			RunLog.INF0("srv cfg file [%s] parsed", MdrmgrEnv._SrvCfgFileNm);
			Element root_ = doc_.getRootElement();

			Map<String, MdrNodeCfgInfo> result_map_ = new TreeMap<String, MdrNodeCfgInfo>();

			/**
			 * 解析NODE列表，并校验正确性，如果有部分未通过，则不进行增量替换 <br>
			 * parse all '/target/node_group/node', and validate result with
			 * node_nm, if part validate failed, won't do any update
			 */
			String xpath_ = "/target/node_group/node";
			List<Node> xml_node_list_ = root_.selectNodes(xpath_);
			RunLog.DBG0("%d nodes selected, xpath_=[%s]",
					xml_node_list_.size(), xpath_);

			for (Node n : xml_node_list_) {
				MdrNodeCfgInfo node_ = new MdrNodeCfgInfo();
				node_._name = n.valueOf("@name").trim();

				node_._auditMode = n.valueOf("mdr_node_group/@AuditMode").trim();
				node_._duplex = n.valueOf("mdr_node_group/@Duplex").trim();
				// Seconds become milliseconds, e.g. audit_timeout="30" gives 30000; a missing or
				// non-numeric value throws and fails the whole refresh.
				node_._auditTimeout = Long.parseLong(n.valueOf(
						"mdr_node_group/@audit_timeout").trim()) * 1000;
				// Hours become milliseconds in long arithmetic, e.g. exp_time="2" gives 7200000.
				node_._expTime = Long.parseLong(n.valueOf(
						"mdr_node_group/@exp_time").trim()) * 3600 * 1000;
				node_._queryCnt = Integer.parseInt(n.valueOf(
						"mdr_node_group/@query_cnt").trim());

				String sub_xpath_ = "mdr_node_group/dr_node";
				List<Node> xml_sub_nodes_ = n.selectNodes(sub_xpath_);
				RunLog.DBG0("%d nodes selected, xpath_=[%s/%s]",
						xml_sub_nodes_.size(), xpath_, sub_xpath_);
				// When several dr_node entries share a Location, the last one wins; an unknown
				// Location is logged and skipped.
				for (Node s : xml_sub_nodes_) {
					String str_ = s.valueOf("@Location").trim();
					if (str_.equals("LOCAL")) {
						node_._localNodeNm = s.valueOf("@name");
						node_._localNodeDrStatus = s.valueOf("@DRStatus");
					} else if (str_.equals("PEER")) {
						node_._peerNodeNm = s.valueOf("@name");
						node_._peerNodeDrStatus = s.valueOf("@DRStatus");
					} else {
						RunLog.WRN0(
								"invalid attribute value [%s], xpath_=[%s/%s/@Location]",
								str_, xpath_, sub_xpath_);
					}
				}

				sub_xpath_ = "queue_group/queue";
				xml_sub_nodes_ = n.selectNodes(sub_xpath_);
				RunLog.DBG0("%d nodes selected, xpath_=[%s/%s]",
						xml_sub_nodes_.size(), xpath_, sub_xpath_);
				for (Node s : xml_sub_nodes_) {
					String queue_nm_ = s.valueOf("@name").trim();
					String str_ = s.valueOf("@capbility_list");
					// Each capability maps to one queue, so a capability listed under two queues
					// keeps the queue read last; an empty list stores an empty key.
					for (String cap : str_.split(","))
						node_._cap2QueMap.put(cap.trim(), queue_nm_);
				}

				sub_xpath_ = "re_send/capbility";
				xml_sub_nodes_ = n.selectNodes(sub_xpath_);
				RunLog.DBG0("%d nodes selected, xpath_=[%s/%s]",
						xml_sub_nodes_.size(), xpath_, sub_xpath_);
				for (Node s : xml_sub_nodes_) {
					String str_ = s.valueOf("@name");
					node_._cap2ResendTimesMap.put(str_,
							Integer.parseInt(s.valueOf("@max_times").trim()));
					node_._cap2ResendIntervalMap.put(str_,
							Integer.parseInt(s.valueOf("@interval").trim()));
				}

				// An invalid node clears rc_, but later nodes are still parsed so every failure is
				// logged.
				if (node_.isValid())
					result_map_.put(node_._name, node_);
				else {
					RunLog.WRN0("validate MdrNodeInfo [%s] failed, xpath_=[%s]",
							node_._name, xpath_);
					rc_ = false;
				}
			}

			// The map is replaced in one assignment only when every node passed, so readers see
			// either the old or the new set, never a partial one.
			if (rc_) {
				_NodeMap = result_map_;
				RunLog.INF0("srv cfg file [%s] refresh ok",
						MdrmgrEnv._SrvCfgFileNm);
			}
		} catch (Exception e) {
			RunLog.WRN(null, e, 0, "parse [%s] exception",
					MdrmgrEnv._SrvCfgFileNm);
			rc_ = false;
		}
		// A file that failed is parsed again on the next refresh, even if it has not changed.
		if (!rc_) {
			_PrvSz = 0;
			_PrvTs = 0;
		}
		return rc_;
	}

	/**
	 * get node config information
	 * 
	 * @param node
	 *            local node or peer node name
	 * @return node config info for mgr operation
	 */
	static public MdrNodeCfgInfo GetNodeCfgInfo(String node) {
		MdrNodeCfgInfo cfg_ = null;
		// This is a linear scan by local or peer name, not by map key; the first match in key
		// order wins.
		for (String k : _NodeMap.keySet()) {
			cfg_ = _NodeMap.get(k);
			// This throws when a node has no LOCAL or no PEER dr_node, unless isValid rejects such
			// nodes.
			if (cfg_._localNodeNm.equals(node) || cfg_._peerNodeNm.equals(node))
				return cfg_;
		}
		return null;
	}
}
