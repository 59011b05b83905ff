/*
 * Stand-in for the phone's SMS service ("isms"), which the host (Robolectric) does not have.
 * SmsManager asks it for the subscription to send with; it answers subscription 1. The sending
 * itself is Robolectric's SmsManager, which records what is sent.
 */
package com.norletor.scheduler.stubs;

import android.os.ServiceManager;

import com.android.internal.telephony.ISms;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;

public final class SmsService {

	private SmsService() {
	}

	public static void register() {
		ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> method.getName().equals("asBinder") ? ServiceManager.getService("isms")
						: method.getReturnType() == int.class ? 1
						: method.getReturnType() == boolean.class ? false : null);
		ShadowServiceManager.addBinderService("isms", ISms.class, service);
	}
}
