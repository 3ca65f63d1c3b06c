/*
 * Applies a cmdset client's command to the sessions cached for a node. The request body
 * "node!cmd!param" is split by _parseRqst, and the command is refused unless the node's session
 * manager and the session keyed by param exist, except for "-r". "-d" drops the session, "-R"
 * marks it for resend, "-s" dumps it as JSON to a timestamped file, and "-r" reloads sessions, one
 * JSON line each, from a fixed file. Each outcome becomes a numeric code in rsps._rawBody.
 */
package com.hp.mdr.mgr.net;

import static com.hp.mdr.util.PubMethod.Long2Str;
import static com.hp.mdr.util.PubMethod.TimeStrFmt;

import com.google.gson.Gson;
import com.hp.mdr.mgr.cfg.MdrmgrEnv;
import com.hp.mdr.mgr.main.MdrSession;
import com.hp.mdr.mgr.main.MdrSessionMgr;
import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.msg.info.MdrMsgInfoCmdsetSession;
import com.hp.mdr.msg.info.MdrMsgInfoLogin;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.mina.core.session.IoSession;

/**
 * Handles a cmdset request on a node's cached sessions; the reply code goes into rsps._rawBody,
 * "0" on success, and execute always returns true.
 */
public class MdrMsgExecutorCmdsetSession extends MdrMsgExecutor 
{
	public MdrMsgExecutorCmdsetSession(IoSession session, MdrMsg rqst)
	{
		super(session, rqst);
	}

	@Override
	public boolean execute(MdrMsg rsps)
	{
		rsps._rawBody = "0";
		MdrMsgInfoLogin login_info_ = (MdrMsgInfoLogin)_session.getAttribute(MdrMsgHandler._AttrLogin);
		if(!login_info_._nodeType.equals(MdrMsgInfoLogin._NodeTypeCmdset))
		{
			RunLog.WRN(null, null, 1082001,
				"none cmdset clients should not send CMDSET_SESSION msg, %s",
				tag());
			
			rsps._rawBody = "1082001";
			return true;
		}
		
		MdrMsgInfoCmdsetSession cmd_ = this._parseRqst();
		if(cmd_ == null)
		{
			RunLog.WRN(null, null, 1082002,
				 "call _parseRqst() failed, %s", 
				tag());
			
			rsps._rawBody = "1082002";
			return true;
		}
		
		// The lookup passes false, and a null result is refused except for "-r", which never uses
		// the node field. Because these existence checks run first, an unknown command on a
		// missing node or session is answered 1082003 or 1082004 rather than 1082010.
		MdrSessionMgr smgr_ = MdrSessionMgr.GetSessionMgr(cmd_._node, false);
		if(smgr_ == null && !cmd_._cmd.equals("-r"))
		{
			RunLog.WRN(null, null, 1082003, 
				"node [%s] not exists, %s", cmd_._node, tag());

			rsps._rawBody = "1082003";
			return true;
		}
				
		MdrSession ms_ = null;
		if(smgr_ != null)
		{
			ms_ = smgr_._sessionMap.get(cmd_._param);	
			if(ms_ == null && !cmd_._cmd.equals("-r"))
			{
				RunLog.WRN(null, null, 1082004, 
					"MS [%s] not exists, %s", cmd_._param, tag());
			
				rsps._rawBody = "1082004";
				return true;
			}	
		}
		
		// Past the checks, smgr_ and ms_ are both non-null for "-d", "-R" and "-s"; only "-r" can
		// arrive with either still null.
		long now_ = System.currentTimeMillis();
		if(cmd_._cmd.equals("-d"))
		{
			ms_._manualDealTimeTs = now_;
			ms_._manualDealTimeStr = Long2Str(
				ms_._manualDealTimeTs, TimeStrFmt.Fmt18);
			
			RunLog.INF0("del MS by cmdset, %s, %s",
				ms_.toGsonStr(), tag());
			
			// The session was found by cmd_._param but is removed by its own _auditKey, from both
			// the live and the failed map.
			smgr_._sessionMap.remove(ms_._auditKey);
			smgr_._failedSessionMap.remove(ms_._auditKey);
		}
		else if(cmd_._cmd.equals("-R"))
		{
			ms_._manualDealTimeTs = now_;
			ms_._manualDealTimeStr = Long2Str(
				ms_._manualDealTimeTs, TimeStrFmt.Fmt18);

			ms_._manualResendTimes ++;
			ms_._resendTimeTs = now_;
			ms_._resendTimeStr = Long2Str(
				ms_._resendTimeTs, TimeStrFmt.Fmt18);
			
			RunLog.INF0("resend MS [%s] by cmdset, %s", ms_._auditKey, tag());
			// The resend map holds the audit key as both key and value; the manual counter and
			// timestamps are set first so the session records when and how often it was resent.
			smgr_._resendMap.put(ms_._auditKey, ms_._auditKey);
		}
		else if(cmd_._cmd.equals("-s"))
		{
			String gut_dnm_ = String.format("%s/data/mdrmgr", 
				MdrmgrEnv._RootDirNm);
			
			File gut_dir_obj_ = new File(gut_dnm_);
			if(!gut_dir_obj_.isDirectory())
			{
				RunLog.INF0("try create dir [%s]", gut_dnm_);
				gut_dir_obj_.mkdirs();
				if(!gut_dir_obj_.isDirectory())
				{
					RunLog.WRN(
						null, null, 1082005,
						"create dir [%s] failed, can not save gut", 
						gut_dnm_);
			
					rsps._rawBody = "1082005";
					return true;
				}
				RunLog.INF0("dir [%s] created", gut_dnm_);
			}
			
			// Each save gets a name from the current time in Fmt17, so earlier dumps sit beside it
			// rather than being overwritten.
			String gut_fnm_ = String.format("%s/session_%s.json", 
				gut_dnm_,
				Long2Str(now_, TimeStrFmt.Fmt17));
			
			File gut_file_ = new File(gut_fnm_);
	    	PrintStream ps_ = null;
	    	
		    try
		    {
			    ps_ = new PrintStream(new FileOutputStream(gut_file_));
			    ps_.println(ms_.toGsonStr());
		    }
		    catch (Exception e)
		    {
				RunLog.WRN(null, e, 1082006, 
					"save gut exception");
			
				rsps._rawBody = "1082006";
				return true;
		    }
		    finally
		    {
				PubMethod.Close(ps_);
		    }

			RunLog.INF0("save [%s] to [%s], %d bytes", 
				ms_._auditKey, gut_fnm_, gut_file_.length());
		}
		else if(cmd_._cmd.equals("-r"))
		{
			String gut_fnm_ = String.format("%s/data/mdrmgr/session.json", 
				MdrmgrEnv._RootDirNm);
			
			File gut_file_ = new File(gut_fnm_);
			if(!gut_file_.isFile())
			{
				RunLog.WRN(null, null, 1082007,
					 "gut file [%s] not exists, can not restore", 
					gut_fnm_);
				
				rsps._rawBody = "1082007";
				return true;
			}
			if(gut_file_.length() == 0)
			{
				RunLog.WRN(null, null, 1082008,
					 "gut file [%s] is empty, can not restore", 
					gut_fnm_);
				
				rsps._rawBody = "1082008";
				return true;
			}
			
			// Anything found above is discarded; restored entries come only from the file,
			// whatever node and param the request named.
			smgr_ = null;
			ms_ = null;
			Gson gson_ = new Gson();
			BufferedReader br_ = null;
			
			try
			{
		    	br_ = new BufferedReader(new FileReader(gut_file_));
		    	String raw_line_;
		    	
		    	while((raw_line_ = br_.readLine()) != null)
		    	{
		    		// Each line is parsed on its own, so a bad line sets 1082009 and the loop goes
		    		// on. For example, three lines with the second malformed restore two sessions,
		    		// and the reply is still 1082009.
		    		try
		    		{
		    			ms_ = gson_.fromJson(raw_line_, MdrSession.class);
		    			// The manager is chosen by the host name stored in each JSON line, not by
		    			// the request's node, and is looked up with the flag true.
		    			smgr_ = MdrSessionMgr.GetSessionMgr(ms_._hostName, true);
		    			smgr_._sessionMap.put(ms_._auditKey, ms_);
		    			RunLog.INF0("[%s!%s] restored from [%s]", 
		    				ms_._hostName, ms_._auditKey, gut_fnm_);
		    		}
		    		catch(Exception e)
		    		{
		    			RunLog.WRN(null, e, 1082009,
		    				 "restore [%s] exception", gut_fnm_);
		    			
		    			rsps._rawBody = "1082009";
		    		}
		    	}
		    	
		    	return true;
			}
 			catch (IOException e)
 			{
 				// A read failure is answered as a failed restore, like a bad line.
 				RunLog.WRN(null, e, 0,
 					 "restore [%s] exception", gut_fnm_);
				rsps._rawBody = "1082009";
			}
 			finally
 			{
				PubMethod.Close(br_);
 			}
		}
		else
		{
			RunLog.WRN(null, null, 1082010, 
				"unsupported _cmd [%s], %s", cmd_._cmd, tag());
			
			rsps._rawBody = "1082010";
		}
				
		return true;
	}
	
	private MdrMsgInfoCmdsetSession _parseRqst()
	{
		// The limit -1 keeps trailing empty fields, so "n1!-r!" gives three fields with an empty
		// param and passes. Fields after the third are ignored, and empty values are not rejected
		// here.
		String[] array_ = _rqst._rawBody.split("!", -1);	
		if(array_.length < 3)
		{
			RunLog.WRN0("rqst insufficient fields [%s], %s",
				_rqst._rawBody, tag());
			
			return null;
		}
		
		MdrMsgInfoCmdsetSession cmd_ = new MdrMsgInfoCmdsetSession();
		cmd_._node = array_[0];
		cmd_._cmd = array_[1];
		cmd_._param = array_[2];
		
		return cmd_;
	}
}
