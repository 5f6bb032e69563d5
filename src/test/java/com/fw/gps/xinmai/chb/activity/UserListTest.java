package com.fw.gps.xinmai.chb.activity;

import static com.fw.gps.xinmai.chb.TestSupport.config;
import static com.fw.gps.xinmai.chb.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.fw.gps.util.Application;
import com.fw.gps.xinmai.chb.R;
import com.fw.gps.xinmai.chb.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class UserListTest {
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.loggedInWithDevice(101);
        config().setLoginType(0);
        config().setOuserId(1);
    }

    @Test
    public void treeExpandsCollapsesAndLongPressLoadsThatUsersDevices() throws Exception {
        TrackingServer.User nested = new TrackingServer.User();
        nested.id = 5;
        nested.parentId = 2;
        nested.login = "fleet3";
        nested.name = "Nested Fleet";
        server.users.put(5, nested);

        UserList userList = Robolectric.buildActivity(UserList.class).setup().get();
        ListView listView = (ListView) userList.findViewById(R.id.lv);
        waitUntil(() -> listView.getCount() == 2);
        assertEquals("Sub Fleet", Application.visibleUsers.get(1).userName);
        assertEquals(1, Application.visibleUsers.get(1).level);

        listView.performItemClick(listView, 1, 1);
        waitUntil(() -> listView.getCount() == 3);
        assertEquals(1, Application.visibleUsers.get(1).expanded);
        assertEquals("Nested Fleet", Application.visibleUsers.get(2).userName);
        assertEquals(2, Application.visibleUsers.get(2).level);

        listView.performItemClick(listView, 1, 1);
        assertEquals(2, listView.getCount());
        assertEquals(0, Application.usersById.get(2).expanded);

        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 1, 1);
        waitUntil(() -> config().getUserId() == 2);
        assertEquals(1, Application.getDeviceList().length());
        assertEquals("Sub Car", Application.getDeviceList().getJSONObject(0).getString("name"));
    }
}
