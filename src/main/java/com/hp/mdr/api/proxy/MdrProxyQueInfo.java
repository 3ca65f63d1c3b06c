/*
 * Mutable holder for node, service context, host and a flag, with a bracketed toString for log
 * lines.
 */
package com.hp.mdr.api.proxy;

public class MdrProxyQueInfo
{
	public String	node			= "";
	public String	srvContext		= "";
	public String	host			= "";
	public boolean	qFlag;

	@Override
	public String toString()
	{
		return new StringBuilder("node=[").append(node).append("],srvContext=[").append(srvContext).append("],host=[").append(host).append("],qFlag=").append(qFlag)
				.toString();
	}
}
