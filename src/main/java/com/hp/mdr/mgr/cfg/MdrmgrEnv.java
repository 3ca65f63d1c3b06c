/*
 * Resolves startup paths once, when the class loads. It reads the user.name property and the
 * MDR_HOME, MDR_SERVERID and MDR_CONFIG environment variables, then checks that the root directory
 * and both config files exist. Each problem is printed to stdout and clears _Ok. Loading still
 * continues with fallback values, so every field ends up set, and _Ok records whether all checks
 * passed.
 */
package com.hp.mdr.mgr.cfg;

import java.io.File;

/**
 * <p>MdrmgrEnv获取MDR进程启动环境的路径地址(系统配置地址，服务配置地址，启动机器OS用户名，MD-R安装路径等....)，并保存。
 * 类加载时通过静态代码块初始化这些路径。
 * 如果任意参数加载时无法完成，会置{@link #_Ok}为false。
 *
 */
public class MdrmgrEnv
{
	/**
	 * 如果环境变量加载时出异常，置为false
	 */
	public static boolean _Ok = true;

	/**
	 * 操作系统的用户名
	 */
	public static String _OsUserNm;
	/**
	 * MdrHome   MD-R的安装路径
	 */
	public static String _MdrHome;
	/**
	 * MdrServerId   节点实例编号
	 */
	public static String _MdrServerId;
	/**
	 * MDR_CONFIG   服务配置文件
	 */
	public static String _MdrConfig;

	/**
	 * $MDR_HOME/$MDR_SERVERID的目录
	 */
	public static String _RootDirNm;

	/**
	 * $MDR_HOME/$MDR_SERVERID/etc/mdrmgr_config.xml的路径
	 */
	public static String _SysCfgFileNm;
	/**
	 * $MDR_HOME/$MDR_SERVERID/etc/$_MdrConfig的路径
	 */
	public static String _SrvCfgFileNm;

	/**
	 * 系统资源配置文件的封装对象
	 */
	public static File _SysCfgFileObj;
	/**
	 * 节点服务配置文件的封装对象
	 */
	public static File _SrvCfgFileObj;

	static
	{
		// OS user
		_OsUserNm = System.getProperty("user.name");

		// MDR_HOME
		_MdrHome = System.getenv("MDR_HOME");
		// A missing variable gets a fallback value and also clears _Ok, so later checks see the
		// failure.
		if (_MdrHome == null)
		{
			System.out.println("ERROR: env $MDR_HOME not set, regards as '.'");
			_Ok = false;
			_MdrHome = ".";
		}

		// MDR_SERVERID  节点实例编号
		_MdrServerId = System.getenv("MDR_SERVERID");
		if (_MdrServerId == null)
		{
			System.out.println("ERROR: env $MDR_SERVERID not set, regards as 'MDR'");
			_Ok = false;
			_MdrServerId = "MDR";
		}

		// check dir $MDR_HOME/$MDR_SERVERID exist
		if (_Ok)
		{
			// If either variable is missing, the root falls back to "." and the fallback names are
			// not used in it. Example: MDR_HOME=/opt/mdr and MDR_SERVERID=S1 give /opt/mdr/S1, but
			// with MDR_HOME unset the root is just ".".
			_RootDirNm = _MdrHome + "/" + _MdrServerId;
		}
		else
		{
			_RootDirNm = ".";
		}
		File root_dir_obj_ = new File(_RootDirNm);
		if (root_dir_obj_.isDirectory() == false)
		{
			System.out.println("ERROR: dir $MDR_HOME/$MDR_SERVERID=[" + _RootDirNm + "] not exists");
			_Ok = false;
		}
		
		// check service config $MDR_HOME/$MDR_SERVERID/etc/$MDR_CONFIG  服务配置文件
		_MdrConfig = System.getenv("MDR_CONFIG");
		// MDR_CONFIG is read after the root is fixed, so its absence only affects the service
		// config file name.
		if (_MdrConfig == null)
		{
			System.out.println("ERROR: env $MDR_CONFIG not set, regards as 'mdr_service_cfg.xml'");
			_Ok = false;
			_MdrConfig = "mdr_service_cfg.xml";
		}

		// check system config $MDR_HOME/$MDR_SERVERID/etc/mdrmgr_config.xml exist
		_SysCfgFileNm = _RootDirNm + "/etc/mdrmgr_config.xml";
		_SysCfgFileObj = new File(_SysCfgFileNm);
		if (_SysCfgFileObj.isFile() == false)
		{
			System.out.println("ERROR: sys cfg file $MDR_HOME/$MDR_SERVERID/etc/mdrmgr_config.xml=[" + _SysCfgFileNm + "] not exists");
			_Ok = false;
		}
		
		// check service config $MDR_HOME/$MDR_SERVERID/etc/$MDR_CONFIG exist   服务配置文件
		_SrvCfgFileNm = _RootDirNm + "/etc/" + _MdrConfig;
		_SrvCfgFileObj = new File(_SrvCfgFileNm);
		if (_SrvCfgFileObj.isFile() == false)
		{
			System.out.println("ERROR: srv cfg file $MDR_HOME/$MDR_SERVERID/etc/$MDR_CONFIG=[" + _SrvCfgFileNm + "] not exists");
			_Ok = false;
		}

	}
	
	/**
	 * This is an instance method but it prints only static fields, so every instance gives the
	 * same text.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb_ = new StringBuilder();

		sb_.append(" _OsUserNm=[");
		sb_.append(_OsUserNm);
		sb_.append("],_MdrHome=[");
		sb_.append(_MdrHome);
		sb_.append("],_MdrServerId=[");
		sb_.append(_MdrServerId);
		sb_.append("],_MdrConfig=[");
		sb_.append(_MdrConfig);
		sb_.append("],_RootDirNm=[");
		sb_.append(_RootDirNm);
		sb_.append("],_SysCfgFileNm=[");
		sb_.append(_SysCfgFileNm);
		sb_.append("],_SrvCfgFileNm=[");
		sb_.append(_SrvCfgFileNm);
		sb_.append("]");

		return sb_.substring(0);
	}
}
