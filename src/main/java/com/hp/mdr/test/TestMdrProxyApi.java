/*
 * Calls the proxy API twice: mdr_CheckQue fills a queue-info object for node HSSBJ and context
 * HSS-TestCap2, then, after 3000 ms, mdr_QuerySend fills a list of send records for HSSBJ, which
 * are logged one per line.
 */
package com.hp.mdr.test;

import com.hp.mdr.api.proxy.MdrProxyApi;
import com.hp.mdr.api.proxy.MdrProxyQueInfo;
import com.hp.mdr.api.proxy.MdrProxySendInfo;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.util.LinkedList;
import java.util.List;

public class TestMdrProxyApi
{
  public static void main(String[] args)
  {
  
    MdrProxyQueInfo que_info_ = new MdrProxyQueInfo();
    que_info_.node = "HSSBJ";
    que_info_.srvContext = "HSS-TestCap2";
    int rc_ = MdrProxyApi.mdr_CheckQue(que_info_);
    RunLog.INF0("rc_=%d, que_info_=[%s]",
        rc_, que_info_.toString());
    
    PubMethod.Sleep(3000);
    RunLog.DBG0("sleep done");
    
    List<MdrProxySendInfo> send_info_list_ = new LinkedList<MdrProxySendInfo>();
    rc_ = MdrProxyApi.mdr_QuerySend("HSSBJ", send_info_list_);
    RunLog.INF0("rc_=%d, send_info_list_.size()=%d", rc_, send_info_list_.size());
    
    // i is pre-incremented so entries are numbered from 1, padded to three columns, e.g. "No.1
    // ...".
    int i = 0;
    for (MdrProxySendInfo elem_ : send_info_list_)
      RunLog.INF0("No.%-3d %s", ++i, elem_.toString());
  }
}
