package com.tencent.wecast.c2c;

/**
 * The c2c message types, with the command numbers that C2CMessageFactory reads.
 */
public enum C2CMsgType
{
	C2C_UNKNOWN(1),
	C2C_R2S_PAUSE_XCAST(2),
	C2C_R2S_PUSH_UPDATE(3),
	C2C_S2R_QUERY(4);

	private final int cmd;

	C2CMsgType(int cmd)
	{
		this.cmd = cmd;
	}

	public int getCmd()
	{
		return cmd;
	}
}
