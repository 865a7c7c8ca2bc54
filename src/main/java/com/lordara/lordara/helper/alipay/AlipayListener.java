/*
 * Callback that receives a payment result as a single string.
 */
package com.lordara.lordara.helper.alipay;

/**
 * @function 支付宝接口返回 */
public interface AlipayListener {
	void doPayResult(String result);
}
