package com.lordara.lordara.helper.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.utils.AppUtils;

import de.greenrobot.event.EventBus;

/**
 * Pays an order through Alipay and reports the pay service's result status ("9000" paid, "8000"
 * awaiting confirmation, anything else not paid) to the listener, and for web pages as an
 * AlipayEvent on the bus. No pay service is reachable from this build, so every payment answers
 * "4000": not paid.
 */
public class AlipayHelper {

    /** Result status of a payment that did not go through. */
    public static final String RESULT_NOT_PAID = "4000";

    private boolean webPay;

    /**
     * @param activity the paying screen; the pay service would show over it
     */
    public AlipayHelper(Activity activity) {
    }

    /**
     * With true the result also goes out as AppBusEvent.AlipayEvent, for the page that asked.
     */
    public AlipayHelper setWebPay(boolean webPay) {
        this.webPay = webPay;
        return this;
    }

    public void startPay(String price, String partner, String privateKey, String seller,
            String outTradeNo, String subject, String body, String returnUrl, AlipayListener listener) {
        pay(outTradeNo, price, listener);
    }

    public void startPay(String price, String partner, String privateKey, String seller,
            String outTradeNo, String subject, String body, String notifyUrl, String returnUrl) {
        pay(outTradeNo, price, null);
    }

    /**
     * Answers on the main thread, after the caller has returned, as the pay service would.
     */
    private void pay(String outTradeNo, String price, final AlipayListener listener) {
        AppUtils.log("alipay order " + outTradeNo + " of " + price + ": no pay service");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.doPayResult(RESULT_NOT_PAID);
                }
                if (webPay) {
                    EventBus.getDefault().post(new AppBusEvent.AlipayEvent(RESULT_NOT_PAID));
                }
            }
        });
    }
}
