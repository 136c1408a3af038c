// Stand-in for the MOLPay payment screen (molpay-mobile-xdk), which no registry serves: a billing
// stand-in that takes no payment and finishes at once answering "not paid" (RESULT_CANCELED,
// no transaction result).
package com.molpay.molpayxdk;

import android.app.Activity;
import android.os.Bundle;

public class MOLPayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
