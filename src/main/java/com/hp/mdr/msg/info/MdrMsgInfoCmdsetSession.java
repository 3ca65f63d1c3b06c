/*
 * Plain payload naming a node, a command and its parameter string.
 */
package com.hp.mdr.msg.info;

public class MdrMsgInfoCmdsetSession extends MdrMsgInfo {
    public String _node;
    public String _cmd;
    public String _param;
}
