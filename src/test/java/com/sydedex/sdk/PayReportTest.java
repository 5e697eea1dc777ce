/*
 * Drives the SDK's pay and role-report paths as a game would. The page side is played by calling
 * the SydeDexSdkRepository JavaScript bridge, and the server side is StandInServer. Each test
 * starts from the state SdkTestCase resets, brings the SDK to init or login, and then checks
 * either the order of entries in calls or what the server recorded. The pay tests count on login()
 * having already recorded two calls, so pay answers land at indexes 2 and 3.
 */
package com.sydedex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sydedex.sdk.activity.PayActivity;
import com.sydedex.sdk.bean.PayParams;
import com.sydedex.sdk.bean.RoleInfo;
import com.sydedex.sdk.repository.SydeDexSdkRepository;
import com.sydedex.sdk.service.QueryOrderService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PayReportTest extends SdkTestCase {

    /**
     * Fixed order values that payAndQuery reads back through the bridge's getPayParams JSON, so
     * changing one here means changing the asserts there.
     */
    private PayParams payParams() {
        PayParams params = new PayParams();
        params.setOrderID("game-order-7");
        params.setPrice(600);
        params.setProductName("60 gems");
        params.setServerID(3);
        params.setRoleName("Hero");
        return params;
    }

    /** pay, the page's closePay(true, orderId), and the query service the SDK starts */
    private void payAndQuery(String orderId) throws Exception {
        sdk.pay(game, payParams(), this);
        PayActivity page = startedPage(PayActivity.class, game);
        // The page exposes the bridge to its script under the name SydeDexSdk, and the test
        // fetches it through the WebView shadow so it can call it as that script would.
        SydeDexSdkRepository bridge = (SydeDexSdkRepository) shadowOf(webView(page)).getJavascriptInterface("SydeDexSdk");
        JSONObject seen = new JSONObject(bridge.getPayParams());
        assertEquals("game-order-7", seen.getString("orderID"));
        assertEquals(600, seen.getInt("price"));
        assertEquals("Hero", seen.getString("roleName"));

        // closePay(true, orderId) must finish the page and start the order query service. The test
        // takes that intent and builds and starts the service by hand, because Robolectric does
        // not run started services on its own.
        bridge.closePay(true, orderId);
        assertTrue(page.isFinishing());
        Intent query = shadowOf(game).getNextStartedService();
        Robolectric.buildService(QueryOrderService.class, query).create().startCommand(0, 1);
    }

    @Test
    public void paidOrderEndsInPaySuccess() throws Exception {
        login();
        payAndQuery("P-100");
        // The sleep lets the first query reach the server, and the idle delivers its answer. P-100
        // is not yet in paidOrders, so the server answers order_status 0, and the assert checks
        // that no pay callback followed the two login calls.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.toString(), calls.size() == 2);

        // Once the order is marked paid, the next query gets order_status 1 from the server.
        server.paidOrders.add("P-100");
        // the service asks again every 5 seconds
        await("paid", () -> {
            // Each round moves the looper clock one second, so the delayed retry falls due well
            // inside await's limit.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            return calls.contains("onPaySuccess");
        });
    }

    @Test
    public void refusedQueryEndsInPayFail() throws Exception {
        login();
        // The server checks each sign against its own app key, so this other key makes the pay
        // query's sign fail. The server then answers status 0 with "sign error", and the test
        // expects that text to reach onPayFail unchanged.
        SydeDexSdkRepository.getInstance().setAppKey("a-stale-key");
        payAndQuery("P-101");
        awaitCall("onPayFail:sign error");
    }

    @Test
    public void pageAnswersReachThePayCallback() throws Exception {
        login();
        sdk.pay(game, payParams(), this);
        // These are the calls the pay page makes for a cancel and a success. Indexes 2 and 3
        // follow the two calls login() recorded, which also shows that each answer is passed on in
        // the order it came.
        SydeDexSdkRepository.getInstance().onPayFail("cancelled");
        SydeDexSdkRepository.getInstance().onPaySucceed();
        assertEquals("onPayFail:cancelled", calls.get(2));
        assertEquals("onPaySuccess", calls.get(3));
    }

    @Test
    public void payBeforeLoginStartsNothing() throws Exception {
        // With init done but no login, pay must not start any page.
        initSdk();
        sdk.pay(game, payParams(), this);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void roleReportReachesTheServerSigned() throws Exception {
        initSdk();
        RoleInfo role = new RoleInfo();
        role.setDataType(2);
        role.setServerID(3);
        role.setServerNAME("S3");
        role.setRoleID("r-9");
        role.setRoleNAME("Hero");
        role.setRoleLevel(12);
        role.setVipLevel("1");
        sdk.submitExtraData(role);
        // The sleep gives a report sent before login time to reach the server, so the empty check
        // below means none was sent.
        Thread.sleep(300);
        assertTrue(server.reports.isEmpty());

        sdk.login(game, this);
        startedPage(com.sydedex.sdk.activity.LoginActivity.class, game);
        // After login the report carries the login's uid as userID. The server stores a report
        // only when its sign matches, so one stored report also shows that the sign was right.
        SydeDexSdkRepository.getInstance().onLoginSucceed("cuid-1", "token-1", "uid-1");
        sdk.submitExtraData(role);
        await("report", () -> server.reports.size() == 1);
        Map<String, String> report = server.reports.get(0);
        assertEquals("uid-1", report.get("userID"));
        assertEquals("Hero", report.get("roleName"));
        // Values arrive as form strings, so the int level 12 is checked as "12".
        assertEquals("12", report.get("roleLevel"));
    }
}
