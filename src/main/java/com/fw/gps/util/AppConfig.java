/*
 * Keeps the app's settings in the private "config" SharedPreferences file behind one shared
 * instance, with a get/set pair per key. Callers obtain the object through getInstance, which
 * creates it on the first call from the context given then; every later call returns that same
 * object whatever context is passed. Each setter writes one key and commits it before returning,
 * so a getter called afterwards sees the new value. Getters return a fixed default when the key
 * was never written, mostly 0, empty string or false, with the exceptions noted at each method.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AppConfig {
	/**
	 * Guards the lazy creation in getInstance so two threads calling it at once cannot each build
	 * an instance.
	 */
	private static Lock lock = new ReentrantLock();
	private static AppConfig instance = null;
	private SharedPreferences prefs;
	/**
	 * Held in memory on this object and never written to the preferences, so a new instance starts
	 * with it false.
	 */
	public boolean enabled;
	/**
	 * Prefix of the four notification channel ids that NotificationHelper both creates and later
	 * selects, so both steps must see the same value.
	 */
	public static String channelPrefix = "CAB";
	/**
	 * Public, so code can also build its own instance; it reads and writes the same "config" file,
	 * since the file is chosen by name.
	 */
	public AppConfig(Context context) {
		this.prefs = context.getSharedPreferences("config",Context.MODE_PRIVATE);
	}

	public static AppConfig getInstance(Context context) {
		lock.lock();
		if (instance == null) {
			instance = new AppConfig(context);
		}
		lock.unlock();
		return instance;
	}
	
	   public int getMapType(){
           return prefs.getInt("mapType", 0);
	   }
 
	   public void setMapType(int mapType){
           // commit writes synchronously and blocks the calling thread until the change is stored;
           // every setter below does the same.
           prefs.edit().putInt("mapType", mapType).commit(); 
	   }
	   
	   public int getUserId(){
           return prefs.getInt("userId", 0);
	   }
 
	   public void setUserId(int userId){
           prefs.edit().putInt("userId", userId).commit(); 
	   }
	
	   public String getServerPath(){
           return prefs.getString("serverPath", "");
	   }
	
	   public void setServerPath(String serverpath){
           prefs.edit().putString("serverPath", serverpath).commit();
	   }
	
	   public String getServer(){
           return prefs.getString("server", "");
	   }
	
	   public void setServer(String server){
           prefs.edit().putString("server", server).commit();
	   }

	   public String getUserName(){
           return prefs.getString("userName", "");
	   }
	
	   public void setUserName(String userName){
           prefs.edit().putString("userName", userName).commit();
	   }

	   public String getTimeZone(){
           return prefs.getString("timeZone", "");
	   }
	
	   public void setTimeZone(String timeZone){
           prefs.edit().putString("timeZone", timeZone).commit();
	   }

	   public int getSelectedDevice(){
           return prefs.getInt("selectedDevice", 0);
	   }
 
	   public void setSelectedDevice(int selectedDevice){
           prefs.edit().putInt("selectedDevice", selectedDevice).commit(); 
	   }
	   
	   public int getSelectedDeviceModel(){
           // This key starts with a capital S, unlike "selectedDevice"; keys are case sensitive,
           // so the exact spelling must be kept to read values already stored.
           return prefs.getInt("SelectedDeviceModel", 0);
	   }
 
	   public void setSelectedDeviceModel(int selectedDeviceModel){
           prefs.edit().putInt("SelectedDeviceModel", selectedDeviceModel).commit(); 
	   }
	   
	   public int getSelectedDeviceYunCall(){
           return prefs.getInt("SelectedDeviceYunCall", 0);
	   }
 
	   public void setSelectedDeviceYunCall(int selectedDeviceYunCall){
           prefs.edit().putInt("SelectedDeviceYunCall", selectedDeviceYunCall).commit(); 
	   }
	   
	   public String getSelectedDeviceSN(){
           return prefs.getString("SelectedDeviceSN","");
	   }
	
	   public void setSelectedDeviceSN(String SelectedDeviceSN){
           prefs.edit().putString("SelectedDeviceSN", SelectedDeviceSN).commit();
	   }

	   public int getSelectedDeviceVoice(){
           return prefs.getInt("SelectedDeviceVoice",0);
	   }
 
	   public void setSelectedDeviceVoice(int selectedDeviceVoice){
           prefs.edit().putInt("SelectedDeviceVoice", selectedDeviceVoice).commit(); 
	   }
       
	   public String getSelectedDeviceName(){
           return prefs.getString("selectedDeviceName","");
	   }
	
	   public void setSelectedDeviceName(String selectedDeviceName){
           prefs.edit().putString("selectedDeviceName", selectedDeviceName).commit();
	   }
	   public String getUserPass(){
           return prefs.getString("userPass", "");
	   }
	
	   public void setUserPass(String userpass){
           prefs.edit().putString("userPass", userpass).commit();
	   }
	   
	   public String getCommand(){
           return prefs.getString("command", "");
	   }
	
	   public void setCommand(String command){
           prefs.edit().putString("command", command).commit();
	   }
	   
	   public boolean isLoginRemember(){
           return prefs.getBoolean("loginRemember", false);
	   }
	   
	   public void setLoginRemember(boolean loginRemember){
		   prefs.edit().putBoolean("loginRemember", loginRemember).commit();
	   }
	   
	   
	   public int getLoginType(){
           // Defaults to 1, not 0, when no login type has been stored.
           return prefs.getInt("loginType",1);
	   }
	   
	   public void setLoginType(int loginType){
		   prefs.edit().putInt("loginType", loginType).commit();
	   }

	   public String getAlarmSet(){
           // Defaults to the string "0000" rather than an empty string when never set.
           return prefs.getString("alarmset", "0000");
	   }
	   
	   public void setAlarmSet(String alarmset){
		   prefs.edit().putString("alarmset", alarmset).commit();
	   }
	   
	   public String getDeviceListArray(){
           // Shares the "0000" default with the alarm setting, so an unset device list reads as
           // that string, not as an empty one.
           return prefs.getString("deviceListArray", "0000");
	   }
	   
	   public void setDeviceListArray(String deviceListArray){
		   prefs.edit().putString("deviceListArray", deviceListArray).commit();
	   }
	   
	   public boolean isAlarmAlert(){
           // This and the two alert flags below default to true, so alerts, sound and vibration
           // are on until set to false.
           return prefs.getBoolean("AlarmAlert", true);
	   }
	   
	   public void setAlarmAlert(boolean alarmAlert){
		   prefs.edit().putBoolean("AlarmAlert", alarmAlert).commit();
	   }
	   
	   public boolean isAlertSound(){
           return prefs.getBoolean("AlertSound", true);
	   }
	   
	   public void setAlertSound(boolean isSound){
		   prefs.edit().putBoolean("AlertSound", isSound).commit();
	   }
	   
	   public boolean isAlertVibration(){
           return prefs.getBoolean("AlertVibration", true);
	   }
	   
	   public void setAlertVibration(boolean isVibration){
		   prefs.edit().putBoolean("AlertVibration", isVibration).commit();
	   }
	   
	   
	   public int getNew201710(){
           return prefs.getInt("new201710", 0);
	   }
	   
	   public void setNew201710(int isNew){
		   prefs.edit().putInt("new201710", isNew).commit();
	   }
	   
	   public int getOuserId(){
           return prefs.getInt("OuserId", 0);
	   }
 
	   public void setOuserId(int ouserId){
           prefs.edit().putInt("OuserId", ouserId).commit(); 
	   }
	   
	   public String getApiKey(){
           // The key name differs from the method name; SoapCaller treats the empty default as no
           // key and sends its own default key instead.
           return prefs.getString("key2018", "");
	   }
	
	   public void setApiKey(String apiKey){
           prefs.edit().putString("key2018", apiKey).commit();
	   }
	   
	   public String getRiskUrl(){
           return prefs.getString("RiskUrl", "");
	   }
	
	   public void setRiskUrl(String riskUrl){
           prefs.edit().putString("RiskUrl", riskUrl).commit();
	   }
	   
	   public void setHasRisk(boolean hasRisk){
           prefs.edit().putBoolean("HasRisk", hasRisk).commit();
	   }
	   
	   public boolean isHasRisk(){
           // Defaults to false when never set.
           return prefs.getBoolean("HasRisk", false);
	   }
}
