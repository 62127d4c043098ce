/*
 * Turns numeric event codes that arrive through EventBridge into typed event objects and posts
 * them on the default EventBus. Each parse call reads the payload in the order its class expects,
 * so every code must map to the class whose reads match what the sender wrote.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.EventBridge;
import com.tencent.wecast.jni.MessageCodec;

import org.greenrobot.eventbus.EventBus;

public class EventDispatcher extends EventBridge
{
	/**
	 * Sticky posts (0x2000, 0x2005, 0x200A, 0x2102, 0x2106, 0x2107, 0x210A) are kept by EventBus,
	 * so a subscriber that registers later still gets the latest event of that type; plain posts
	 * reach only current subscribers.
	 */
	@Override
	protected void onEvent(int eventCode, MessageCodec.MessageReader reader)
	{
		// If a parse throws, for example on a type mismatch, the exception leaves onEvent and
		// nothing is posted.
		switch (eventCode)
		{
			case 0x2000:
				EventBus.getDefault().postSticky(ConfigUpdateEvent.parse(reader));
				break;
			case 0x2001:
				EventBus.getDefault().post(LoginSuccessEvent.parse(reader));
				break;
			case 0x2002:
				EventBus.getDefault().post(EnterLoadingEvent.parse(reader));
				break;
			case 0x2003:
				EventBus.getDefault().post(ClearEditEvent.parse(reader));
				break;
			case 0x2004:
				EventBus.getDefault().post(EditFocusEvent.parse(reader));
				break;
			case 0x2005:
				EventBus.getDefault().postSticky(ShowErrorEvent.parse(reader));
				break;
			case 0x2006:
				EventBus.getDefault().post(PushToCastingEvent.parse(reader));
				break;
			case 0x2007:
				EventBus.getDefault().post(DeviceStatusMessage.parse(reader));
				break;
			case 0x2009:
				EventBus.getDefault().post(LoginFailedEvent.parse(reader));
				break;
			case 0x200A:
				EventBus.getDefault().postSticky(CanRecoverEvent.parse(reader));
				break;
			case 0x2100:
				EventBus.getDefault().post(NetWorkStateTipsEvent.parse(reader));
				break;
			case 0x2101:
				EventBus.getDefault().post(MuteMessage.parse(reader));
				break;
			case 0x2102:
				EventBus.getDefault().postSticky(ExitCastViewEvent.parse(reader));
				break;
			case 0x2103:
				EventBus.getDefault().post(AddCastSuccessEvent.parse(reader));
				break;
			case 0x2104:
				EventBus.getDefault().post(AddCastFailedEvent.parse(reader));
				break;
			case 0x2105:
				EventBus.getDefault().post(SeekMessage.parse(reader));
				break;
			case 0x2106: // ReceiverMemberEvent
				EventBus.getDefault().postSticky(ReceiverMemberEvent.parse(reader));
				break;
			case 0x2107:
				EventBus.getDefault().postSticky(ProtocolSupportMessage.parse(reader));
				break;
			case 0x2108:
                EventBus.getDefault().post(C2CMessageEvent.parse(reader));
                break;
            case 0x2109:
                EventBus.getDefault().post(ShowTipsEvent.parse(reader));
                break;
            case 0x210A:
				EventBus.getDefault().postSticky(BoolMessage.parse(reader));
				break;
			case 0x210B:
                EventBus.getDefault().post(DisconnectPopupEvent.parse(reader));
                break;
			case 0x210C:
				EventBus.getDefault().post(StreamReconnectEvent.parse(reader));
				break;
			case 0x210D:
				EventBus.getDefault().post(CastAuthCodeErrorEvent.parse(reader));
				break;
			// Unlisted codes, such as 0x2008 or 0x210E, are dropped without reading the payload.
			default:
				break;
		}
	}
}
