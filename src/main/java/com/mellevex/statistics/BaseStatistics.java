package com.mellevex.statistics;

import android.app.Activity;
import android.content.Context;

import com.mellevex.east2westsdk.Const;

/**
 * One statistics backend. Each call does nothing here; a backend overrides those it reports.
 */
public class BaseStatistics
{
	protected Activity mActivity;

	public void Init(Context activity) {
	}

	public void LoginSucess(Const.GameUser user) {
	}

	public void StartMission(String missionid) {
	}

	public void FinishMission(String missionid) {
	}

	public void FailMission(String missionid, String reason) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void BuyGameItem(String itemName, String itemNumber, String itemPrice) {
	}

	public void GetItem(String itemName, String itemNumber, String reason) {
	}

	public void Event(String eventID, String eventContent) {
	}

	public void paysucess(String purchaseID, String purchasename, String price, String orderID) {
	}

	public void tryPay(String purchaseID, String purchasename, String price, String orderID) {
	}

	/**
	 * The pay channel number reported for a store channel. Umeng keeps 1 to 8 for its own pay
	 * methods, so the store channels start at 11; an unknown channel gives 0.
	 */
	protected int GetChannelNumber(String channel) {
		String[] channels = {"meizu", "huawei", "oppo"};
		for (int i = 0; i < channels.length; i++) {
			if (channels[i].equalsIgnoreCase(channel)) {
				return 11 + i;
			}
		}
		return 0;
	}
}
