/*
 * Runs a payment in two stages through one Handler. PayForFee stores the JavaScript callback name,
 * packs its arguments into a Bundle and posts PAY_GENITEM. The handler calls genOrder, which posts
 * the order form to the server on a new thread and, when the reply is non-empty, posts PAY_DOPAY
 * back; that handler passes the reply as the order ID to WeixinManager.weixinPay. The result, 0
 * for a failed order and 1 once weixinPay returns, goes to the stored callback through Js.call.
 * onInit must run first, since PayForFee sends straight to m_handler.
 */
package com.games.GameLib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class PayManager {
	/**
	 * Shared by all payments: each PayForFee call replaces it, so a result still pending from an
	 * earlier order is reported to the newer callback.
	 */
	private static String payFinishedCallbackFunc;
	protected static final int PAY_GENITEM = 0;
	protected static final int PAY_DOPAY = 1;
	private static final String TAG = "PayManager";

	private static Handler m_handler;
	private static Activity m_activity;

	private static void genOrder(Bundle tData) {
		if (tData == null) {
			return;
		}
		final int nUserID = tData.getInt("nUserID", 0);
		final int nPrice = tData.getInt("nPrice", 0);
		final String strProductID = tData.getString("strProductID");
		final String orderURL = tData.getString("orderURL");
		final String appid = tData.getString("appid");
		// * * 购买时获取微信通道商id
		final String wxmchid = tData.getString("szPartnerID");

		// Orders with a zero or negative user ID or price are dropped here without any callback.
		if (nUserID > 0 && nPrice > 0) {
			new Thread(new Runnable() {

				public void run() {
					// The network request runs off the handler thread, and a message carries its
					// result back to the handler.
					String orderID = getItemBuyID(orderURL, nUserID, nPrice, strProductID, appid, wxmchid);
					// An empty reply is reported as result 0; getItemBuyID also returns an empty
					// reply on a non-200 status or an I/O failure.
					if (orderID.equals("")) {
						PayManager.onPayFinished(0);
					} else {
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString("AppID", appid);
						data.putInt("UserID", nUserID);
						data.putString("PaySelfID", orderID);
						data.putString("PartnerID", wxmchid);
						msg.setData(data);
						msg.what = PAY_DOPAY;
						m_handler.sendMessage(msg);
					}
				}
			}).start();
		}
	}

	private static void doPay(Bundle tData) {
		if (tData == null) {
			return;
		}
		final int nUserID = tData.getInt("UserID");
		final String sOrderID = tData.getString("PaySelfID");
		final String appId = tData.getString("AppID");
		final String wxmchid = tData.getString("PartnerID");
		PayManager.sdkPay(nUserID, sOrderID, appId,wxmchid);
	}

	/**
	 * Posts UserID, Price, ProductID, the manifest partner ID from JsbGame.getPartnerID, appid and
	 * wxmchid as a UTF-8 form, and returns the whole response body, which the caller uses as the
	 * order ID.
	 */
	private static String getItemBuyID(String orderUrl, int nUserID, int nPrice, String strProductID, String appid, String wxmchid) {
		String responseStr = "";
		HttpPost httpPost = new HttpPost(orderUrl);

		// 所有参数
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("UserID", String.valueOf(nUserID)));
		list.add(new BasicNameValuePair("Price", String.valueOf(nPrice)));
		list.add(new BasicNameValuePair("ProductID", strProductID));
		list.add(new BasicNameValuePair("PartnerID", JsbGame.getPartnerID()));

		// 微信
		list.add(new BasicNameValuePair("appid", appid));
		list.add(new BasicNameValuePair("wxmchid", wxmchid));


		String entityContent = "";
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse resp = httpClient.execute(httpPost);
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				System.out.println("");
				entityContent = EntityUtils.toString(resp.getEntity(), HTTP.UTF_8);
				System.out.println("result:" + entityContent);
				responseStr = entityContent;
			} else {
				System.out.println("" + resp.getStatusLine().getStatusCode());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return responseStr;
	}

	/**
	 * 微信支付
	 * @param aUserID			用户ID
	 * @param aSelfOrderID		自定义订单号
	 * @param aAppId			开发平台appid
	 * @param aMchId			开发平台mchid
	 */
	private static void sdkPay(int aUserID, String aSelfOrderID, String aAppId,String aMchId) {
		Log.v(TAG, "sdkPay order = " + aSelfOrderID);
		WeixinManager.weixinPay(aUserID, aSelfOrderID,aAppId,aMchId);
		// Reports 1 as soon as weixinPay returns.
		onPayFinished(1);
	}

	private static void initHandler() {
		if (m_handler != null)
			return;
		// Created with no Looper argument, so it is bound to the thread that first calls onInit,
		// and that thread needs a Looper. The null check means later onInit calls keep the first
		// handler.
		m_handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case PAY_GENITEM: {
					genOrder(msg.getData());
				}
					break;

				case PAY_DOPAY: {
					doPay(msg.getData());
				}
					break;

				default:
					break;
				}
			}
		};
	}

	public static void onInit(Activity activity) {
		m_activity = activity;
		initHandler();
	}

	public static void onPayFinished(int nResult) {
		System.out.println("nResult : " + nResult);
		Js.call(payFinishedCallbackFunc, nResult);
	}

	/**
	 * 
	 * @param orderURL 下单地址
	 * @param nUserID 玩家ID
	 * @param nPrice 价格
	 * @param strProductID 商品ID
	 * @param szProductName 商品名称
	 * @param appid 开发平台appid
	 * @param wxmchid 开发平台mchid
	 * @param func 支付结果回调函数
	 */
	public static void PayForFee(String orderURL, int nUserID, int nPrice, String strProductID, String szProductName, String appid, String wxmchid, String func) {
		Log.v(TAG, "PayForFee " + nUserID + ",ProductID," + strProductID + ",Url = "
				+ orderURL);
		payFinishedCallbackFunc = func;
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("orderURL", orderURL);
		data.putInt("nUserID", nUserID);
		data.putInt("nPrice", nPrice);
		data.putString("strProductID", strProductID);
		data.putString("szProductName", szProductName);
		data.putString("appid", appid);
		// The mchid travels under szPartnerID here and is renamed PartnerID when genOrder forwards
		// it.
		data.putString("szPartnerID", wxmchid);

		msg.setData(data);
		msg.what = PAY_GENITEM;
		Log.v(TAG, "ready to send message");
		m_handler.sendMessage(msg);
	}
}
