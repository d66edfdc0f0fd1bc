package com.zenrano.xapiserver;

import com.zenrano.xcommon.utils.CTextUtils;

/** the JSON text pushed to a waiting client connection: notification type, title and contents */
public class NotificationFormatter
{
	public static String formatResponse(short type, String title, String contents)
	{
		return "{\"result\":\"notification\",\"type\":" + type + ",\"title\":\"" + CTextUtils.escapeJsonValue(title) + "\",\"message\":\"" + CTextUtils.escapeJsonValue(contents) + "\"}";
	}
}
