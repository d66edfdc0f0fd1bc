package com.zenrano.xapiserver;

import acme.AppContext;

import com.zenrano.xcommon.utils.CTraceUtils;

/**
 * Sends a mail to the administrator in the background (the sign-on servlet tells of the users it creates).
 */
class AdminNotificationTask implements Runnable
{
	final Object owner;
	final String to;
	final String subject;
	final String html;

	AdminNotificationTask(Object owner, String to, String subject, String html)
	{
		this.owner = owner;
		this.to = to;
		this.subject = subject;
		this.html = html;
	}

	public void run()
	{
		if (!AppContext.mailFactory.sendMail(to, subject, html))
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "couldn't send the mail \"" + subject + "\" to " + to);
	}
}
