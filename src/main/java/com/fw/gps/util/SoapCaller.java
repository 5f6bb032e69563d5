/*
 * Sends one SOAP request to the server path stored in AppConfig on a background thread and hands
 * the text result to the registered listeners. Its Handlers are created with the caller and bind
 * to the Looper of the building thread, so the caller has to be built on a thread that has one.
 * invoke adds the API key and the given parameters to the request and starts a worker thread. The
 * worker shows an optional progress dialog, runs callService, and then posts the result and the
 * dialog dismissal back through the Handlers. A non-null message turns on both the progress dialog
 * and the error toast.
 */
package com.fw.gps.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.fw.gps.xinmai.chb.R;

import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SoapCaller {
	private Context context;
	private ProgressDialog progressDialog;
	private SoapObject soapRequest;
	private String methodName;
	private SoapSerializationEnvelope envelope;
	private int id;
	/**
	 * Text for the progress dialog; when null, neither the dialog nor the error toast is shown.
	 */
	private String message;

	private String defaultKey="YOUR_API_KEY";
	
	/**
	 * Written by the worker thread and read by resultHandler; it is null when the call fails.
	 */
	private String result = null;
	private Thread thread = null;
	private Vector<ResultListener> listeners = new Vector<ResultListener>();
	private Lock lock = new ReentrantLock();
	public SoapCaller(Context context, int id, String message,
			String methodName) {
		this.methodName = methodName;
		soapRequest = new SoapObject("http://tempuri.org/",
				this.methodName);
		this.context = context;
		this.id = id;
		this.message = message;
	}

	/**
	 * With canShowProgress false, message stays null, so no dialog and no error toast appear.
	 */
	public SoapCaller(Context context, int id, boolean canShowProgress,
			String methodName) {
		this.methodName = methodName;
		soapRequest = new SoapObject("http://tempuri.org/",
				this.methodName);
		this.context = context;
		this.id = id;
		if (canShowProgress) {
			this.message = (String) context.getResources().getText(
					R.string.loading);
		}
	}

	/**
	 * The Key entry is written into the caller's own map. For any method except Login, a non-empty
	 * stored API key is sent; Login, or a missing or empty stored key, sends defaultKey. For
	 * example, calling Login with a key stored still sends defaultKey.
	 */
	public void invoke(HashMap<String, Object> params) {
		if(!methodName.equals("Login") && AppConfig.getInstance(context).getApiKey()!=null && AppConfig.getInstance(context).getApiKey().length()>0)
			params.put("Key", AppConfig.getInstance(context).getApiKey());
		else
			params.put("Key", defaultKey);
		Iterator<Map.Entry<String, Object>> iter = params.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Object> entry = iter.next();
			// Properties are added in the map's iteration order, which a HashMap does not fix.
			soapRequest.addProperty(entry.getKey(), entry.getValue());
		}
		thread = new Thread(requestRunnable);
		thread.start();
	}

	/** Same as invoke: replies reach the listeners on the thread that made this caller. */
	public void invokeWithCallback(HashMap<String, Object> params) {
		invoke(params);
	}

	private String callService() {
		
		envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.bodyOut = soapRequest;
		// With dotNet set, ksoap2 encodes the parameters in the form that .NET SOAP services
		// expect.
		envelope.dotNet = true;
		
		envelope.setOutputSoapObject(soapRequest);
		// Lets byte arrays among the parameters be sent as base64.
		new MarshalBase64().register(envelope);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(
				AppConfig.getInstance(context).getServerPath());
		androidHttpTransport.debug = true;
		try {
			// The request body carries the key and credentials, so only the method is logged
			Log.i("WebService.Get", methodName);
			// The SOAPAction is the namespace followed by the method name, matching the namespace
			// set in the constructor.
			androidHttpTransport.call("http://tempuri.org/" + methodName,
					envelope);
			SoapObject stats = (SoapObject) envelope.bodyIn;
			Log.i("WebService.Get", stats.toString());
			// The reply is read from the property named after the method plus "Result", for
			// example LoginResult for Login.
			return stats.getProperty(methodName + "Result").toString();
		} catch (Exception e) {
			// Any exception, from the network, the cast or a missing property, queues the error
			// toast and returns null, so listeners still run and receive a null result.
			errorHandler.sendEmptyMessage(0);
			e.printStackTrace();
			return null;
		}
	}

	private Runnable requestRunnable = new Runnable() {
		@Override
		public void run() {
			if (message != null) {
				progressShowHandler.sendEmptyMessage(0);
			}
			// Blocks this worker thread for the whole network call.
			result = callService();
			// Listeners run through resultHandler on the thread that made this caller, so this worker
			// needs no message loop of its own and ends here.
			resultHandler.sendEmptyMessage(0);
			// The dismiss message is queued after the result message on the same loop, so
			// listeners run while the dialog is still showing.
			if (message != null) {
				progressDismissHandler.sendEmptyMessage(0);
			}
		}
	};

	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Reads the shared result field; methodName and id let one listener tell apart
				// replies from several callers.
				notifyListeners(methodName, id, result);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	private Handler progressShowHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(message);
				progressDialog.setCancelable(false);
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	private Handler progressDismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	private Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// The toast appears only for callers with a non-null message, the same ones that
				// show a progress dialog.
				if (message != null) {
					Toast.makeText(context,
							R.string.waring_internet_error, 3000).show();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * A listener has to be added before the result message is handled, or it is not notified.
	 */
	public void addListener(ResultListener listener) {
		lock.lock();
		try {
			listeners.addElement(listener);
		} finally {
			lock.unlock();
		}
	}

	public void notifyListeners(String methodName, int actionCode, String result) {
		try {
			// An exception from one listener ends the loop, so the listeners after it are not
			// called.
			for (Enumeration<ResultListener> e = listeners.elements(); e
					.hasMoreElements();) {
				e.nextElement().onResult(methodName, actionCode, result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives the method name, the id passed to the constructor, and the result text, or null on
	 * failure.
	 */
	public interface ResultListener extends EventListener {
		public void onResult(String methodName, int actionCode, String result);
	}
}
