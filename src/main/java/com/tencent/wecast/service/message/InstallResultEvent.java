/*
 * Holds one int position plus two per-instance constants, 0 and 1.
 */
package com.tencent.wecast.service.message;

public class InstallResultEvent
{
	public final int stopped = 0;
	public final int playing = 1;

	public int position;
}
