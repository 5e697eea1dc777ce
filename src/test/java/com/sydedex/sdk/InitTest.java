/*
 * Robolectric tests that drive the SDK's init against StandInServer and check what it leaves
 * behind: the initialized flag, the repository's channel and flags, the addresses held in
 * SdkUrlBean, and the callbacks recorded in calls. The test class itself is the listener, so each
 * callback shows up as a string such as "onInitFailed:sign error". Answers arrive after init
 * returns, so tests wait with await or awaitCall instead of asserting at once. Failure paths cover
 * a wrong key, an unreachable host, a denied permission and an empty app id. Repeated inits after
 * onDestroy check first-boot reporting, fallback to held addresses and the number of shake
 * listeners.
 */
package com.sydedex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;

import com.sydedex.sdk.bean.SdkUrlBean;
import com.sydedex.sdk.config.SdkConfig;
import com.sydedex.sdk.repository.SydeDexSdkRepository;
import com.sydedex.stub.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

public class InitTest extends SdkTestCase {

    @Test
    public void initAnswersWithTheServersFlagsAndAddresses() throws Exception {
        initSdk();
        assertTrue(SdkConfig.isInitialized());
        SydeDexSdkRepository repository = SydeDexSdkRepository.getInstance();
        assertEquals("stand-in", repository.getChannel());
        assertTrue(repository.isDisplayBuoy());
        assertFalse(repository.isBindMobileEnabled());
        assertEquals("9.5", repository.getDiscount());
        // These addresses are built on server.getBase(), which shows that init replaced
        // SdkUrlBean's addresses with the ones from the server's answer.
        assertEquals(server.getBase() + "/h5/login", SdkUrlBean.getLoginEnterUrl());
        assertEquals(server.getBase() + "/index.php?g=api&m=pay&a=query", SdkUrlBean.getQueryOrderUrl());
        assertEquals("com.sydedex.box", SdkUrlBean.getSdk_box());
        // The icon path is set some time after the init answer, so it is polled rather than
        // asserted at once.
        await("icon", () -> SdkConfig.getBallPath() != null);
    }

    @Test
    public void wrongKeyFailsWithTheServersMessage() throws Exception {
        sdk.init(game, StandInServer.APP_ID, "not-the-key", this);
        // The text after the colon is the server's own failure message.
        awaitCall("onInitFailed:sign error");
        assertFalse(SdkConfig.isInitialized());
    }

    @Test
    public void unreachableServerFailsAfterTheRetries() throws Exception {
        // Every address init uses points at port 9 on the loopback host, so each request fails.
        // Exactly one onInitFailed must be recorded once the retries run out.
        SdkUrlBean.setMainUrl("http://127.0.0.1:9");
        SdkUrlBean.setSdk_box("com.sydedex.box");
        SdkUrlBean.setMainUrl_text("http://127.0.0.1:9");
        SdkUrlBean.setDoInit("http://127.0.0.1:9/index.php?g=api&m=index&a=init");
        sdk.init(game, StandInServer.APP_ID, StandInServer.APP_KEY, this);
        await("failure", () -> calls.size() == 1 && calls.get(0).startsWith("onInitFailed:"));
    }

    @Test
    public void permissionsAreAskedUntilGrantedThenInitGoesOn() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // With READ_PHONE_STATE denied, init stops at a permission request instead of answering,
        // so calls stays empty.
        shadowOf(application).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        sdk.init(game, StandInServer.APP_ID, StandInServer.APP_KEY, this);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2036, shadowOf(game).getLastRequestedPermission().requestCode);
        assertTrue(calls.isEmpty());

        // a denial asks again (the game's activity may be a new one by then)
        String[] asked = shadowOf(game).getLastRequestedPermission().requestedPermissions;
        // The result is delivered to a fresh activity, which checks that the request is repeated
        // on the activity passed in rather than on the first one.
        Activity again = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.onRequestPermissionsResult(again, 2036, asked);
        assertEquals(3, shadowOf(again).getLastRequestedPermission().requestedPermissions.length);
        assertTrue(calls.isEmpty());

        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The same result call, now with the permission granted, lets init resume and succeed.
        sdk.onRequestPermissionsResult(again, 2036, asked);
        awaitCall("onInitSucceed");
    }

    @Test
    public void initAfterOnDestroyAnswersAgainAndOnlyTheFirstIsAFirstBoot() throws Exception {
        initSdk();
        sdk.onDestroy();
        calls.clear();
        initSdk();
        // firstBoots records the flag sent by each init, in order: 1 for the first boot and 0 for
        // the re-init.
        assertEquals("[1, 0]", server.firstBoots.toString());
    }

    @Test
    public void mapAnswersWithoutAddressesEndInTheInitOfTheAddressesHeld() throws Exception {
        initSdk();
        sdk.onDestroy();
        calls.clear();
        // No assertion follows. The test passes when initSdk completes even though the server
        // refuses the map, so the addresses held from the first init must carry the second init.
        server.refuseMap = true;
        initSdk();
    }

    @Test
    public void aRetriedInitLeavesOneShakeListenerAndOnDestroyNone() throws Exception {
        SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added so the SDK has a sensor to register on. A failed init followed
        // by a successful one must leave one listener, not two.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sdk.init(game, StandInServer.APP_ID, "not-the-key", this);
        awaitCall("onInitFailed:sign error");
        initSdk();
        assertEquals(1, shadowOf(sensors).getListeners().size());
        sdk.onDestroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void emptyAppIdIsIgnored() throws Exception {
        sdk.init(game, "", StandInServer.APP_KEY, this);
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep and the second idle give any late background work time to record a call, and
        // none should appear.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
        // A null main URL shows that the empty app id stopped init before any address was set.
        assertNull(SdkUrlBean.getMainUrl());
    }

    @Test
    public void emptyServerChannelIsTakenFromTheManifest() throws Exception {
        server.channel = "";
        Bundle metaData = new Bundle();
        metaData.putString("channel", "from-manifest");
        // Puts a channel into the game package's manifest meta-data, which is what the repository
        // must report when the server's channel is empty.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = metaData;
        initSdk();
        assertEquals("from-manifest", SydeDexSdkRepository.getInstance().getChannel());
    }
}
