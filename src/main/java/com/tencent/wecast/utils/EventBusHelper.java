/*
 * The SDK's use of the default EventBus: registering twice or unregistering a stranger is
 * ignored, since WeCast.run and the screens may do either more than once.
 */
package com.tencent.wecast.utils;

import org.greenrobot.eventbus.EventBus;

public class EventBusHelper
{
	public static void register(Object subscriber)
	{
		if (!EventBus.getDefault().isRegistered(subscriber))
		{
			EventBus.getDefault().register(subscriber);
		}
	}

	public static void unregister(Object subscriber)
	{
		if (EventBus.getDefault().isRegistered(subscriber))
		{
			EventBus.getDefault().unregister(subscriber);
		}
	}

	public static void removeStickyEvent(Object event)
	{
		EventBus.getDefault().removeStickyEvent(event);
	}
}
