/*
 * Empty marker class with no fields and no parse method.
 */
package com.tencent.wecast.service.message;

public class ShowCantChangeCorpEvent
{
}
