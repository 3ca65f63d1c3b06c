/*
 * Exposes a node's redundancy state through static calls that return MDR_SUCCESS or MDR_FAILURE
 * codes, and handles the audit and commit steps of a request. The static initializer sets log
 * names, loads configuration and then starts the subsystems in a fixed order. The getters check
 * for a null argument, then check MdrNodeCfg._isValid, delegate to MdrNodeApiImp and write the
 * value into an AtomicInteger out-parameter. mdr_Audit, mdr_CmtResult and mdr_SyncVarList read the
 * DR status (and, for the first two, the audit mode) and route to master, slave or no-DR handling.
 * Every int-returning call catches Exception and reports it as MDR_FAILURE.
 */
package com.hp.mdr.api.node;

import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.util.RunLog;
import com.hp.mdr.util.RunLogWriterRunnable;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MdrNodeApi {  
    
	/**
	 * Written into out-parameters whenever a value cannot be obtained. Its value -1 is outside
	 * every other code set here, so callers can tell it apart from a real status, mode or type.
	 */
	public static final int MDR_INVALID 		= -1;
	
	/**
	 *  define return code whether API successful...
	 */
	public static final int MDR_SUCCESS 		= 0;
	/**
	 * Return codes of the public calls. MDR_FAILURE shares the value 1 with MDR_NODE_SINGLE,
	 * MDR_STATUS_SLAVE, MDR_AUDIT_MODE_SYNC, MDR_AUDIT_SUC and MDR_CMT_FAILURE, so compare a
	 * number only against the set it came from.
	 */
	public static final int MDR_FAILURE 		= 1;	
	
	/**
	 *  define node type...
	 */
	public static final int MDR_NODE_DUPLEX		= 0;
	public static final int MDR_NODE_SINGLE		= 1;
	
	/**
	 * define DR_STATUS returned from mdr_GetDRStatus()...
	 */
	public static final int MDR_STATUS_MASTER	= 0;
	/**
	 * Values compared against MdrNodeApiImp._GetDRStatus() in mdr_Audit, mdr_CmtResult and
	 * mdr_SyncVarList. Any other value takes the bad-status branch and fails.
	 */
	public static final int MDR_STATUS_SLAVE	= 1;
	public static final int MDR_STATUS_NODR		= 2;
        
	/**
	 *   define audit mode...
	 */
	public static final int MDR_AUDIT_MODE_SYNC		= 1;
	/**
	 * Only SYNC selects the master implementation call in mdr_Audit and mdr_CmtResult. On a
	 * master, every other mode value, FOLLOW included, takes the success-without-check path.
	 */
	public static final int MDR_AUDIT_MODE_FOLLOW	= 2;
        
	
	/**
	 *  define audit result ...
	 */
	public static final int MDR_AUDIT_SUC 			= 1;   
	/**
	 * Stored in MdrAuditInfo.result by the audit path. mdr_Audit presets MDR_AUDIT_SUC before it
	 * dispatches, so branches that do not call the implementation leave it at 1.
	 */
	public static final int MDR_AUDIT_FAILURE		= 2;      
	public static final int MDR_AUDIT_EXP			= 3;   
		
	
	/**
	 *  define commit auditing result status
	 */
	public static final int MDR_CMT_SUC  			= 0;
	/**
	 * mdr_CmtResult accepts only these two values in audit_info.result. A result still holding
	 * MDR_AUDIT_SUC (1) from mdr_Audit passes the check as MDR_CMT_FAILURE, so callers set the
	 * commit outcome explicitly.
	 */
	public static final int MDR_CMT_FAILURE			= 1;  
       
        /**
         * Set by _InitPlatform once configuration has been tried, whether or not it loaded. A
         * refresh that fails is therefore not repeated by a later call.
         */
        private static boolean _InitFlag = false;

	/**
	 * The log basename and module are assigned before any init step, so log lines written during
	 * init carry them. A failed configuration load is not fatal here: _InitPlatform's return is
	 * ignored and the other subsystems still start. An exception thrown by one of the init calls
	 * escapes the initializer and makes the first use of this class fail with
	 * ExceptionInInitializerError.
	 */
	static
	{
		RunLogWriterRunnable._LogBasename  = "mdrapi_node";
		RunLog._Module                     = "APIND";
                
                _InitPlatform();                
                // Runs even when configuration failed. Public calls that check MdrNodeCfg._isValid
                // then refuse service.
                MdrEDB.GetInstance().init();
                MdrMsgQueueRunnable._InitMdrMsgQueue();
                MdrConnectorRunnable._InitMdrConnector();
                MdrCmtCacheRunnable._InitMdrCmtCache();
        }
	
	/**
	 * retrieve Dual-Redundancy (DR) status of node
	 * 
	 *  @param[out] dr_status_result  current DR' status of node
	 * 
	 *  @return MDR_SUCCESS: dr_status_result is valid
	 *          MDR_FAILURE: dr_status_result is MDR_INVALID
	 */
    public static int mdr_GetDRStatus(AtomicInteger dr_status_result){
    	
    	try{

    		// Nothing can be written back on a null argument, so only the return code reports the
    		// error.
    		if (dr_status_result == null)
    		{
    			RunLog.WRN(null, null, MdrNodeCfg._BNM_965033_API_BAD_PARAM,
    					   "param is null, mdr_GetDRStatus return MDR_FAILURE %d",
    					   MdrNodeApi.MDR_FAILURE);
    			return MDR_FAILURE;
    		}

    		// Configuration did not load at class init. The out-value is still set to MDR_INVALID,
    		// so the caller never reads a leftover value.
    		if (MdrNodeCfg._isValid == false)
    		{
    			RunLog.ERO(null, null, MdrNodeCfg._BNM_965031_API_INTERNAL_ERR,
    					   "init error, mdr_GetDRStatus return MDR_FAILURE,MDR_INVALID %d,%d",
    					   MdrNodeApi.MDR_FAILURE,MdrNodeApi.MDR_INVALID);
    			dr_status_result.set(MdrNodeApi.MDR_INVALID);
    			return MdrNodeApi.MDR_FAILURE;
    		}

    		int status_ = MdrNodeApiImp._GetDRStatus();
    		// Stored before the validity check, so on an internal failure the caller also reads
    		// MDR_INVALID through the out-parameter.
    		dr_status_result.set(status_);

    		if (status_ == MdrNodeApi.MDR_INVALID)
    		{
    			RunLog.ERO(null, null, MdrNodeCfg._BNM_965031_API_INTERNAL_ERR,
    					   "internal error, mdr_GetDRStatus return MDR_FAILURE,MDR_INVALID %d,%d",
    					   MdrNodeApi.MDR_FAILURE,MdrNodeApi.MDR_INVALID);
    			return MdrNodeApi.MDR_FAILURE;
    		}
     
    		//- OK condition --

    		RunLog.INF(dr_status_result.toString(), MdrNodeApi.MDR_SUCCESS,
    				   "api ok, mdr_GetDRStatus return MDR_SUCCESS %d,%d",
    				   MdrNodeApi.MDR_SUCCESS,status_);
    		return MdrNodeApi.MDR_SUCCESS;
    	} catch (Exception e) {
    		// Any runtime error from the implementation or from logging ends here. The out-value
    		// is forced to MDR_INVALID, matching the other failure paths.
    		RunLog.ERO(e.getMessage(), e, MdrNodeCfg._BNM_965032_API_UNEXPECT_EX,
    				"caught exception, mdr_GetDRStatus return MDR_FAILURE,MDR_INVALID %d,%d",
    				MdrNodeApi.MDR_FAILURE,MdrNodeApi.MDR_INVALID);
    		dr_status_result.set(MdrNodeApi.MDR_INVALID);
    		return MdrNodeApi.MDR_FAILURE;
    	}
    }
    
	
	/**
	 * retrieve auditing mode of node
	 * 
	 *  @param[out] audit_mode_result  auditing mode of node.
	 * 
	 *  @return MDR_SUCCESS: audit_mode_result is valid
	 *          MDR_FAILURE: audit_mode_result is MDR_INVALID
	 */	
    public static int mdr_GetAuditMode(AtomicInteger audit_mode_result) {
        
        try {

            // Follows the same contract as mdr_GetDRStatus: null argument, then config validity,
            // then the implementation value, where MDR_INVALID means failure.
            if (audit_mode_result == null) {
                RunLog.WRN(null, null, MdrNodeCfg._BNM_965033_API_BAD_PARAM,
                        "param is null, mdr_GetAuditMode return MDR_FAILURE %d",
                        MdrNodeApi.MDR_FAILURE);
                return MDR_FAILURE;
            }

            if (MdrNodeCfg._isValid == false) {
                RunLog.ERO(null, null, MdrNodeCfg._BNM_965031_API_INTERNAL_ERR,
                        "init error, mdr_GetAuditMode return MDR_FAILURE,MDR_INVALID %d,%d",
                        MdrNodeApi.MDR_FAILURE,MdrNodeApi.MDR_INVALID);
                audit_mode_result.set(MdrNodeApi.MDR_INVALID);
                return MdrNodeApi.MDR_FAILURE;
            }

            // Expected to yield MDR_AUDIT_MODE_SYNC, MDR_AUDIT_MODE_FOLLOW or MDR_INVALID. Only
            // MDR_INVALID is treated as failure here, so other values are passed through to the
            // caller.
            int mode_ = MdrNodeApiImp._GetAuditMode();
            audit_mode_result.set(mode_);
            
            if (mode_ == MdrNodeApi.MDR_INVALID) {
                RunLog.ERO(null, null, MdrNodeCfg._BNM_965031_API_INTERNAL_ERR,
                        "internal error, mdr_GetAuditMode return MDR_FAILURE,MDR_INVALID %d,%d",
                        MdrNodeApi.MDR_FAILURE,MdrNodeApi.MDR_INVALID);
                return MdrNodeApi.MDR_FAILURE;
            }

            //- OK condition --

            RunLog.INF(audit_mode_result.toString(),MdrNodeApi.MDR_SUCCESS,
                    "api ok, mdr_GetAuditMode return MDR_SUCCESS %d,%d",
                    MdrNodeApi.MDR_SUCCESS,mode_);
            return MdrNodeApi.MDR_SUCCESS;
        } catch (Exception e) {
            RunLog.ERO(e.getMessage(), e, MdrNodeCfg._BNM_965032_API_UNEXPECT_EX,
                    "caught exception, mdr_GetAuditMode return MDR_FAILURE,MDR_INVALID %d,%d",
                    MdrNodeApi.MDR_FAILURE,MdrNodeApi.MDR_INVALID);
            audit_mode_result.set(MdrNodeApi.MDR_INVALID);
            return MdrNodeApi.MDR_FAILURE;
        }
    }      
       

	/**
	 * this interface is mainly for retrieving node type (either MDR_NODE_DUPLEX or MDR_NODE_SINGLE).
	 * 
	 *  @param[out] node_type_result  node type of node
	 * 
	 *  @return MDR_SUCCESS: node_type_result is valid
	 *          MDR_FAILURE: node_type_result is MDR_INVALID
	 */	    
    public static int mdr_GetNodeType(AtomicInteger node_type_result) {
        
        try {
        	
            if (node_type_result == null) {
                RunLog.WRN(null, null, MdrNodeCfg._BNM_965033_API_BAD_PARAM,
                        "param is null, mdr_GetNodeType return MDR_FAILURE %d",
                        MdrNodeApi.MDR_FAILURE);
                return MdrNodeApi.MDR_FAILURE;
            }
        	            	    
            if (MdrNodeCfg._isValid == false){
                RunLog.WRN(null, null, MdrNodeCfg._BNM_965033_API_BAD_PARAM,
                        "init error, mdr_GetNodeType return MDR_FAILURE,MDR_INVALID %d,%d",
                        MdrNodeApi.MDR_FAILURE,MdrNodeApi.MDR_INVALID);
                node_type_result.set(MdrNodeApi.MDR_INVALID);
                return MdrNodeApi.MDR_FAILURE;
            }

            // Any value other than MDR_INVALID is reported as success. No check is made that it is
            // MDR_NODE_DUPLEX or MDR_NODE_SINGLE.
            int type_ = MdrNodeApiImp._GetNodeType();
            node_type_result.set(type_);
            
            if (type_ == MdrNodeApi.MDR_INVALID){
                RunLog.ERO(null, null, MdrNodeCfg._BNM_965031_API_INTERNAL_ERR,
                        "internal error, mdr_GetNodeType return MDR_FAILURE,MDR_INVALID %d,%d",
                        MdrNodeApi.MDR_FAILURE,MdrNodeApi.MDR_INVALID);
                return MdrNodeApi.MDR_FAILURE;
            }

            //- OK condition --

            RunLog.INF(node_type_result.toString(),MdrNodeApi.MDR_SUCCESS,
                    "api ok, mdr_GetNodeType return MDR_SUCCESS %d,%d",
                    MdrNodeApi.MDR_SUCCESS,type_);
            return MdrNodeApi.MDR_SUCCESS;
        } catch (Exception e) {
            RunLog.ERO(e.getMessage(), e, MdrNodeCfg._BNM_965032_API_UNEXPECT_EX,
                    "caught exception, mdr_GetNodeType return MDR_FAILURE,MDR_INVALID %d,%d",
                    MdrNodeApi.MDR_FAILURE,MdrNodeApi.MDR_INVALID);
            node_type_result.set(MdrNodeApi.MDR_INVALID);
            return MdrNodeApi.MDR_FAILURE;
        }
    }
     
	
	/**
	 * same as mdr_GetNodeType()
	 */	
    public static int mdr_GetNodeTypeSR(AtomicInteger node_type_sr_result) {
       
        try {

            if (node_type_sr_result == null) {
                RunLog.WRN(null, null, MdrNodeCfg._BNM_965033_API_BAD_PARAM,
                        "param is null, mdr_GetNodeTypeSR return MDR_FAILURE %d",
                         MdrNodeApi.MDR_FAILURE);                
                return MdrNodeApi.MDR_FAILURE;
            }
             
            if (MdrNodeCfg._isValid == false){
                RunLog.ERO(null, null, MdrNodeCfg._BNM_965031_API_INTERNAL_ERR,
                        "init error, mdr_GetNodeTypeSR return MDR_FAILURE,MDR_INVALID %d,%d",
                        MdrNodeApi.MDR_FAILURE,MdrNodeApi.MDR_INVALID);
                node_type_sr_result.set(MdrNodeApi.MDR_INVALID);
                return MdrNodeApi.MDR_FAILURE;
            }
            
            // Uses its own implementation entry point but keeps the same out-parameter and
            // return-code contract as mdr_GetNodeType.
            int type_ = MdrNodeApiImp._GetNodeTypeSR();
            node_type_sr_result.set(type_);
            
            if (type_ == MdrNodeApi.MDR_INVALID){
                RunLog.WRN(null, null, MdrNodeCfg._BNM_965031_API_INTERNAL_ERR,
                        "internal error, mdr_GetNodeTypeSR return MDR_FAILURE,MDR_INVALID %d,%d",
                        MdrNodeApi.MDR_FAILURE,MdrNodeApi.MDR_INVALID);
                return MdrNodeApi.MDR_FAILURE;
            }

            //- OK condition --

            RunLog.INF(node_type_sr_result.toString(),MdrNodeApi.MDR_SUCCESS,
                    "api ok, mdr_GetNodeTypeSR return MDR_SUCCESS %d,%d",
                    MdrNodeApi.MDR_SUCCESS,type_);
            return MdrNodeApi.MDR_SUCCESS;
        } catch (Exception e) {
            RunLog.ERO(e.getMessage(), e, MdrNodeCfg._BNM_965032_API_UNEXPECT_EX,
                    "caught exception, mdr_GetNodeTypeSR return MDR_FAILURE,MDR_INVALID %d,%d",
                    MdrNodeApi.MDR_FAILURE,MdrNodeApi.MDR_INVALID);
            node_type_sr_result.set(MdrNodeApi.MDR_INVALID);
            return MdrNodeApi.MDR_FAILURE;
        }
    }

    
	/**
	 * this interface implements audit feature of mdr.
	 * handles the DR scenarios MASTER, SLAVE and NODR.
	 * 
	 *  @param[inout] audit_info     audit request information; its result, time and sequence fields
	 *                               are filled in by the call
     *  @return       ret            return MDR_SUCCESS or MDR_FAILURE according to the DR status
     *                               and audit mode of the node. 
	 */
    public static int mdr_Audit(MdrAuditInfo audit_info) {

        try {

            // A null argument returns without touching anything. Unlike the getters, this call and
            // the commit and sync calls do not consult MdrNodeCfg._isValid; an unusable DR status
            // falls through to the bad-status branch instead.
            if (audit_info == null) {
                RunLog.WRN(null, null, MdrNodeCfg._BNM_965033_API_BAD_PARAM,
                        "param is null, mdr_Audit return MDR_FAILURE %d",
                        MdrNodeApi.MDR_FAILURE);               
                return MdrNodeApi.MDR_FAILURE;
            }
            
            // An invalid request is marked MDR_INVALID in its own result field, as well as
            // returning MDR_FAILURE.
            if (audit_info.isValid() == false){
                audit_info.result = MdrNodeApi.MDR_INVALID;
                RunLog.WRN(null, null, MdrNodeCfg._BNM_965033_API_BAD_PARAM,
                        "audit_info bad param, mdr_Audit return MDR_FAILURE %d,%d, %s",
                        MdrNodeApi.MDR_FAILURE,audit_info.result,audit_info.toString());
                return MdrNodeApi.MDR_FAILURE;
            }
            
            // 判断srvContext串中是否带有@，如有，则截取之
                                    
            String srv_context_ = audit_info.srvContext; // keep a copy for logging
            // If srvContext is null at this point, indexOf throws, and the catch block reports
            // MDR_FAILURE.
            int  at_idx_ = srv_context_.indexOf('@');
            // Trims at the first '@' only when it is not the first character. Example:
            // "svcA@host1" becomes "svcA", while "@host1" (index 0) and "svcA" (index -1) stay as
            // they are.
            if (at_idx_ > 0){
                audit_info.srvContext = srv_context_.substring(0, at_idx_);
                RunLog.DBG0("chg srvContext of [%s] from [%s] to [%s]", 
                        audit_info.auditKey, srv_context_, audit_info.srvContext);
            }
            
            // setup some empty values
            
            audit_info.result = MdrNodeApi.MDR_AUDIT_SUC; // assume success
            // Stamps the audit time and clears commit time, send time and message sequence id.
            // Values left on a reused MdrAuditInfo object therefore do not reach the
            // implementation or the logs.
            audit_info.adtTime = System.currentTimeMillis();
            audit_info.cmtTime = 0;
            audit_info.sndTime = 0;            
            audit_info.msgSeqId = "";
            
            // Both values are read once and used for the whole dispatch below. The audit mode is
            // read even on slave and no-DR nodes, where it is ignored.
            int dr_status_ = MdrNodeApiImp._GetDRStatus();
            int audit_mode_ = MdrNodeApiImp._GetAuditMode();
            
            //- dual MASTER --
            
            if (dr_status_ == MdrNodeApi.MDR_STATUS_MASTER){
                if (audit_mode_ == MdrNodeApi.MDR_AUDIT_MODE_SYNC){
                    // The implementation may change audit_info.result. Its return code is passed
                    // back unchanged, not mapped to MDR_SUCCESS or MDR_FAILURE.
                    int rc_ = MdrNodeApiImp._AuditMaster(audit_info);
                    if (rc_ == MdrNodeApi.MDR_SUCCESS){
                        RunLog.INF(String.format("%s,%s",audit_info.srvContext,audit_info.auditKey), MdrNodeCfg._BNM_965030_API_ADT_OK,
                                "mdr_Audit MASTER/SYNC return MDR_SUCCESS %d,%d, %s",
                                MdrNodeApi.MDR_SUCCESS,audit_info.result,audit_info.toString());
                        return rc_;
                    }
                    RunLog.WRN(String.format("%s,%s",audit_info.srvContext,audit_info.auditKey), null, MdrNodeCfg._BNM_965034_API_ADT_FAIL,
                            "mdr_Audit MASTER/SYNC return %d,%d, %s",rc_,audit_info.result,audit_info.toString());
                    return rc_;
                }
                
                //- MASTER/FOLLOW always returns success --
                
                RunLog.INF(String.format("%s,%s",audit_info.srvContext,audit_info.auditKey), MdrNodeCfg._BNM_965030_API_ADT_OK,
                        "mdr_Audit MASTER always return MDR_SUCCESS %d,%d",
                        MdrNodeApi.MDR_SUCCESS,audit_info.result);
                // On a master in any non-SYNC mode, no implementation call is made. The result
                // stays MDR_AUDIT_SUC and the call succeeds.
                return MdrNodeApi.MDR_SUCCESS;
            }
             
            //- dual SLAVE --
            
            if (dr_status_ == MdrNodeApi.MDR_STATUS_SLAVE){
                // A slave audits regardless of audit mode, and the implementation's code is
                // returned unchanged.
                int rc_ = MdrNodeApiImp._AuditSlave(audit_info);
                if (rc_ == MdrNodeApi.MDR_SUCCESS){
                    RunLog.INF(String.format("%s,%s",audit_info.srvContext,audit_info.auditKey), MdrNodeCfg._BNM_965030_API_ADT_OK,
                            "mdr_Audit SLAVE return MDR_SUCCESS %d,%d, %s",
                            MdrNodeApi.MDR_SUCCESS,audit_info.result,audit_info.toString());
                    return rc_;
                }
                RunLog.WRN(String.format("%s,%s",audit_info.srvContext,audit_info.auditKey), null, MdrNodeCfg._BNM_965034_API_ADT_FAIL,
                        "mdr_Audit SLAVE return %d,%d, %s",rc_,audit_info.result,audit_info.toString());
                return rc_;
            }

            //- NO-DR always success --
            
            if (dr_status_ == MdrNodeApi.MDR_STATUS_NODR){
                RunLog.INF(String.format("%s,%s",audit_info.srvContext,audit_info.auditKey), MdrNodeCfg._BNM_965030_API_ADT_OK,
                        "mdr_Audit NODR always return MDR_SUCCESS %d,%d",
                        MdrNodeApi.MDR_SUCCESS,audit_info.result);
                return MdrNodeApi.MDR_SUCCESS;
            }

            //- bad dr_status --
            
            audit_info.result = MdrNodeApi.MDR_INVALID;
            RunLog.WRN(null, null, MdrNodeCfg._BNM_965031_API_INTERNAL_ERR,
                    "mdr_Audit bad DR_STATUS [%d,%s], return MDR_FAILURE %d,%d",
                    dr_status_,MdrNodeCfg._DrStatus,MdrNodeApi.MDR_FAILURE,audit_info.result);
            return MdrNodeApi.MDR_FAILURE;
            
        } catch (Exception e) {
            // Marks the request as failed, so a caller that inspects only result still sees the
            // failure.
            audit_info.result = MdrNodeApi.MDR_INVALID;
            RunLog.ERO(e.getMessage(), e, MdrNodeCfg._BNM_965032_API_UNEXPECT_EX,
                    "caught exception, mdr_Audit return MDR_FAILURE %d,%d",
                    MdrNodeApi.MDR_FAILURE,audit_info.result);
            return MdrNodeApi.MDR_FAILURE;
        }
    }

	
	/**
	 * this interface commits the service's result of an audited request.
	 * 
	 *  @param[in] audit_info audit/commit information; its result field must be
	 *                       MDR_CMT_SUC or MDR_CMT_FAILURE
     *  @return ret    return MDR_SUCCESS or MDR_FAILURE according to local MMDR node's DR status
     *                       and audit mode. 
	 */	
    public static int mdr_CmtResult(MdrAuditInfo audit_info) {

        try {

            //- sanity checks --
            
            if (audit_info == null) {
                RunLog.WRN(null, null, MdrNodeCfg._BNM_965033_API_BAD_PARAM,
                        "param is null, mdr_CmtResult return MDR_FAILURE %d",
                        MdrNodeApi.MDR_FAILURE);                
                return MdrNodeApi.MDR_FAILURE;                
            }
            
            // Checked before isValid(), so a bad result value is reported even for an otherwise
            // valid request. No failure path in this method writes to result.
            if (audit_info.result != MdrNodeApi.MDR_CMT_SUC &&
                audit_info.result != MdrNodeApi.MDR_CMT_FAILURE) {
                RunLog.WRN(null, null, MdrNodeCfg._BNM_965033_API_BAD_PARAM,
                        "param audit_info.result invalid value %d, mdr_CmtResult return MDR_FAILURE %d",
                        audit_info.result,MdrNodeApi.MDR_FAILURE);
                return MdrNodeApi.MDR_FAILURE;
            }
            
            if (audit_info.isValid() == false) {
                RunLog.WRN(null, null, MdrNodeCfg._BNM_965033_API_BAD_PARAM,
                        "bad param, mdr_CmtResult return MDR_FAILURE %d, %s",
                        MdrNodeApi.MDR_FAILURE, audit_info.toString());
                return MdrNodeApi.MDR_FAILURE;
            }

            // 判断srvContext串中是否带有@，如有，则截取之
                                    
            String srv_context_ = audit_info.srvContext; // keep a copy for logging
            // Applies the same '@' trimming as mdr_Audit, so commit and audit use the same service
            // context.
            int  at_idx_ = srv_context_.indexOf('@');
            if (at_idx_ > 0){
                audit_info.srvContext = srv_context_.substring(0, at_idx_);
                RunLog.DBG0("chg srvContext of [%s] from [%s] to [%s]", 
                        audit_info.auditKey,srv_context_, audit_info.srvContext);
            }
            
            // Covers a commit whose audit time was never stamped or was reset to zero or a
            // negative value.
            if (audit_info.adtTime <= 0) {
                audit_info.adtTime = System.currentTimeMillis();
            }

            // A commit time equal to the audit time is treated as unset. Example: adtTime 0 and
            // cmtTime 0 first get adtTime stamped, then cmtTime gets a second reading, which may
            // land in the same millisecond.
            if (audit_info.cmtTime <= 0 || audit_info.cmtTime == audit_info.adtTime){
                audit_info.cmtTime = System.currentTimeMillis();
            }

            // These drive the dispatch in the same way as mdr_Audit. A status or mode change
            // between the audit and the commit can send the commit down a different branch.
            int dr_status_ = MdrNodeApiImp._GetDRStatus();
            int audit_mode_ = MdrNodeApiImp._GetAuditMode();
            
            //- dual MASTER --
            
            if (dr_status_ == MdrNodeApi.MDR_STATUS_MASTER){
                if (audit_mode_ == MdrNodeApi.MDR_AUDIT_MODE_SYNC){
                    // As in mdr_Audit, the implementation's code is returned as it is.
                    int rc_ = MdrNodeApiImp._CmtResultMasterSync(audit_info);
                    if (rc_ == MdrNodeApi.MDR_SUCCESS){
                        RunLog.INF(String.format("%s,%s",audit_info.srvContext,audit_info.auditKey), MdrNodeCfg._BNM_965040_API_CMT_OK,
                                "mdr_CmtResult MASTER/SYNC return MDR_SUCCESS %d,%d, %s",
                                MdrNodeApi.MDR_SUCCESS,audit_info.result,audit_info.toString());
                        return rc_;
                    }
                    RunLog.WRN(String.format("%s,%s",audit_info.srvContext,audit_info.auditKey), null, MdrNodeCfg._BNM_965035_API_CMT_FAIL,
                            "mdr_CmtResult MASTER/SYNC return %d,%d, %s",rc_,audit_info.result,audit_info.toString());
                    return rc_;
                }
                
                //- MASTER/FOLLOW
                
                MdrNodeApiImp._CmtResultMasterFollow(audit_info);
                RunLog.INF(String.format("%s,%s",audit_info.srvContext,audit_info.auditKey), MdrNodeCfg._BNM_965040_API_CMT_OK,
                        "mdr_CmtResult MASTER always return MDR_SUCCESS %d",
                        MdrNodeApi.MDR_SUCCESS);
                return MdrNodeApi.MDR_SUCCESS;              
            }
            
            //- dual SLAVE --
            
            if (dr_status_ == MdrNodeApi.MDR_STATUS_SLAVE){
                // A slave commits regardless of audit mode and returns the implementation's code
                // unchanged.
                int rc_ = MdrNodeApiImp._CmtResultSlave(audit_info);
                if (rc_ == MdrNodeApi.MDR_SUCCESS){
                    RunLog.INF(String.format("%s,%s",audit_info.srvContext,audit_info.auditKey), MdrNodeCfg._BNM_965040_API_CMT_OK,
                            "mdr_CmtResult SLAVE return MDR_SUCCESS %d, %s",
                            MdrNodeApi.MDR_SUCCESS,audit_info.toString());
                    return rc_;
                }
                RunLog.WRN(String.format("%s,%s",audit_info.srvContext,audit_info.auditKey), null, MdrNodeCfg._BNM_965035_API_CMT_FAIL,
                        "mdr_CmtResult SLAVE return %d, %s",rc_,audit_info.toString());
                return rc_;
            }
            
            //- NO-DR --
            
            if (dr_status_ == MdrNodeApi.MDR_STATUS_NODR){
                RunLog.INF(String.format("%s,%s",audit_info.srvContext,audit_info.auditKey), MdrNodeCfg._BNM_965040_API_CMT_OK,
                        "mdr_CmtResult NODR always reutrn MDR_SUCCESS %d",
                        MdrNodeApi.MDR_SUCCESS);
                return MdrNodeApi.MDR_SUCCESS;
            }            

            //- bad dr_status --
            
            RunLog.WRN(null, null, MdrNodeCfg._BNM_965031_API_INTERNAL_ERR,
                    "mdr_CmtResult bad DR_STATUS [%d,%s], return MDR_FAILURE %d",
                    dr_status_,MdrNodeCfg._DrStatus,MdrNodeApi.MDR_FAILURE);
            return MdrNodeApi.MDR_FAILURE;
            
        } catch (Exception e) {
            // Unlike mdr_Audit's catch, this one leaves audit_info.result untouched.
            RunLog.ERO(e.getMessage(), e, MdrNodeCfg._BNM_965032_API_UNEXPECT_EX,
                    "caught exception, mdr_CmtResult return MDR_FAILURE %d", MdrNodeApi.MDR_FAILURE);
            return MdrNodeApi.MDR_FAILURE;
        }
    }
    	
		
	/**
	 * @param result    list of all the variables on the MMDR node   
	 * 
	 * return MDR_SUCCESS or MDR_FAILURE according to local MMDR node state. 
	 */	
    public static int mdr_SyncVarList(List<MdrVarInfo> result) {
    	
    	try {
    		
    		if (result == null){
    			RunLog.WRN(null, null, MdrNodeCfg._BNM_965033_API_BAD_PARAM,
    			           "param is null, mdr_SyncVarList return MDR_FAILURE %d",
    			           MdrNodeApi.MDR_FAILURE); 
    			return MdrNodeApi.MDR_FAILURE;
    		}
    		
    		// Cleared up front, so master and no-DR nodes always return an empty list. Nothing is
    		// synced unless this node is a slave.
    		result.clear();
  
    		// Only the DR status matters here; the audit mode and MdrNodeCfg._isValid are not
    		// consulted.
    		int dr_status_ = MdrNodeApiImp._GetDRStatus();
    		
    		//- dual MASTER always good --
    		
    		if (dr_status_ == MdrNodeApi.MDR_STATUS_MASTER){    		    
    			RunLog.INF("0",
    	   			       MdrNodeCfg._BNM_965050_API_SYNC_VAR_LIST_OK,
    	    			   "mdr_SyncVarList MASTER always return MDR_SUCCESS %d",
    					   MdrNodeApi.MDR_SUCCESS);
    			return MdrNodeApi.MDR_SUCCESS;    			
    		}
    		
    		//- dual SLAVE ---
    		
    		if (dr_status_ == MdrNodeApi.MDR_STATUS_SLAVE){
       		    // The implementation fills this buffer with error detail. On failure its text
       		    // becomes the log key.
       		    StringBuilder err_info_ = new StringBuilder();    		
    			int rc_ = MdrNodeApiImp._SyncVarListSlave(result,err_info_);
    			if (rc_ == MdrNodeApi.MDR_SUCCESS){
        			RunLog.INF(String.valueOf(result.size()),
        					   MdrNodeCfg._BNM_965050_API_SYNC_VAR_LIST_OK,
            				   "mdr_SyncVarList SLAVE return MDR_SUCCESS %d",
            				   MdrNodeApi.MDR_SUCCESS,result.size());
        			return MdrNodeApi.MDR_SUCCESS;        			
    			}
    			// substring(0) turns the whole buffer into a String for the log call.
    			RunLog.WRN(err_info_.substring(0),
    					   null,
    					   MdrNodeCfg._BNM_965037_API_SYNC_VAR_LIST_FAIL,
    					   "mdr_SyncVarList SLAVE return %d",rc_);
    			// Any non-success code from the slave sync is returned as MDR_FAILURE, unlike the
    			// audit and commit calls, which pass codes through. The list may hold whatever
    			// entries the implementation added before it failed.
    			return MdrNodeApi.MDR_FAILURE;
    		}
    		
    		//- dual NO-DR always good --
    		
    		if (dr_status_ == MdrNodeApi.MDR_STATUS_NODR){
    			// A no-DR node has nothing to sync and succeeds with the empty list.
    			RunLog.INF("0",
						   MdrNodeCfg._BNM_965050_API_SYNC_VAR_LIST_OK,
	    				   "mdr_SyncVarList NODR always reutrn MDR_SUCCESS %d",
	    				   MdrNodeApi.MDR_SUCCESS);
	    		return MdrNodeApi.MDR_SUCCESS;    			
    		}
    		
    		//- bad dr_status value --
    		
    		RunLog.WRN(null, null, MdrNodeCfg._BNM_965031_API_INTERNAL_ERR,
    				   "mdr_SyncVarList bad DR_STATUS [%d,%s], return MDR_FAILURE %d",
    				   dr_status_,MdrNodeCfg._DrStatus,MdrNodeApi.MDR_FAILURE);    	
    		return MdrNodeApi.MDR_FAILURE;
    		
    	} catch (Exception e){
			RunLog.ERO(e.getMessage(), e, 
					   MdrNodeCfg._BNM_965032_API_UNEXPECT_EX,
					   "caught exception, mdr_SyncVarList return MDR_FAILURE %d",
            		   MdrNodeApi.MDR_FAILURE);
    		return MdrNodeApi.MDR_FAILURE;    		
    	}
    }
    
    /**
     * Queues a debug command message with a fresh sequence id and returns at once. There is no
     * result, and the call does not wait for the message to be processed.
     */
    public static void mdr_CmdsetDebug() {
        try {
            MdrMsg msg_ = new MdrMsg();
            msg_._cmdId = MdrMsg._MSGID_088_CMDSET_DEBUG;
            msg_._seqId = MdrMsg.GenSeqId();
            
            MdrMsgQueueRunnable._Queue.add(msg_);

        } catch (Exception e) {
            // A failure to build or queue the message is only logged, with code 0, and is not
            // reported to the caller.
            RunLog.WRN(null,e,0,"encounter exception");
        }
    }
        
    /**
     * Called by the static initializer, which ignores the returned code. MdrNodeCfg._isValid
     * records a configuration failure only when RefreshCfg reports false.
     */
    private static int _InitPlatform(){
        try {
            // Makes repeated calls return early once a load has been attempted, whatever its
            // outcome.
            if (_InitFlag){
                return MdrNodeApi.MDR_SUCCESS;
            }
            // The false argument is passed straight to RefreshCfg; what it controls is decided
            // there.
            if (MdrNodeCfg.RefreshCfg(false) == false){
                MdrNodeCfg._isValid = false;
                _InitFlag = true;
                return MdrNodeApi.MDR_FAILURE;
            }
            // On success _isValid is not written here, so its value comes from MdrNodeCfg itself.
            _InitFlag = true;
            return MdrNodeApi.MDR_SUCCESS;
        } catch (Exception e) {
            // An exception leaves _InitFlag false and _isValid unchanged, so a later call of this
            // method would try the load again.
            RunLog.WRN(null,e,0,"_InitPlatform caught exception, return MDR_FAILURE");
            return MdrNodeApi.MDR_FAILURE;
        }
    }
}
