/*
 * Mutable holder for an audit key, a session id, a package-private resend count and a flag,
 * printed by toString.
 */
package com.hp.mdr.api.proxy;

public class MdrProxySendInfo
{
	public String	auditKey	= "";
	public String	sessionId	= "";
	int				resend;
	boolean			qFlag;

	@Override
	public String toString()
	{
		return new StringBuilder("auditKey=[").append(auditKey).append("],sessionId=[").append(sessionId).append("],resend=").append(resend).append(",qFlag=")
				.append(qFlag).toString();
	}
}
