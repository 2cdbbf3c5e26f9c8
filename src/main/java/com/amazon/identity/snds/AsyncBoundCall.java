package com.amazon.identity.snds;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;

import com.amazon.identity.auth.device.utils.MAPLog;

/** Allows asyncronously making a call over an AIDL connection */
public final class AsyncBoundCall<T> implements ServiceConnection, Runnable {
	
	/**
	 * Defines a call that will be made.
	 * @param <T> the type returned by the call.
	 */
	public static interface Call<T> {
		/** Gets the AIDL action that this call will use for its binding. */
		public String getAction();
		/** Makes this call with the given binder.
		 * @param binder from {@link ServiceConnection#onServiceConnected(ComponentName, IBinder)} */
		public T makeCall(final IBinder binder);
	}
	
	/**
	 * Receives the result of a {@link AsyncBoundCall.Call}.
	 * @param <T> the type returned by the call.
	 */
	public static interface Callback<T> {
		/**
		 * Callback that will produce the result of
		 * the {@link AsyncBoundCall.Call#makeCall(IBinder)} call.
		 * This will happen on the main thread.
		 */
		public void call(final T result);
	}
	
	/**
	 * Creates an asyncronous connection for the given {@link Call}
	 * that will use the given {@link Context}.
	 * @throws IllegalArgumentException if either argument is <code>null</code>.
	 */
	public static <T> AsyncBoundCall<T> create(final Context caller, final Call<T> call) {
		if (caller == null) {
			throw new IllegalArgumentException("Context must be non-null.");
		}
		if (call == null) {
			throw new IllegalArgumentException("Call must be non-null.");
		}
		
		return new AsyncBoundCall<T>(caller, call);
	}
	
	/**
	 * Executes the call on a background thread, invoking the calback
	 * on the main thread once the call completes.
	 */
	public void exec(final Callback<T> callback) {
		// The callback is stored before the task is queued, so onPostExecute always sees it. A
		// second exec on the same instance replaces the earlier callback.
		mCallback = callback;
		AsyncTask.execute(this);
	}
	
	private final Context mCaller;
	private final Call<T> mCall;
	private Callback<T> mCallback;
	
	private AsyncBoundCall(final Context caller, final Call<T> call) {
		mCaller = caller;
		mCall = call;
	}
	
	@Override
	public void run() {
		// The service is resolved from the call's action within this app's package.
		Intent intent = new Intent(mCall.getAction());
		intent.setPackage(mCaller.getPackageName());
		// This runs on an AsyncTask worker, where a throw would end the process, so a failed bind
		// is logged. The callback has no failure to take and is not called.
		if (!mCaller.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
			MAPLog.e(TAG, "Could not bind " + mCall.getAction());
		}
	}

	@Override
	public void onServiceConnected(final ComponentName name, final IBinder binder) {
		// Android delivers this callback on the main thread. The binder call moves to a new task
		// so the main thread does not block, and onPostExecute brings the result back to the main
		// thread.
		new CallAndCallbackTask().execute(binder);
	}

	@Override
	public void onServiceDisconnected(final ComponentName name) {}
	
	private class CallAndCallbackTask extends AsyncTask<IBinder, Integer, T> {
		@Override
		protected T doInBackground(final IBinder... binders) {
			try {
				return mCall.makeCall(binders[0]);
			} finally {
				// Unbinding sits in finally, so the binding is released even when makeCall throws.
				// An IllegalArgumentException from unbinding is only logged, so the result is
				// still returned.
				try {
					mCaller.unbindService(AsyncBoundCall.this);
				} catch (final IllegalArgumentException iae) {
					MAPLog.w(TAG, "Unbinding failed for " + mCall.getAction() + " with IllegalArgumentException. Ignoring");
				}
			}
		}
		
		@Override
		protected void onPostExecute(final T result) {
			mCallback.call(result);
		}
	}

    private final static String TAG = "SNDS.ConnectedService";
}
