/*
 * Starts the manager process. It names the log, checks the environment and both config files, and
 * exits with status 1 on any failure. It then registers the parameter MBean, restores session
 * state and starts the acceptor on the local login port. Last it starts five named worker threads:
 * the connector and one sender per MdrmgrGlobal queue. main returns after that, and the process
 * keeps running on those non-daemon threads.
 */
package com.hp.mdr.mgr.main;

import com.hp.mdr.mgr.cfg.MdrmgrEnv;
import com.hp.mdr.mgr.cfg.MdrmgrParam;
import com.hp.mdr.mgr.cfg.MdrmgrParamMBean;
import com.hp.mdr.mgr.cfg.MdrmgrSrvCfg;
import com.hp.mdr.mgr.cfg.MdrmgrSysCfg;
import com.hp.mdr.util.RunLog;
import com.hp.mdr.util.RunLogWriterRunnable;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class MdrmgrMain
{
	public static void main(String[] args) throws Exception
	{
		RunLogWriterRunnable._LogBasename   = "mdrmgr";
		RunLog._Module                      = "MDRMGR";
		_initCfg();
		_initMBeans();
		// Runs before the acceptor and the worker threads start.
		MdrSessionMgr.RestoreGuts(true);

		MdrmgrAcceptor acceptor_            = new MdrmgrAcceptor(MdrmgrSysCfg._MdrmgrLoginCtrlLocal._port); 
		acceptor_.start();
		
		_InitThreads();
	}//~main
	
	private static void _initCfg()
	{
		// System.exit ends the JVM at once, so nothing after a failed check runs.
		if(!MdrmgrEnv._Ok)
		{
			System.out.println("FATAL: please check env settings");
			System.exit(1);
		}
		// A false return is fatal only here at startup; the connector loop calls the same refresh
		// every round.
		if(!MdrmgrSysCfg.RefreshCfg(false))
		{
			System.out.println("FATAL: validate $MDR_HOME/$MDR_SERVERID/etc/mdrmgr_config.xml error");
			System.exit(1);
		}
		RunLog.INF0("validate $MDR_HOME/$MDR_SERVERID/etc/mdrmgr_config.xml ok: %s", MdrmgrSysCfg.asString());
		if(!MdrmgrSrvCfg.RefreshCfg(false))
		{
			System.out.println("FATAL: validate $MDR_HOME/$MDR_SERVERID/etc/$MDR_CONFIG error");
			System.exit(1);
		}
		RunLog.INF0("validate $MDR_HOME/$MDR_SERVERID/etc/$MDR_CONFIG ok: %s", MdrmgrSrvCfg.asString());
	}//~_initCfg
	
	private static void _initMBeans() throws Exception
	{
		MBeanServer mbs_                                = ManagementFactory.getPlatformMBeanServer();
		ObjectName object_name_                         = new ObjectName("com.hp.mdr.mgr.main:type=MdrmgrParamMBean");
		MdrmgrParamMBean param_mbean_                   = new MdrmgrParam(0L);
		// The same instance is kept in MdrmgrSysCfg and registered, so changes made through JMX
		// reach the object the config code holds.
		MdrmgrSysCfg._ParamMBean                        = param_mbean_;
		// Throws if the name is already registered, which propagates out of main before any thread
		// starts.
		mbs_.registerMBean(param_mbean_, object_name_);

		RunLog.DBG0("init mbeans done");
	}
	
	/**
	 * The connector thread starts first, but the senders do not wait for it;
	 * MdrmgrMsgQueueRunnable requeues while _Session is null.
	 */
	private static void _InitThreads()
	{
		_InitConnectorThread();
		_InitMsgQueueThread();
		_InitAuditQueueThread();
		_InitAdtRetBatQueueThread();
		_InitCmtResultBatQueueThread();
	}
	
	private static void _InitConnectorThread()
	{
		MdrmgrConnectorRunnable runnable_         = new MdrmgrConnectorRunnable();
		Thread thread_                            = new Thread(runnable_, "CONN");
		thread_.start();
		RunLog.DBG0("CONN invoked");
	}
	
	private static void _InitMsgQueueThread()
	{
		// Each sender thread is handed the matching static queue from MdrmgrGlobal.
		MdrmgrMsgQueueRunnable runnable_          = new MdrmgrMsgQueueRunnable(MdrmgrGlobal._ToPeerMdrmgrDeque);
		Thread thread_                            = new Thread(runnable_, "TPMQ");
		thread_.start();
		RunLog.DBG0("TPMQ invoked");
	}

	private static void _InitAuditQueueThread()
	{
		MdrmgrAuditQueueRunnable runnable_        = new MdrmgrAuditQueueRunnable(MdrmgrGlobal._ToPeerAuditQueue);
		Thread thread_                            = new Thread(runnable_, "TPAQ");
		thread_.start();
		RunLog.DBG0("TPAQ invoked");
	}
	
	private static void _InitAdtRetBatQueueThread()
	{
		MdrmgrAdtRetBatQueueRunnable runnable_        = new MdrmgrAdtRetBatQueueRunnable(MdrmgrGlobal._ToPeerAdtRetBatQueue);
		Thread thread_                            = new Thread(runnable_, "TPRQ");
		thread_.start();
		RunLog.DBG0("TPRQ invoked");
	}
	
	private static void _InitCmtResultBatQueueThread()
	{
		MdrmgrCmtResultBatQueueRunnable runnable_        = new MdrmgrCmtResultBatQueueRunnable(MdrmgrGlobal._ToPeerCmtResultBatQueue);
		Thread thread_                            = new Thread(runnable_, "TPCQ");
		thread_.start();
		RunLog.DBG0("TPCQ invoked");
	}
}//~class MdrmgrMain
