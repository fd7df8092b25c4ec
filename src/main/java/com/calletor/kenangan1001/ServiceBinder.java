package com.calletor.kenangan1001;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder the app's services return from onBind: it hands the bound client the service itself. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
