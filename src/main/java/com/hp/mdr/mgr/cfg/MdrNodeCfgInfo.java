/*
 * Holds one node's parsed configuration: audit and duplex modes, timeouts, query count, the local
 * and peer node names with their MASTER or SLAVE status, and three maps keyed by capability.
 * isValid checks each scalar field against the MdrmgrConst values or a positive bound. It logs
 * every failure and keeps going, so one call reports all problems, and it does not inspect the
 * maps. getDrStatusStr looks up a node's status by name, and toString dumps everything for logs.
 */
package com.hp.mdr.mgr.cfg;

import com.hp.mdr.util.RunLog;

import java.util.Map;
import java.util.TreeMap;

/**
 * <p>用于保存节点的配置信息
 *
 */
public class MdrNodeCfgInfo
{
    /**
     * Nodes的名称
     */
	public String			_name = "";
	/**
	 * 日志模式{@link MdrmgrConst#_StrAuditModeFollow}或{@link MdrmgrConst#_StrAuditModeSync}
	 */
	public String			_auditMode = "";
	/**
	 * 节点之间是否双工{@link MdrmgrConst#_StrDuplexDuplex}或{@link MdrmgrConst#_StrDuplexSingle}
	 */
	public String			_duplex = "";
	/**
	 * 日志超时时间
	 */
	public long 			_auditTimeout;
	/**
	 * 数据超时时间
	 */
	public long 			_expTime;
	/**
	 * 查询次数
	 */
	public int 				_queryCnt;
	
	/**
	 * 配置节点的名称
	 */
	public String			_localNodeNm = "";
	/**
	 * 配置节点地位{@link MdrmgrConst#_StrDrStatusMaster}或者{@link MdrmgrConst#_StrDrStatusSlave}
	 */
	public String			_localNodeDrStatus = "";
	/**
	 * 主备级群另一个节点名称
	 */
	public String			_peerNodeNm = "";
	/**
	 * 另一个节点的地位{@link MdrmgrConst#_StrDrStatusMaster}或者{@link MdrmgrConst#_StrDrStatusSlave}
	 */
	public String			_peerNodeDrStatus = "";
	/**
	 * capability到队列名的映射
	 */
	public Map<String, String> _cap2QueMap 				= new TreeMap<String, String>();
	/**
	 * capability到重发次数的映射
	 */
	public Map<String, Integer> _cap2ResendTimesMap 	= new TreeMap<String, Integer>();
	/**
	 * capability到重发间隔的映射
	 */
	public Map<String, Integer> _cap2ResendIntervalMap 	= new TreeMap<String, Integer>();

	/**
	 * 检查各配置项是否非空及是否合法
	 * @return 非空且合法(true)，否则(false)。
	 */
	public boolean isValid()
	{
		// rc_ only accumulates results; there is no early return, so every field is checked and
		// logged.
		boolean rc_ = true;

		if (_name == null || _name.length() == 0)
		{
			rc_ = false;
			RunLog.WRN0("_name is empty");
		}

		if (_auditMode == null || _auditMode.length() == 0)
		{
			rc_ = false;
			RunLog.WRN0("_auditMode is empty");
		}
		else
		{
			// The comparison is case-sensitive, so "sync" is rejected.
			if (_auditMode.equals(MdrmgrConst._StrAuditModeFollow) == false && _auditMode.equals(MdrmgrConst._StrAuditModeSync) == false)
			{
				rc_ = false;
				RunLog.WRN0("invalid _auditMode=[%s], must be %s or %s", _auditMode, MdrmgrConst._StrAuditModeFollow, MdrmgrConst._StrAuditModeSync);
			}
		}

		if (_duplex == null || _duplex.length() == 0)
		{
			rc_ = false;
			RunLog.WRN0("_duplex is empty");
		}
		else
		{
			if (_duplex.equals(MdrmgrConst._StrDuplexDuplex) == false && _duplex.equals(MdrmgrConst._StrDuplexSingle) == false)
			{
				rc_ = false;
				RunLog.WRN0("invalid _duplex=[%s], must be %s or %s", _duplex, MdrmgrConst._StrDuplexDuplex, MdrmgrConst._StrDuplexSingle);
			}
		}
		
		// Numeric fields start at 0 when never assigned, so a missing setting fails here. Example:
		// _auditTimeout=0 logs a warning and makes the result false.
		if (_auditTimeout <= 0)
		{
			rc_ = false;
			RunLog.WRN0("invalid _auditTimeout=%d, must > 0", _auditTimeout);
		}

		if (_expTime <= 0)
		{
			rc_ = false;
			RunLog.WRN0("invalid _expTime=%d, must > 0", _expTime);
		}
		
		if (_queryCnt <= 0)
		{
			rc_ = false;
			RunLog.WRN0("invalid _queryCnt=%d, must > 0", _queryCnt);
		}

		if (_localNodeNm == null || _localNodeNm.length() == 0)
		{
			rc_ = false;
			RunLog.WRN0("_localNodeNm is empty");
		}
		
		if (_localNodeDrStatus == null || _localNodeDrStatus.length() == 0)
		{
			rc_ = false;
			RunLog.WRN0("_localNodeDrStatus is empty");
		}
		else
		{
			// The local and peer statuses are not compared with each other, so both set to MASTER
			// still passes.
			if (_localNodeDrStatus.equals(MdrmgrConst._StrDrStatusMaster) == false && _localNodeDrStatus.equals(MdrmgrConst._StrDrStatusSlave) == false)
			{
				rc_ = false;
				RunLog.WRN0("invalid _localNodeDrStatus=[%s], must be %s or %s", _localNodeDrStatus, MdrmgrConst._StrDrStatusMaster, MdrmgrConst._StrDrStatusSlave);
			}
		}

		if (_peerNodeNm == null || _peerNodeNm.length() == 0)
		{
			rc_ = false;
			RunLog.WRN0("_peerNodeNm is empty");
		}
		
		if (_peerNodeDrStatus == null || _peerNodeDrStatus.length() == 0)
		{
			rc_ = false;
			RunLog.WRN0("_peerNodeDrStatus is empty");
		}
		else
		{
			if (_peerNodeDrStatus.equals(MdrmgrConst._StrDrStatusMaster) == false && _peerNodeDrStatus.equals(MdrmgrConst._StrDrStatusSlave) == false)
			{
				rc_ = false;
				RunLog.WRN0("invalid _peerNodeDrStatus=[%s], must be %s or %s", _peerNodeDrStatus, MdrmgrConst._StrDrStatusMaster, MdrmgrConst._StrDrStatusSlave);
			}
		}

		return rc_;
	}

	/**
	 * 从本节点和对端节点的配置中，找出节点node的Drstatus属性值
	 * @param node - 某个节点的名称
	 * @return 节点node的Drstatus属性值，不匹配时返回"BAD"
	 */
	public String getDrStatusStr(String node)
	{
		// The local name is matched first, so if the local and peer names are equal, the local
		// status is returned. A null node matches neither name and gives "BAD".
		if (_localNodeNm.equals(node))
		{
			return _localNodeDrStatus;
		}
		else if(_peerNodeNm.equals(node))
		{
			return _peerNodeDrStatus;
		}

		RunLog.WRN0("node [%s] can not match local or peer name", node);
		// "BAD" is neither MdrmgrConst status, so a caller comparing the result with MASTER or
		// SLAVE matches neither.
		return "BAD";
	}

	@Override
	public String toString()
	{
		StringBuilder sb_ = new StringBuilder();

		// The class does not override hashCode, so this hex value tells instances apart in the
		// log.
		sb_.append(String.format("contents of MdrNodeCfgInfo @%x :%n", this.hashCode()));
		sb_.append(String.format(" _name=[%s], _auditMode=[%s], _duplex=[%s]%n", _name, _auditMode, _duplex));
		sb_.append(String.format(" _auditTimeout=%d, _expTime=%d, _queryCnt=%d%n", _auditTimeout,  _expTime, _queryCnt));
		sb_.append(String.format(" _localNodeNm=[%s], _localNodeDrStatus=[%s]%n", _localNodeNm, _localNodeDrStatus));
		sb_.append(String.format(" _peerNodeNm=[%s], _peerNodeDrStatus=[%s]%n", _peerNodeNm, _peerNodeDrStatus));
		
		sb_.append(String.format(" _cap2QueMap has %d entries%n", _cap2QueMap.size()));
		int cnt = 0;
		// TreeMap iterates keys in sorted order, so numbering follows capability order and
		// restarts at 1 for each map.
		for (String capability : _cap2QueMap.keySet())
		{
			sb_.append(String.format("  No.%2d : capability=[%s]-->queue=[%s]%n", ++cnt, capability, _cap2QueMap.get(capability)));
		}

		sb_.append(String.format(" _cap2ResendTimesMap has %d entries%n", _cap2ResendTimesMap.size()));
		cnt = 0;
		for (String capability : _cap2ResendTimesMap.keySet())
		{
			sb_.append(String.format("  No.%2d : capability=[%s]-->resend_times=%d%n", ++cnt, capability, _cap2ResendTimesMap.get(capability)));
		}

		sb_.append(String.format(" _cap2ResendIntervalMap has %d entries%n", _cap2ResendIntervalMap.size()));
		cnt = 0;
		for (String capability : _cap2ResendIntervalMap.keySet())
		{
			sb_.append(String.format("  No.%2d : capability=[%s]-->resend_interval=%d%n", ++cnt, capability, _cap2ResendIntervalMap.get(capability)));
		}
		
		// substring(0) returns the builder's whole content as a String.
		return sb_.substring(0);
	}
}
