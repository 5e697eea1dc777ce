/*
 * Builds and sends the SDK's HTTP requests: a map fetch, a heartbeat, the init call, role data
 * reporting and order queries. URLs come from SdkUrlBean, and identity values come from the
 * SydeDexSdkRepository singleton. Signed requests join named fields as key=value pairs with '&'
 * and append the app key with no separator. The lowercased MD5 of that string is sent as the sign
 * field, and the map carries the same values in a POST. A change to a signed value or to its order
 * therefore changes the sign.
 */
package com.sydedex.sdk.manager;

import android.annotation.SuppressLint;
import android.util.Log;

import com.sydedex.sdk.bean.RoleInfo;
import com.sydedex.sdk.bean.SdkUrlBean;
import com.sydedex.sdk.bean.UIStringBuilder;
import com.sydedex.sdk.callback.HttpRequsetCallback;
import com.sydedex.sdk.helper.Preferenceshelper;
import com.sydedex.sdk.helper.SydeDexSdkLogHelper;
import com.sydedex.sdk.repository.SydeDexSdkRepository;
import com.sydedex.sdk.tool.EncryptionTool;
import com.sydedex.sdk.tool.HttpTool;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class HttpManager {
	@SuppressLint("LongLogTag")
	public static void map(HttpRequsetCallback callback) {
		// Unsigned GET to the map endpoint under the main URL.
		HttpTool.get(1, SdkUrlBean.getMainUrl_text() + "/index.php?g=api&m=index&a=map", callback);
	}

	/**
	 * 心跳接口
	 */
	public static void heartBeat(HttpRequsetCallback callback) {
		Log.d("HttpManager", "心跳接口");
		String url = SdkUrlBean.getHeartBeat();
		String uid = SydeDexSdkRepository.getInstance().getUid();
		Log.e("请求心跳地址", url + "&uid=" + uid);
		// The uid is added with '&' as a further query parameter on the heartbeat URL.
		HttpTool.get(1, url + "&uid=" + uid, callback);
	}

	/**
	 * 初始化接口
	 */
	public static void doInit(HttpRequsetCallback callback, String ext) {
		String url = SdkUrlBean.getDoInit();
		UIStringBuilder stringBuilder = new UIStringBuilder();
		String appId = SydeDexSdkRepository.getInstance().getAppId();
		String appKey = SydeDexSdkRepository.getInstance().getAppKey();
		String channel = SydeDexSdkRepository.getInstance().getChannel();
		String machineCode = SydeDexSdkRepository.getInstance().getMachineCode();
		SydeDexSdkLogHelper.d(appId + " , " + channel);
		// Only these five fields and the app key go into the sign; android_id, imei, is_first_boot
		// and ext are posted unsigned. For example, appid 10, channel 2, version 1.0 and machine
		// code abc give appid=10&channel=2&version=1.0&system=1&machine_code=abc followed by the
		// app key.
		stringBuilder.append("appid=" + appId + "&");
		stringBuilder.append("channel=" + channel + "&");
		stringBuilder.append("version=" + SydeDexSdkRepository.getInstance().getVersionName() + "&");
		stringBuilder.append("system=1&");
		stringBuilder.append("machine_code=" + machineCode);
		stringBuilder.append(appKey);
		String sign = EncryptionTool.getMD5(stringBuilder.toString()).toLowerCase();
		Map<String, Object> map = new HashMap<>(9);
		map.put("appid", appId);
		map.put("channel", channel);
		map.put("version", SydeDexSdkRepository.getInstance().getVersionName());
		map.put("system", "1");
		map.put("machine_code", machineCode);
		map.put("android_id", SydeDexSdkRepository.getInstance().getAndroidId());
		// imei carries the machine code, the same value as machine_code.
		map.put("imei", machineCode);
		// First boot is sent as the string 1 or 0.
		map.put("is_first_boot", Preferenceshelper.isFirstBoot() ? "1" : "0");
		map.put("ext", ext);
		map.put("sign", sign);
		Log.w("doInitV2", url + "&appid=" + appId
				+ "&channel=" + channel
				+ "&version=" + SydeDexSdkRepository.getInstance().getVersionName()
				+ "&system=1"
				+ "&machine_code=" + machineCode
				+ "&android_id=" + SydeDexSdkRepository.getInstance().getAndroidId()
				+ "&imei=" + machineCode
				+ "&ext=" + ext
				+ "&is_first_boot=" + (Preferenceshelper.isFirstBoot() ? "1" : "0") + "&sign=" + sign);
		HttpTool.post(1, url, map, callback);
	}

	/**
	 * 上报数据
	 */
	public static void reportData(RoleInfo roleInfo) {
		String url = SdkUrlBean.getSubmitExtra();
		String appKey = SydeDexSdkRepository.getInstance().getAppKey();
		String channel = SydeDexSdkRepository.getInstance().getChannel();
		String userId = SydeDexSdkRepository.getInstance().getUid();
		String appid = SydeDexSdkRepository.getInstance().getAppId();
		// The device ID here is the repository's IMEI, not the machine code that doInit sends.
		String deviceID = SydeDexSdkRepository.getInstance().getImei();
		UIStringBuilder stringBuilder = new UIStringBuilder();

		// All twelve fields are signed, in this order, before the app key. The map below repeats
		// the same keys, so a new field has to be added in both places.
		stringBuilder.append("type=" + roleInfo.getDataType() + "&");
		stringBuilder.append("channel=" + channel + "&");
		stringBuilder.append("appid=" + appid + "&");
		stringBuilder.append("deviceID=" + deviceID + "&");
		stringBuilder.append("userID=" + userId + "&");
		stringBuilder.append("serverID=" + roleInfo.getServerID() + "&");
		stringBuilder.append("serverName=" + roleInfo.getServerNAME() + "&");
		stringBuilder.append("roleID=" + roleInfo.getRoleID() + "&");
		stringBuilder.append("roleName=" + roleInfo.getRoleNAME() + "&");
		stringBuilder.append("roleLevel=" + roleInfo.getRoleLevel() + "&");
		stringBuilder.append("money=" + roleInfo.getMoneyNum() + "&");
		stringBuilder.append("vip=" + roleInfo.getVipLevel());
		stringBuilder.append(appKey);
		String sign = EncryptionTool.getMD5(stringBuilder.toString()).toLowerCase();
		Map<String, Object> map = new HashMap<>(9);
		map.put("type", roleInfo.getDataType());
		map.put("channel", channel);
		map.put("appid", appid);
		map.put("deviceID", deviceID);
		map.put("userID", userId);
		map.put("serverID", roleInfo.getServerID());
		map.put("serverName", roleInfo.getServerNAME());
		map.put("roleID", roleInfo.getRoleID());
		map.put("roleName", roleInfo.getRoleNAME());
		map.put("roleLevel", roleInfo.getRoleLevel());
		map.put("money", roleInfo.getMoneyNum());
		map.put("vip", roleInfo.getVipLevel());
		map.put("sign", sign);
		// No callback is passed, so the caller gets no result or error from the report.
		HttpTool.post(2, url, map, null);
	}


	/**
	 * 查询订单
	 *
	 * @param orderId  订单id
	 * @param callback 回调
	 */
	public static void queryOrder(String orderId, HttpRequsetCallback callback) {
		String url = SdkUrlBean.getQueryOrderUrl();
		UIStringBuilder stringBuilder = new UIStringBuilder();
		// The sign covers only the order ID and the app key: orderID=<id> followed by the key.
		stringBuilder.append("orderID=" + orderId);
		stringBuilder.append(SydeDexSdkRepository.getInstance().getAppKey());
		String sign = EncryptionTool.getMD5(stringBuilder.toString()).toLowerCase();
		Map<String, Object> map = new HashMap<>(9);
		map.put("orderID", orderId);
		map.put("sign", sign);
		HttpTool.post(1, url, map, callback);

	}
}
