/*
 * Plain field holder with no parse method; the two final ints are per-instance constants 0 and 1.
 */
package com.tencent.wecast.service.message;

public class RequestAuthCodeEvent
{
	public final int failed = 0;
	public final int succeeded = 1;

	public String corpName;
	public String authCode;
	public String corpId;
	public Integer errCode;
	public int result;
	public boolean isDefault;
	public boolean isPrivate;

}
