/*
 * Contract for payment results; each call carries the item code and the Lua callback id.
 */
package com.ms.payment;

/**
 * Receives the result of a payment: the item code and the Lua callback that MoshiPayment was given.
 */
public abstract class MoshiPaymentListener
{
	public abstract void onBuyProductOK(String itemCode,int callback);

	public abstract void onBuyProductFailed(String itemCode,int callback);
}
