/*
 * Wires the HTTP helper and the payment channel into the activity lifecycle. Both are set up after
 * the base onCreate. Payment follows pause and resume. Both are torn down before the base
 * onDestroy, the reverse of the order used at creation.
 */
package com.ms.qmdds;

import android.os.Bundle;

import com.ms.http.Network;
import com.ms.payment.MoshiPayment;
import com.ms.payment.MoshiPaymentNativeListener;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's main activity: sets up HTTP and payment for Lua and forwards the lifecycle.
 */
public class AppActivity extends Cocos2dxActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Network.init(this);
		MoshiPayment.init(this, new MoshiPaymentNativeListener());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MoshiPayment.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MoshiPayment.onResume();
	}

	@Override
	protected void onDestroy()
	{
		MoshiPayment.onDestroy();
		Network.destroy();
		super.onDestroy();
	}
}
