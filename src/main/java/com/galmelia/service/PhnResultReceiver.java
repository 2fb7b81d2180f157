/*
 * Passes results delivered to this ResultReceiver on to a settable Receiver callback, which runs
 * on the thread of the Handler given to the constructor. Results are dropped while no receiver is
 * set.
 */
package com.galmelia.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

public class PhnResultReceiver extends ResultReceiver {
	
	public final static String  TAG = "PhnResultReceiver";
	
	private Receiver mReceiver;

	public PhnResultReceiver(Handler handler) {
		super(handler);
	}

	public interface Receiver {
		public void onReceiveResult(int resultCode, Bundle resultData);
	}

	public void setReceiver(Receiver receiver) {
		Log.v(TAG, "setReceiver()");
		mReceiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		Log.v(TAG, "onReceiveResult()");
		if (mReceiver != null) {
			mReceiver.onReceiveResult(resultCode, resultData);
		}
	}
}
