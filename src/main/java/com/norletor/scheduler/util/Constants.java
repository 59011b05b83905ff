/*
 * Holds shared static string constants: an account type and a key.
 */
package com.norletor.scheduler.util;

public class Constants {

	public static final String ACCOUNT_TYPE = "com.norletor.scheduler";
	
	public static final String ENCRYPTION_KEY = "ENCRYPTION_KEY_PLACEHOLDER";

}
