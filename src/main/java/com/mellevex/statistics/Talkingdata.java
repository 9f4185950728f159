/*
 * Reports game analytics to TalkingData. Init starts the SDK with the key from ConfigParam and the
 * current channel, and keeps the Activity for tryPay. Login, missions, custom events and charges
 * map onto TDGAAccount, TDGAMission, TalkingDataGA.onEvent and TDGAVirtualCurrency. Resume, pause
 * and item calls do nothing.
 */
package com.mellevex.statistics;

import android.app.Activity;
import android.content.Context;

import com.mellevex.east2westsdk.ConfigParam;
import com.mellevex.east2westsdk.Const;
import com.mellevex.east2westsdk.Logger;
import com.mellevex.east2westsdk.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Map;

public class Talkingdata extends BaseStatistics
{
	private Activity mActivity;
	@Override
	public void Init(Context activity) {
		
		mActivity = (Activity)activity;
		TalkingDataGA.init(	 activity,
				 ConfigParam.getInstance(activity).TalkingdataAppkey,
				 Utils.getCurrentChannel(activity));
		
		Logger.LOGD("statistic Event-talkingdata");
		
	}
	
	@Override
	public void LoginSucess(Const.GameUser user) {

		TDGAAccount account = TDGAAccount.setAccount(user.uid);
		// Every account is tagged anonymous; the name is set only when it is present and
		// non-empty.
		account.setAccountType(TDGAAccount.AccountType.ANONYMOUS);
		if(user.uname != null&&!user.uname.isEmpty()){
			account.setAccountName(user.uname);
		}
		Logger.LOGD("statistic LoginSucess-talkingdata");
	}

	@Override
	public void StartMission(String missionid) {

		TDGAMission.onBegin(missionid);
		Logger.LOGD("statistic StartMission-talkingdata");
		
	}

	@Override
	public void FinishMission(String missionid) {

		TDGAMission.onCompleted(missionid);
		Logger.LOGD("statistic FinishMission-talkingdata");
	}

	@Override
	public void FailMission(String missionid, String reason) {

		TDGAMission.onFailed(missionid, reason);
		Logger.LOGD("statistic FailMission-talkingdata");
	}

	@Override
	public void onResume() {

		
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void BuyGameItem(String itemName, String itemNumber,
			String itemPrice) {

		
	}

	@Override
	public void GetItem(String itemName, String itemNumber, String reason) {

		
	}
	
	@Override
	public void Event(String eventID, String eventContent) 
	{
		Logger.LOGD("statistic Event-talkingdata"+  " eventID: "+eventID+ "  eventContent:"+eventContent );	
		
		 
		 JsonParser parse =new JsonParser(); 
		 Map<String,Object> eventMap=new HashMap<String,Object>();
		 int indexValue=0;
		try {
			 // eventContent must be a JSON object with parallel keys and values arrays; pairs are
			 // matched by index and each value is stored as a string.
			 JsonObject _object = (JsonObject) parse.parse(eventContent);
			 JsonArray _arraryKey = _object.get("keys").getAsJsonArray();
			 JsonArray _arraryValue = _object.get("values").getAsJsonArray();
			 // The loop stops at the shorter array, and a repeated key keeps its last value: keys
			 // [a,b,a] with values [1,2,3] give {a=3, b=2}, while keys [a,b] with values [1] give
			 // {a=1}.
			 for(int indexKey=0;indexKey<_arraryKey.size() && indexValue<_arraryValue.size() ;indexKey++,indexValue++){
			     eventMap.put(_arraryKey.get(indexKey).getAsString(), _arraryValue.get(indexValue).getAsString());
			 }
			 TalkingDataGA.onEvent(eventID, eventMap);
			
		} catch (JsonIOException e) {
			Logger.LOGE("[Event]err-"+e);
		} catch (JsonSyntaxException e) {
			Logger.LOGE("[Event]err-"+e);
		}catch(Exception e){
			Logger.LOGE("[Event]err-"+e);
		}
	
	}
	@Override
	public void paysucess(String purchaseID, String purchasename, String price, String orderID) {
		
		TDGAVirtualCurrency.onChargeSuccess(orderID);
	}
	
	@Override
	public void tryPay(String purchaseID, String purchasename, String price, String orderID)
	{	
		// Float.parseFloat throws on a non-numeric price and nothing here catches it; the currency
		// is fixed to CNY and the channel comes from the Activity saved by Init.
		TDGAVirtualCurrency.onChargeRequest(orderID, getextraData(purchaseID), Float.parseFloat(price), "CNY", 1, Utils.getCurrentChannel(mActivity));
	}
	
	// Drops leading dot-separated segments until the id is at most 32 characters long.
	String getextraData(String productIndex){
		// For example, com.example.game.product.item.gold.pack1 (40 chars) loses com, then example
		// (36 chars), returning game.product.item.gold.pack1 (28 chars); an over-long id with no
		// dot is returned unchanged.
		while(productIndex.length()>32){
			String[] _str=productIndex.split("\\.");
			if(_str.length<=1){
				break;
			}
			productIndex="";
			for(int _x=1;_x<_str.length;_x++){
				if(_x!=1){
					productIndex+=".";
				}
				productIndex+=_str[_x];
			}
		}
		return productIndex;
	}

}
