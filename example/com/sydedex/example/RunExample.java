package com.sydedex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.sydedex.sdk.SdkTestCase;
import com.sydedex.sdk.activity.LoginActivity;
import com.sydedex.sdk.activity.PayActivity;
import com.sydedex.sdk.repository.SydeDexSdkRepository;
import com.sydedex.sdk.service.QueryOrderService;
import com.sydedex.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example game under Robolectric against the stand-in server, plays the platform's
 * pages where the player would act, and prints what each callback received.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.get();
        ActivityController<ExampleGameActivity> controller = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        ExampleGameActivity game = controller.get();

        // Android asks the player, who grants the permissions
        String[] asked = shadowOf(game).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        game.onRequestPermissionsResult(2036, asked, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        SdkTestCase.await("init", () -> game.received.contains("onInitSucceed"));

        // the login page: the player logs in
        LoginActivity login = SdkTestCase.startedPage(LoginActivity.class, game);
        page(login).onLoginSucceed("cuid-1", "token-1", "uid-1");
        SdkTestCase.await("role report", () -> server.reports.size() == 1);
        System.out.println("stand-in server got the role report: " + server.reports.get(0));

        // the pay page: the player pays, the platform marks the order paid
        game.buy();
        PayActivity pay = SdkTestCase.startedPage(PayActivity.class, game);
        System.out.println("pay page read: " + page(pay).getPayParams());
        server.paidOrders.add("platform-order-1");
        page(pay).closePay(true, "platform-order-1");
        Robolectric.buildService(QueryOrderService.class, shadowOf(game).getNextStartedService()).create().startCommand(0, 1);
        SdkTestCase.await("pay", () -> game.received.contains("onPaySuccess"));

        // the game goes to the background and back: the heartbeat runs
        controller.pause().stop().restart().start().resume();
        SdkTestCase.await("heartbeat", () -> server.heartBeats.size() == 1);
        System.out.println("stand-in server got a heartbeat for uid " + server.heartBeats.get(0));

        game.switchAccount();
        controller.pause().stop().destroy();
        for (String call : game.received) {
            System.out.println("callback " + call);
        }
    }

    private static SydeDexSdkRepository page(android.app.Activity page) throws Exception {
        return (SydeDexSdkRepository) shadowOf(SdkTestCase.webView((com.sydedex.sdk.activity.UserActivity) page))
                .getJavascriptInterface("SydeDexSdk");
    }
}
