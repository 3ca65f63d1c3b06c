/*
 * Drives one node through the node API from the command line: the first argument names the node,
 * the DR status is queried into an AtomicInteger, and then an audit and a commit result from the
 * same mock are sent, each after an Enter press.
 */
package com.hp.mdr.test;

import com.hp.mdr.api.node.MdrAuditInfo;
import com.hp.mdr.api.node.MdrNodeApi;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLogWriterRunnable;

import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

public class TestMdrNodeApi
{
  private static Scanner _StdinScanner = new Scanner(System.in);
  private static String _Node;
  
  public static void main(String[] args)
  {
    RunLogWriterRunnable._LogBasename = "mdrapi_node";
    
    // _Usage exits with status 1, so args[0] is read only when an argument exists.
    if (args.length == 0) _Usage();
    _Node = args[0];
    
    AtomicInteger status_ = new AtomicInteger();
    MdrNodeApi.mdr_GetDRStatus(status_);
    
    MdrAuditInfo adt_info_ = _MockAuditInfo(_Node);
    _Prompt("Press enter AUDIT");
    MdrNodeApi.mdr_Audit(adt_info_);
    
    _Prompt("Press enter CMTRESULT");
    // The audit object is reused for the commit, with result set to 0 first.
    adt_info_.result = 0;
    MdrNodeApi.mdr_CmtResult(adt_info_);
    
    _Prompt("Press enter exit");
    System.exit(0);
  }
  
  private static void _Usage()
  {
    System.out.println("usage: node");
    System.out.println("eg.  : HSSBJ");
    System.exit(1);
  }
  
  private static String _Prompt(String prompt)
  {
    // Each prompt is prefixed with the node name, e.g. HSSBJ-->Press enter AUDIT:.
    if (!PubMethod.IsBlank(prompt)) System.out.printf("%n%s-->%s: %n", _Node, prompt);
    else System.out.printf("%n%s-->Press Enter to continue:%n", _Node);
    String input_ = _StdinScanner.nextLine();
    return input_;
  }
  
  private static MdrAuditInfo _MockAuditInfo(String node)
  {
    MdrAuditInfo adt_ = new MdrAuditInfo();
    adt_.node = node;
    adt_.srvContext = "srvContext";
    adt_.auditKey = "auditKey";
    adt_.auditVal = "auditVal";
    adt_.sessionId = "sessionId";
    adt_.rflag = 2;
    adt_.ccrEvtTime = "20120820010203";
    // Six digits follow the point here, the same shape the socket client produces by appending
    // "000".
    adt_.ccrRcvTime = "20120820010203.456000";
    adt_.result = 0;
    adt_.syncVar = "syncVar";
    
    return adt_;
  }
}
