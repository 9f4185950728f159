/*
 * Fans each statistics call out to every analytics backend enabled at Init. Init picks the
 * backends: Umeng when the manifest meta-data UMENG_APPKEY is non-empty, then Talkingdata when
 * ConfigParam carries a non-empty key. Every other method loops over the list in that order, so
 * Init must run first; calls made before it reach nothing.
 */
package com.mellevex.statistics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.mellevex.east2westsdk.ConfigParam;
import com.mellevex.east2westsdk.Const;
import com.mellevex.east2westsdk.Logger;

import java.util.LinkedList;
import java.util.List;

public  class StatisticManager extends BaseStatistics
{	
	/**
	 * Filled only by Init; calling Init twice adds the backends again, so each event would then be
	 * reported twice.
	 */
	List<BaseStatistics> statistics = new LinkedList<BaseStatistics>();
	

	@Override
	public void Init(Context activity) 
	{
		// Init needs an Activity context. The cast here throws for any other Context.
		mActivity = (Activity)activity;
		try {
			// Reads the key from the application's manifest meta-data; any failure here, including
			// a missing meta-data bundle, is caught below and only skips Umeng.
			String UMENGKey = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("UMENG_APPKEY");
			if(UMENGKey != null && !UMENGKey.isEmpty()){
				BaseStatistics tmpstatistic = new Umeng();
				// Umeng is added only after its Init returns, so a backend whose setup throws
				// never enters the list.
				tmpstatistic.Init(activity);
				statistics.add(tmpstatistic);
				
			}
			Logger.LOGD("UMENGKey-"+UMENGKey.isEmpty()+" "+UMENGKey);
		} catch (Exception e) {
			Logger.LOGD("wrapper statistics err-"+e);
			
		}
		
		// The Talkingdata check sits outside the try, so an exception from ConfigParam propagates
		// out of Init.
		Logger.LOGD("talking-"+ConfigParam.getInstance(activity).TalkingdataAppkey.isEmpty()+" ");
		
		if(!ConfigParam.getInstance(activity).TalkingdataAppkey.isEmpty()){
			BaseStatistics tmpstatistic = new Talkingdata();
			tmpstatistic.Init(activity);
			statistics.add(tmpstatistic);
			
		}
	}

	@Override
	public void LoginSucess(Const.GameUser user) {

		// A null user is dropped here, since the backends read user.uid without checking for null.
		if(null != user){

			for(BaseStatistics statiisticItem :statistics ) {
				
				statiisticItem.LoginSucess(user);
			}
		}
	}

	@Override
	public void StartMission(String missionid) {

		// None of the forwarding loops catch exceptions, so a backend that throws stops the call
		// from reaching the backends after it.
		for(BaseStatistics statiisticItem :statistics ) {
			
			statiisticItem.StartMission(missionid);
		}
	}

	@Override
	public void FinishMission(String missionid) {

		for(BaseStatistics statiisticItem :statistics ) {
			
			statiisticItem.FinishMission(missionid);
		}
	}

	@Override
	public void FailMission(String missionid, String reason) {

		for(BaseStatistics statiisticItem :statistics ) {
			
			statiisticItem.FailMission(missionid, reason);
		}
	}

	@Override
	public void onResume() {

		for(BaseStatistics statiisticItem :statistics ) {
			
			statiisticItem.onResume();
		}
		
	}

	@Override
	public void onPause() {

		for(BaseStatistics statiisticItem :statistics ) {
			
			statiisticItem.onPause();
		}
		
	}

	@Override
	public void BuyGameItem(String itemName, String itemNumber, String itemPrice) {

		for(BaseStatistics statiisticItem :statistics ) {
			
			statiisticItem.BuyGameItem(itemName, itemNumber, itemPrice);
		}
		
	}

	@Override
	public void GetItem(String itemName, String itemNumber, String reason) {

		for(BaseStatistics statiisticItem :statistics ) {
			
			statiisticItem.GetItem(itemName, itemNumber, reason);
		}
	}
	
	@Override
	public void Event(String eventID,String eventContent)
	{
		for(BaseStatistics statiisticItem :statistics ) {
			
			statiisticItem.Event(eventID,eventContent);
		}
		
	}

	@Override
	public void paysucess(String purchaseID, String purchasename, String price, String orderID) {

		for(BaseStatistics statiisticItem :statistics ) {
			
			statiisticItem.paysucess(purchaseID, purchasename, price, orderID);
		}
	}
	
	@Override
	public void tryPay(String purchaseID, String purchasename, String price, String orderID)
	{	
		for(BaseStatistics statiisticItem :statistics ) {
			
			statiisticItem.tryPay(purchaseID, purchasename, price, orderID);
		}
	}

}
