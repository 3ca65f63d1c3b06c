package com.hp.mdr.mgr.cfg;

/**
 * <p>保存通用常量
 *
 */
public class MdrmgrConst
{
    /**
     * 在系统配置中，日志模式FOLLOW
     */
	public static final String _StrAuditModeFollow = "FOLLOW";
	/**
	 * 在系统配置中，日志模式“同步”
	 */
	public static final String _StrAuditModeSync = "SYNC";
	/**
	 * 在系统配置中，节点双工
	 */
	public static final String _StrDuplexDuplex = "DUPLEX";
	/**
	 * 在系统配置中，节点非双工
	 */
	public static final String _StrDuplexSingle = "SINGLE";
	/**
	 * 在系统配置中，节点处于MASTER
	 */
	public static final String _StrDrStatusMaster = "MASTER";
	/**
	 * 在系统配置中，节点处于SLAVE
	 */
	public static final String _StrDrStatusSlave = "SLAVE";
}
