/*
 * Shows a tree of users as a flat, indented list held in the shared Application.visibleUsers, with
 * Application.usersById indexing every node loaded so far. Tapping a collapsed row sends
 * "GetUserDevices" for that user, and onResult splices the returned users in place of that row.
 * Tapping an expanded row collapses it by removing the deeper rows beneath it. A long press loads
 * that user's device list into Application, makes them the current user in AppConfig and redraws
 * to move the check mark. The tree is fetched from the original user only when the shared
 * collections are empty, so it survives reopening this screen.
 */
package com.fw.gps.xinmai.chb.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.UserNode;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.SoapCaller;
import com.fw.gps.xinmai.chb.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserList extends BaseActivity implements android.view.View.OnClickListener, SoapCaller.ResultListener {

	/**
	 * Level given to the original user (getOuserId); rootLevel is for users whose parent is not
	 * yet in usersById. getView turns the level into 50 px of left padding per level.
	 */
	private final int initialLevel = 0;
	private ListView listView;
	private UserAdapter userAdapter;
	private final int rootLevel = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_list);
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_rigth).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.lv);
		userAdapter = new UserAdapter(this);
		listView.setAdapter(userAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// An expanded row is collapsed locally, with no request. Otherwise the user's
				// children are fetched, and onResult marks the first returned node, which the
				// splice matches against this row, as expanded.
				if (Application.visibleUsers.get(position).expanded == 1) {
					Application.visibleUsers.get(position).expanded = 0;
					Application.usersById.get(
							Application.visibleUsers.get(position).userId).expanded = 0;
					removeSubUsers(position);
					userAdapter.notifyDataSetChanged();
				} else {
					loadUserDevices(Application.visibleUsers.get(position).userId);
				}
				
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				SoapCaller caller = new SoapCaller(UserList.this, 1, false,
						"GetDeviceList");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ID", Application.visibleUsers.get(position).userId);
				map.put("PageNo", 1);
				// Asks for page 1 with a page size of 999999, so that single page holds the user's
				// devices.
				map.put("PageCount", 999999);
				map.put("TypeID", 0);

				map.put("IsAll", true);
				map.put("Language", getResources().getConfiguration().locale.getLanguage());
				caller.addListener(new SoapCaller.ResultListener() {
					
					@Override
					public void onResult(String methodName, int callerType, String content) {
						try {
							JSONObject res = new JSONObject(content);
							if (res.getInt("state") == 0) {
								((Application) getApplication()).setDeviceList(res
										.getJSONArray("arr"), content);
								// The new current user is what getView compares against to draw
								// the check mark. The redraw goes through messageHandler, which
								// was created with the activity.
								AppConfig.getInstance(UserList.this)
								.setUserId(
										Application.visibleUsers
												.get(position).userId);
								messageHandler.sendEmptyMessage(0);
							} else {
								Toast.makeText(
										UserList.this,
										R.string.nodevice, 3000)
										.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				caller.invoke(map);
				return true;
			}
		});
		// Fetches the tree from the original user only when either shared collection is empty, and
		// resets the current user to the original user in that case.
		if (Application.usersById == null || Application.usersById.size() == 0 ||
				Application.visibleUsers == null || Application.visibleUsers.size() == 0) {
			loadUserDevices(AppConfig.getInstance(this).getOuserId());
			AppConfig.getInstance(this).setUserId(AppConfig.getInstance(this).getOuserId());
		}
	}
	
	// Removes the deeper-level entries that directly follow the collapsed one.
	private void removeSubUsers(int index) {
		// No increment: each removal shifts the next row into index i, and the loop stops at the
		// first row that is not deeper than the collapsed one. For example, with levels [0,1,2,1]
		// and index 1 collapsed, the level-2 row is removed and the loop stops at the level-1 row.
		for (int i = index + 1; i < Application.visibleUsers.size()
				&& Application.visibleUsers.get(i).level > Application.visibleUsers.get(index).level;) {
			Application.visibleUsers.remove(i);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Caller type 0 is required by onResult; the loading text is passed to SoapCaller.
	 */
	private void loadUserDevices(int id) {
		SoapCaller caller = new SoapCaller(this, 0,
				(String) getResources().getText(R.string.loading), "GetUserDevices");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("UserID", id);
		caller.addListener(this);
		caller.invoke(map);
	}

	@Override
	public void onResult(String methodName, int callerType, String content) {
		try {
			JSONObject json = new JSONObject(content);
			// Only a caller type 0 reply with state 0 and userState 0 changes the list; anything
			// else returns without touching it.
			if (callerType == 0 && json.getInt("state") == 0) {
				if (json.getInt("userState") == 0) {
					List<UserNode> userNodesTemp = new ArrayList<UserNode>();
					JSONArray array = json.getJSONArray("userList");
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						UserNode userNode = new UserNode();
						if (i == 0) {
							userNode.expanded = 1;
						} else {
							userNode.expanded = 0;
						}
						userNode.userId = object.getInt("userID");
						userNode.userName = object.getString("userName");
						userNode.parentId = object.getInt("parentID");
						userNode.loginName = object.getString("loginName");
						// Levels are derived in array order. The original user gets 0, a user
						// whose parent is unknown gets 1, and any other user gets its parent's
						// level plus 1. A child listed after its parent in the same reply finds
						// that parent already stored in usersById. For example, a parent at level
						// 1 gives its child level 2.
						if (object.getInt("userID") == AppConfig.getInstance(this).getOuserId()) {
							userNode.level = initialLevel;
						} else {
							if (!Application.usersById.containsKey(userNode.parentId)) {
								userNode.level = rootLevel;
							} else {
								userNode.level = Application.usersById.get(userNode.parentId).level + 1;
							}
						}
						userNodesTemp.add(userNode);
						Application.usersById.put(userNode.userId, userNode);
					}

					// Finds the visible row whose id equals the first returned node and replaces
					// it with all returned nodes, placed at that index or appended when the row
					// was last. If no visible row matches, nothing is added; when the list is
					// empty, the whole reply becomes the list.
					if (Application.visibleUsers.size() != 0) {
						for (int i = 0; i < Application.visibleUsers.size(); i++) {
							if (Application.visibleUsers.get(i).userId == userNodesTemp.get(0).userId) {
								if (i != Application.visibleUsers.size() - 1) {
									Application.visibleUsers.remove(i);
									Application.visibleUsers.addAll(i, userNodesTemp);
								} else {
									Application.visibleUsers.remove(i);
									Application.visibleUsers.addAll(userNodesTemp);
								}
								break;
							}
						}
					} else {
						Application.visibleUsers.addAll(userNodesTemp);
					}
					userAdapter.notifyDataSetChanged();
				} else {
					return;
				}
			} else {
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class UserAdapter extends BaseAdapter {

		private Context mContext;

		public UserAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return Application.visibleUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			UserViewHolder holder = null;
			if (convertView == null) {
				holder = new UserViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.user_list_item, parent, false);
				holder.iconView = (ImageView) convertView.findViewById(R.id.iv);
				holder.checkView = (ImageView) convertView.findViewById(R.id.iv_select);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			}else{
				holder = (UserViewHolder) convertView.getTag();
			}
			// Indents the icon by level: level 2 gives 100 px of left padding, while the other
			// paddings are kept as they are.
			holder.iconView.setPadding(Application.visibleUsers.get(position).level * 50, holder.iconView.getPaddingTop(),
					holder.iconView.getPaddingRight(), holder.iconView.getPaddingBottom());
			if (Application.visibleUsers.get(position).expanded == 1) {
				holder.iconView.setImageResource(R.drawable.cb_more_pressed);
			} else {
				holder.iconView.setImageResource(R.drawable.cb_more_normal);
			}
			// The checked box marks the current user from AppConfig, which a long press changes.
			if (Application.visibleUsers.get(position).userId == AppConfig.getInstance(UserList.this).getUserId()) {
				holder.checkView.setImageResource(R.drawable.cb_square_pressed);
			} else {
				holder.checkView.setImageResource(R.drawable.cb_square_normal);
			}
			holder.nameView.setText(Application.visibleUsers.get(position).userName);
			return convertView;
		}
	}
	
	class UserViewHolder {
		ImageView iconView;
		ImageView checkView;
		TextView nameView;
	}

	/**
	 * Redraws the list after a long press changes the current user; any exception during the
	 * redraw is only logged.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				userAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	

}
