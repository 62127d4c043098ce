/*
 * Holds one int result plus two per-instance constants, 0 and 1.
 */
package com.tencent.wecast.service.message;

public class InstallResultEvent
{
	public final int failed = 0;
	public final int succeeded = 1;

	public int result;
}
