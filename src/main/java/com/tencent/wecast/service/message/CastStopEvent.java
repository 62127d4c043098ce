/*
 * Empty marker type; EventDispatcher never constructs it.
 */
package com.tencent.wecast.service.message;

public class CastStopEvent
{
}
