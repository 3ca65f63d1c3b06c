/*
 * Holds one audit record that the node sends to the manager: callers fill the public fields,
 * isValid checks them in a fixed order, and genRawMsgAudit and genRawMsgCmtResult flatten them
 * into caret-separated message bodies. The protected fields (adtTime, cmtTime, msgSeqId, sndTime,
 * dbId) are set by code in the same package. MdrCmtCacheRunnable keeps one instance for all its
 * rows: it reads dbId to tell whether a row was fetched, and writes msgSeqId, result and sndTime
 * while sending. reset puts every field back to an empty string or zero, with node set again to
 * the configured node name.
 */
package com.hp.mdr.api.node;

import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.util.regex.Pattern;

public class MdrAuditInfo
{
  /**
   * node name
   */
  public String node = MdrNodeCfg._NodeName;
  
  /**
   * server context
   */
  public String srvContext;
  /**
   * audit key
   */
  public String auditKey;
  /**
   * audit content
   */
  public String auditVal;
  
  /**
   * session id
   */
  public String sessionId;
  
  /**
   * valid values: 0, 1, 2
   */
  public int rflag;
  
  /**
   * client commit time, format: yyyyMMddHHmmss
   */
  public String ccrEvtTime;
  /**
   * client receive time, format: yyyyMMddHHmmss.ffffff
   */
  public String ccrRcvTime;
  
  /**
   * sync variable, last field of the raw audit message
   */
  public String syncVar;
  
  /**
   * audit result taken from the ack
   */
  public int result;
  
  /**
   * audit time, long
   */
  protected long adtTime;
  /**
   * commit time, long
   */
  protected long cmtTime;
  /**
   * message sequence id
   */
  protected String msgSeqId;
  /**
   * time the audit was acknowledged as sent
   */
  protected long sndTime;
  
  /**
   * only valid in fetch from cache
   */
  protected long dbId;
  
  /**
   * Only the long fields are zeroed here; the other String fields stay null, unlike after reset,
   * which sets them to empty strings, and node takes MdrNodeCfg._NodeName as read when the object
   * is built.
   */
  public MdrAuditInfo()
  {
    adtTime = 0;
    cmtTime = 0;
    sndTime = 0;
    dbId = 0;
  }
  
  public void reset()
  {
    node = MdrNodeCfg._NodeName;
    srvContext = "";
    auditKey = "";
    auditVal = "";
    sessionId = "";
    rflag = 0;
    ccrEvtTime = "";
    ccrRcvTime = "";
    syncVar = "";
    result = 0;
    adtTime = 0;
    cmtTime = 0;
    sndTime = 0;
    dbId = 0;
    msgSeqId = "";
  }
  
  /**
   * Checks fields in declaration order and stops at the first failure, logging a warning that
   * names the field; null and empty strings are treated alike, and syncVar, result and the
   * protected fields are not checked at all.
   */
  public boolean isValid()
  {
    if (node == null || node.length() == 0)
    {
      RunLog.WRN("node", null, 0, "field can't be empty");
      return false;
    }
    if (srvContext == null || srvContext.length() == 0)
    {
      RunLog.WRN("srvContext", null, 0, "field can't be empty");
      return false;
    }
    if (auditKey == null || auditKey.length() == 0)
    {
      RunLog.WRN("auditKey", null, 0, "field can't be empty");
      return false;
    }
    if (auditVal == null || auditVal.length() == 0)
    {
      RunLog.WRN("auditVal", null, 0, "field can't be empty");
      return false;
    }
    if (sessionId == null || sessionId.length() == 0)
    {
      RunLog.WRN("sessionId", null, 0, "field can't be empty");
      return false;
    }
    if (!(rflag == 2 || rflag == 1 || rflag == 0))
    {
      RunLog.WRN(String.format("rflag,%d", rflag), null, 0, "field invalid value");
      return false;
    }
    if (ccrEvtTime == null || ccrEvtTime.length() == 0)
    {
      RunLog.WRN("ccrEvtTime", null, 0, "field can't be empty");
      return false;
    }
    // _PtnEvtTm is anchored only at the start, so any value beginning with 14 digits passes: both
    // 12345678901234 and 12345678901234.5 match.
    if (!_PtnEvtTm.matcher(ccrEvtTime).find())
    {
      RunLog.WRN(String.format("ccrEvtTime,%s", ccrEvtTime), null, 0, "field invalid pattern, expect [%s]", _PtnEvtTm.toString());
      return false;
    }
    if (ccrRcvTime == null || ccrRcvTime.length() == 0)
    {
      RunLog.WRN("ccrRcvTime", null, 0, "field can't be empty");
      return false;
    }
    // _PtnRcvTm is anchored at both ends: 14 digits, a dot or comma, then exactly 6 digits, so
    // 12345678901234.123456 passes and 12345678901234.12345 fails.
    if (!_PtnRcvTm.matcher(ccrRcvTime).find())
    {
      RunLog.WRN(String.format("ccrRcvTime,%s", ccrRcvTime), null, 0, "field invalid pattern, expect [%s]", _PtnRcvTm.toString());
      return false;
    }
    return true;
  }
  
  /**
   * Builds eleven positional fields joined by '^'; null strings become empty fields so the count
   * stays eleven, and values are appended as they are, with no escaping of '^'. adtTime and
   * cmtTime are rendered with Fmt18 and then padded with "000".
   */
  public String genRawMsgAudit()
  {
    StringBuilder sb_ = new StringBuilder();
    sb_.append((auditKey == null ? "" : auditKey)); sb_.append('^');
    sb_.append((node == null ? "" : node)); sb_.append('^');
    sb_.append((srvContext == null ? "" : srvContext)); sb_.append('^');
    sb_.append((sessionId == null ? "" : sessionId)); sb_.append('^');
    sb_.append(rflag); sb_.append('^');
    sb_.append((auditVal == null ? "" : auditVal)); sb_.append('^');
    sb_.append(PubMethod.Long2Str(adtTime, PubMethod.TimeStrFmt.Fmt18)).append("000"); sb_.append('^');
    sb_.append(PubMethod.Long2Str(cmtTime, PubMethod.TimeStrFmt.Fmt18)).append("000"); sb_.append('^');
    sb_.append((ccrEvtTime == null ? "" : ccrEvtTime)); sb_.append('^');
    sb_.append((ccrRcvTime == null ? "" : ccrRcvTime)); sb_.append('^');
    sb_.append((syncVar == null ? "" : syncVar));
    return sb_.substring(0);
  }
  
  /**
   * Five-field body for a commit result: key, node, session, cmtTime rendered the same way as in
   * genRawMsgAudit, and the numeric result, which is 0 on a new or reset object.
   */
  public String genRawMsgCmtResult()
  {
    StringBuilder sb_ = new StringBuilder();
    sb_.append((auditKey == null ? "" : auditKey)); sb_.append('^');
    sb_.append((node == null ? "" : node)); sb_.append('^');
    sb_.append((sessionId == null ? "" : sessionId)); sb_.append('^');
    sb_.append(PubMethod.Long2Str(cmtTime, PubMethod.TimeStrFmt.Fmt18)).append("000"); sb_.append('^');
    sb_.append(result);
    return sb_.substring(0);
  }
  
  /**
   * Returns early below debug level so the full toString formatting is not built for nothing.
   */
  public void trace()
  {
    if (RunLog.GetLogLevel() < RunLog.LEVEL_DBG)
      return;
    RunLog.DBG0(toString());
  }
  
  @Override
  public String toString()
  {
    StringBuilder sb_ = new StringBuilder();
    String tmp_ = null;
    
    tmp_ = String.format("contents of %s:%n", this.getClass().getName());
    sb_.append(tmp_);
    tmp_ = String.format(" node=[%s],srvContext=[%s],auditKey=[%s]%n", node, srvContext, auditKey);
    sb_.append(tmp_);
    tmp_ = String.format(" auditVal=[%s]%n", auditVal);
    sb_.append(tmp_);
    tmp_ = String.format(" sessionId=[%s],rflag=%d%n", sessionId, rflag);
    sb_.append(tmp_);
    tmp_ = String.format(" ccrEvtTime=[%s],ccrRcvTime=[%s]%n", ccrEvtTime, ccrRcvTime);
    sb_.append(tmp_);
    tmp_ = String.format(" syncVar=[%s]%n", syncVar);
    sb_.append(tmp_);
    tmp_ = String.format(" result=%d,adtTime=[%d,%s],cmtTime=[%d,%s]%n", result, adtTime, PubMethod.Long2Str(adtTime, PubMethod.TimeStrFmt.Fmt23), cmtTime, PubMethod.Long2Str(cmtTime, PubMethod.TimeStrFmt.Fmt23));
    sb_.append(tmp_);
    tmp_ = String.format(" sndTime=[%d,%s],dbId=%d", sndTime, PubMethod.Long2Str(sndTime, PubMethod.TimeStrFmt.Fmt23), dbId);
    sb_.append(tmp_);
    tmp_ = String.format(" msgSeqId=[%s]%n", msgSeqId);
    sb_.append(tmp_);
    return sb_.substring(0);
  }
  
  private static final Pattern _PtnEvtTm = Pattern.compile("^[0-9]{14}");
  private static final Pattern _PtnRcvTm = Pattern.compile("^[0-9]{14}[\\.,][0-9]{6}$");
}
