package com.fw.gps.model;

/**
 * One user in UserList's tree. expanded is 1 while the node's children are shown.
 */
public class UserNode {
	public int userId;
	public int parentId;
	public int level;
	public int expanded;
	public String userName;
	public String loginName;
}
