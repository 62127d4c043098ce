/*
 * Plain field holder with no parse method; the two final ints are per-instance constants 0 and 1.
 */
package com.tencent.wecast.service.message;

public class RequestAuthCodeEvent
{
	public final int disabled = 0;
	public final int enabled = 1;

	public String serial;
	public String brand;
	public String model;
	public Integer channel;
	public int volume;
	public boolean autoStart;
	public boolean autoConnect;

}
