/*
 * Queues paid-order records in local storage and reports them to the web service later, deleting
 * each record once the service confirms it. addForPostProcess saves records,
 * hasOrderForPostProcess looks them up by order id, and processRecords sends every stored record
 * from a background thread.
 */
package com.obvafen.client.tool.payments;

import android.content.Context;
import android.text.TextUtils;

import com.obvafen.client.model.payment.OrderPaidParameters;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.WebService;

import java.util.List;

public class PaymentProcessingManager {

	private static PaymentProcessingManager _instance;
	
	public static PaymentProcessingManager getInstance(Context context) {
		if (_instance == null)
			_instance = new PaymentProcessingManager(context);
		return _instance;
	}
	
	private PaymentProcessingManager(Context context) {
		// Holds the application context rather than the caller's. A null context leaves this null,
		// and processRecordsInternal then does nothing.
		this.context = context == null ? null : context.getApplicationContext();
	}
	
	public void addForPostProcess(OrderPaidParameters record) {
		OrderPaidParameters.saveInTx(record);
	}
	
	public void processRecords() {
		// Runs the send pass off the calling thread, so callers return at once and get no result.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				processRecordsInternal();
			}
		}).start();
	}
	
	public boolean hasOrderForPostProcess(String orderId) {
		boolean result = false;
		try {
			// A null or empty id, or any exception during the lookup, yields false.
			if (!TextUtils.isEmpty(orderId)) {
				List<OrderPaidParameters> records  = OrderPaidParameters.find(OrderPaidParameters.class, "order_id=?", orderId);
				if (records != null && records.size() > 0)
					result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}
	
	private volatile boolean isProcessing;
	private Context context;
	
	private synchronized void processRecordsInternal() {
		if (!isProcessing && context != null) {
			isProcessing = true;
			try {
				// Each stored record is sent. A record whose call fails is not deleted, so it
				// stays queued for the next processRecords call.
				List<OrderPaidParameters> records = OrderPaidParameters.listAll(OrderPaidParameters.class);
				if (records != null && records.size() > 0) {
					for (final OrderPaidParameters record : records) {
						processRecord(record);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			isProcessing = false;
		}
	}
	
	private void processRecord(final OrderPaidParameters record) {
		WebService.getInstance(context).setOrderPaid(record, new DataRequestCallback<Void>() {
			
			@Override
			public void onWebServiceResult(Void data) {
				try {
					// Deleting only on success keeps failed records queued. A delete error is
					// swallowed, so that record is sent again on a later pass.
					record.delete();
				} catch (Exception e) {
				}
			}
			
			@Override
			public void onWebServiceException(Exception e) { }
		});
	}
}
