/*
 * Singleton that links native code to Java. On prepare it hooks an EventDispatcher into the event
 * path. On registration it adds two named callbacks that native code invokes with a MessageReader
 * and that reply with a MessageWriter. Both callbacks first read one integer selector and return
 * null if reading throws IOException.
 */
package com.tencent.wecast.service;

import com.tencent.wecast.jni.BaseJ2CppService;
import com.tencent.wecast.jni.CppBridge;
import com.tencent.wecast.jni.MessageCodec;
import com.tencent.wecast.service.message.EventDispatcher;
import com.tencent.wecast.utils.CaptureAuthHelper;
import com.tencent.wecast.utils.DeviceInfoUtil;
import com.tencent.wecast.utils.LogUtil;

import java.io.IOException;

public class J2CppService extends BaseJ2CppService
{
	private static final J2CppService instance = new J2CppService();

	public static J2CppService getInstance()
	{
		return instance;
	}

	private J2CppService() {}

	/**
	 * The dispatcher is registered but not kept in a field here.
	 */
	@Override
	protected void onPrepare()
	{
		EventDispatcher eventDispatcher = new EventDispatcher();
		eventDispatcher.registerEventCallback();
	}

	@Override
	protected void registerCppFunctions()
	{
		// Runs the base registration first, so its callbacks are added before these two.
		super.registerCppFunctions();

		CppBridge.registerCallback("GetUserInfo", new CppBridge.CppCallback()
		{
			@Override
			public MessageCodec.MessageWriter handle(MessageCodec.MessageReader reader)
			{
				try
				{
					// A first value that is not an Integer throws ClassCastException, and this
					// catch does not handle it.
					int index = (int) reader.readValue();

					MessageCodec.MessageWriter writer = new MessageCodec.MessageWriter();
					switch (index) {

						// Cases 0 and 1 generate a new value on every call instead of returning a
						// stored one.
						case 0:
							String userName = CaptureAuthHelper.generateUuid();
							LogUtil.withTag("SenderJ2CppService").printObject("new user name = " + userName);
							writer.writeString(userName);
							break;

						case 1:
							String password = CaptureAuthHelper.generateUuid();
							LogUtil.withTag("SenderJ2CppService").printObject("new pwd generated");
							writer.writeString(password);
							break;

						case 2:
							String nickName = DeviceInfoUtil.getDeviceName();
							LogUtil.withTag("SenderJ2CppService").printObject("new nick name = " + nickName);
							writer.writeString(nickName);
							break;

						// Any other selector, such as 3 or -1, gets the string "unknown" instead
						// of an error.
						default:
							writer.writeString("unknown");
							break;
					}
					return writer;
				}
				catch (IOException e) {
					LogUtil.withTag("SenderJ2CppService").debug("[device] GetUserInfo exception: ", e);
					e.printStackTrace();
					return null;
				}

			}
		});

		CppBridge.registerCallback("getDeviceInfo", new CppBridge.CppCallback()
		{
			@Override
			public MessageCodec.MessageWriter handle(MessageCodec.MessageReader reader)
			{
				try
				{
					int index = (int) reader.readValue();
					// Passes the selector unchanged to getDeviceInfo, which builds the whole
					// reply.
					return getDeviceInfo(index);

				}
				catch (Exception e)
				{
					// readValue rethrows stream errors unchecked; only those are swallowed here
					if (!(e instanceof IOException)) {
						throw e;
					}
					e.printStackTrace();
				}
				// Reached only after an IOException, so native code receives null.
				return null;
			}
		});
	}
}
