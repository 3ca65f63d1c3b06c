/*
 * Holds one connection's login state and the peer's declared identity, checks that identity with
 * validate, and renders it for logs. validate returns null on success, or a message naming the
 * first rule that fails; toString prints every field, with both times shown as a number and a
 * formatted time.
 */
package com.hp.mdr.msg.info;

import com.hp.mdr.util.PubMethod;

public class MdrMsgInfoLogin extends MdrMsgInfo{
    public static final String _NodeTypeApi = "api";
    public static final String _NodeTypeMdrmgr = "mdrmgr";
    public static final String _NodeTypeCmdset = "cmdset";
    
    /**
     * Both flags start false; the encoder reads _isClient to label the peer mdrmgr.
     */
    public boolean _isLogin = false;
    public boolean _isClient = false;
    /**
     * Set when the object is constructed, not at login; _loginTs stays 0 until it is assigned.
     */
    public long _acceptTs = System.currentTimeMillis();
    public long _loginTs ;
    public String _nodeNm = "";
    public String _nodeType = "";
    public String _unixUser = "";
    public String _pid = "";
    
    // return null if valid, not null and like description str if invalid
    public String validate(){
        
        // Checks run in field order and stop at the first failure, so a login missing both name
        // and pid reports only _nodeNm.
        if (_nodeNm == null || _nodeNm.length() == 0){
            return "_nodeNm is empty";
        }
        if (_nodeType == null || _nodeType.length() == 0){
            return "_nodeType is empty";
        }
        if (_unixUser == null || _unixUser.length() == 0){
            return "_unixUser is empty";
        }
        if (_pid == null || _pid.length() == 0){
            return "_pid is empty";
        }
        
        // Exact, case-sensitive match against the three constants: api passes, while API or ' api'
        // gets this message.
        if (_nodeType.equals(_NodeTypeApi) == false && _nodeType.equals(_NodeTypeMdrmgr) == false
            && _nodeType.equals(_NodeTypeCmdset) == false){
            return String.format("invalid _nodeType [%s], should be '%s', '%s' or '%s'", _nodeType,
                _NodeTypeApi, _NodeTypeMdrmgr, _NodeTypeCmdset);
        }
        
        return null;
    }
    
    @Override
    public String toString(){
        StringBuilder sb_ = new StringBuilder();
        sb_.append("_nodeNm=[");
        sb_.append(_nodeNm);
        sb_.append("],_nodeType=[");
        sb_.append(_nodeType);
        sb_.append("],_unixUser=[");
        sb_.append(_unixUser);
        sb_.append("],_pid=[");
        sb_.append(_pid);
        sb_.append("],_isLogin=");
        sb_.append(_isLogin);
        sb_.append(",_isClient=");
        sb_.append(_isClient);
        sb_.append(String.format(",_acceptTs=%d/%s", 
            _acceptTs, PubMethod.Long2Str(_acceptTs, PubMethod.TimeStrFmt.Fmt23)));
        sb_.append(String.format(",_loginTs=%d/%s", 
            _loginTs, PubMethod.Long2Str(_loginTs, PubMethod.TimeStrFmt.Fmt23)));
        // substring(0) returns the whole builder content as a String.
        return sb_.substring(0);
    }
}
