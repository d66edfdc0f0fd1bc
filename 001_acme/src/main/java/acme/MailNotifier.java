package acme;

import com.zenrano.xcommon.CLocalization;

import java.util.Vector;

/** who is told of changes on an item: the users registered on the item's discussion */
public class MailNotifier
{
	/** the ids (Integer) of the users to notify about the item of that type */
	public static Vector getPeopleToNotify(short scope, int objectId, CLocalization localization)
	{
		return ServiceLocator.getSelectEngine().getNotifiedUserIds(scope, objectId);
	}
}
