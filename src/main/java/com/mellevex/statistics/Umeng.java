/*
 * Reports game analytics to Umeng. Init configures UMConfigure and UMGameAgent and keeps the
 * Activity, which onPause, onResume, login, item events and payments then pass to the SDK, so Init
 * must run first. Missions map to level start, finish and fail. Custom events reuse the
 * keys-and-values JSON layout, and purchases go through pay, which chooses between exchange and
 * pay.
 */
package com.mellevex.statistics;

import android.app.Activity;
import android.content.Context;

import com.mellevex.east2westsdk.Const;
import com.mellevex.east2westsdk.Logger;
import com.mellevex.east2westsdk.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Map;

public class Umeng extends BaseStatistics
{
	@Override
	public void Init(Context activity) {
		
		mActivity = (Activity)activity;
		
		UMConfigure.init(mActivity,1,null);
		
		UMConfigure.setLogEnabled(Const.mIsDebug);
		MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
		UMConfigure.setProcessEvent(true);
		UMGameAgent.init(mActivity);
		
		Logger.LOGD("statistic instance-umeng");
	}
	
	@Override
	public void onPause() {
		UMGameAgent.onPause(mActivity);
		
	}

	@Override
	public void onResume() {
		UMGameAgent.onResume(mActivity);
	}

	@Override
	public void LoginSucess(Const.GameUser user) {
		// The sign-in provider is the current channel, and user.uid is read without a null check,
		// so user must be non-null.
		MobclickAgent.onProfileSignIn(Utils.getCurrentChannel(mActivity), user.uid);
		Logger.LOGD("statistic LoginSucess-umengs");
	}

	@Override
	public void StartMission(String missionid) {

		UMGameAgent.startLevel(missionid);
		
	}

	@Override
	public void FinishMission(String missionid) {

		UMGameAgent.finishLevel(missionid);
	}

	@Override
	public void FailMission(String missionid, String reason) {
		// reason is not passed on; Umeng records only the level id.
		UMGameAgent.failLevel(missionid);
	}

	@Override
	public void BuyGameItem(String itemName, String itemNumber,
			String itemPrice) {
		// Both counts must be whole numbers: Integer.parseInt throws on a price such as 6.99, and
		// nothing here catches it.
		UMGameAgent.buy(itemName, Integer.parseInt(itemNumber), Integer.parseInt(itemPrice));
	}

	@Override
	public void GetItem(String itemName, String itemNumber, String reason)
	{
		 Map<String,Object> eventMap=new HashMap<String,Object>();
		 eventMap.put("number", itemNumber);
		 eventMap.put("reason", reason);
		 // Item gains become a custom event named get- plus the item name, for example get-sword,
		 // with number and reason as its attributes.
		 MobclickAgent.onEventObject(mActivity, "get-"+itemName, eventMap);
	}
	
	@Override
	public void Event(String eventID,String eventContent)
	{
		Logger.LOGD("statistic Event-Umeng" + "eventID:"+ eventID + "eventContent:"+eventContent);
		 JsonParser parse =new JsonParser(); 
		 Map<String,Object> eventMap=new HashMap<String,Object>();
		 int indexValue=0;
		try {
			 JsonObject _object = (JsonObject) parse.parse(eventContent);
			 JsonArray _arraryKey = _object.get("keys").getAsJsonArray();
			 JsonArray _arraryValue = _object.get("values").getAsJsonArray();
			 // This uses the same pairing as Talkingdata: it stops at the shorter array, the last
			 // duplicate key wins, and any parse failure is logged without sending.
			 for(int indexKey=0;indexKey<_arraryKey.size() && indexValue<_arraryValue.size() ;indexKey++,indexValue++){
			     eventMap.put(_arraryKey.get(indexKey).getAsString(), _arraryValue.get(indexValue).getAsString());
			 }
			 MobclickAgent.onEventObject(mActivity, eventID,eventMap);
			
		} catch (JsonIOException e) {
			Logger.LOGE("[Event]err-"+e);
		} catch (JsonSyntaxException e) {
			Logger.LOGE("[Event]err-"+e);
		}catch(Exception e){
			Logger.LOGE("[Event]err-"+e);
		}
		
	}
	
	/**
	 * A pay with an orderID is reported through exchange, which keeps it; one without, through
	 * pay. itemNumber is used only by pay.
	 */
	private void pay(double price,String itemID,int itemNumber,double itemprice,int paychannel,String orderID){
		if(!orderID.isEmpty()){
			UMGameAgent.exchange(price,itemID,itemprice,paychannel,orderID);
		}else{
			UMGameAgent.pay(price,itemID,itemNumber,itemprice,paychannel);
		}
	}
	@Override
	public void paysucess(String purchaseID, String purchasename, String price,String orderID)
	{	
		// The price is truncated to whole units before pay, so 6.99 becomes 6.0. Item count and
		// item price are fixed at 1, and the channel name is mapped through GetChannelNumber.
		pay((int)Float.parseFloat(price),purchaseID,1,1,GetChannelNumber(Utils.getCurrentChannel(mActivity)),orderID);
	}
	

}
