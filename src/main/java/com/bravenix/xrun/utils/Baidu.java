/*
 * A single public static field that any class may read or replace.
 */
package com.bravenix.xrun.utils;

/**
 * The push channel's bind result; PushMsg.send() reports it to the server once it is set, and
 * does nothing while it is null.
 */
public class Baidu {
	public static Object bindResult = null;
}
