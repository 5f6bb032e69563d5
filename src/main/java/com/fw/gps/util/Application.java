package com.fw.gps.util;

import android.app.Activity;

import com.fw.gps.model.UserNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * The application: keeps the open activities so exit() can finish them all, the device list of
 * the current user and UserList's user tree.
 */
public class Application extends android.app.Application {
	private static Application instance;
	private static JSONArray deviceList = new JSONArray();
	public static List<UserNode> visibleUsers = new ArrayList<UserNode>();
	public static Map<Integer, UserNode> usersById = new HashMap<Integer, UserNode>();
	private List<Activity> activities = new LinkedList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		deviceList = new JSONArray();
		visibleUsers.clear();
		usersById.clear();
	}

	public static Application getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Finishes every registered activity; the process keeps running.
	 */
	public void exit() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}

	public static JSONArray getDeviceList() {
		return deviceList;
	}

	/**
	 * Keeps the devices of the current user; the whole reply is stored in AppConfig as well.
	 */
	public void setDeviceList(JSONArray devices, String content) {
		deviceList = devices;
		AppConfig.getInstance(this).setDeviceListArray(content);
	}
}
