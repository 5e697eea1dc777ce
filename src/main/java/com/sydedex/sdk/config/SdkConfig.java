/*
 * Static, process-wide store of SDK runtime state: init and login flags, the floating ball's
 * position and image paths, which overlay views are showing, and a shared WebView. Most fields are
 * volatile, so a write on one thread is seen by reads on others. Each accessor touches a single
 * field, so no group of flags is updated together atomically. isLogged links two flags: whenever
 * initialized is false it clears logged and reports not logged.
 */
package com.sydedex.sdk.config;

import android.webkit.WebView;

public class SdkConfig {
	public static final int COCOS2D = 1;

	public static final int UNITY3D = 2;

	public static final int ACTIVITY = 3;

	private static volatile boolean logged = false;

	private static volatile boolean initialized = false;

	/**
	 * Both coordinates are 0 until set. SensorManagerHelper reads them to place the ball when a
	 * shake shows it.
	 */
	private static volatile int ballX;

	private static volatile int ballY;

	/**
	 * This is the only display flag that starts true; the showing* flags below all start false.
	 */
	private static volatile boolean showLabel = true;

	private static volatile boolean showingBall = false;

	private static volatile boolean showingLabel = false;

	private static volatile boolean showingMainView = false;

	private static volatile boolean windowManageInitialized = false;

	private static volatile String ballPath;

	private static volatile String leftLabelPath;

	private static volatile String rightLabelPath;

	/**
	 * Holds a static reference to a single WebView that is shared through this getter and setter.
	 */
	private static volatile WebView webView;

	/**
	 * Unlike the fields above, this flag is not volatile. It is also separate from SdkUrlBean's
	 * isSpeedInit.
	 */
	private static boolean isSpeedInit = false;

	public static boolean isLogged() {
		// Because logged is cleared here rather than just masked, setting initialized back to true
		// is not enough: isLogged returns true again only after another setLogged(true).
		if (!isInitialized()) {
			setLogged(false);
		}
		return logged;
	}

	public static void setLogged(boolean logged) {
		SdkConfig.logged = logged;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static void setInitialized(boolean initialized) {
		SdkConfig.initialized = initialized;
	}

	public static int getBallX() {
		return ballX;
	}

	public static void setBallX(int ballX) {
		SdkConfig.ballX = ballX;
	}

	public static int getBallY() {
		return ballY;
	}

	public static void setBallY(int ballY) {
		SdkConfig.ballY = ballY;
	}

	public static boolean isShowLabel() {
		return showLabel;
	}

	public static void setShowLabel(boolean showLabel) {
		SdkConfig.showLabel = showLabel;
	}

	public static boolean isShowingBall() {
		return showingBall;
	}

	public static void setShowingBall(boolean showingBall) {
		SdkConfig.showingBall = showingBall;
	}

	public static boolean isShowingLabel() {
		return showingLabel;
	}

	public static void setShowingLabel(boolean showingLabel) {
		SdkConfig.showingLabel = showingLabel;
	}

	public static boolean isShowingMainView() {
		return showingMainView;
	}

	public static void setShowingMainView(boolean showingMainView) {
		SdkConfig.showingMainView = showingMainView;
	}

	public static boolean isWindowManageInitialized() {
		return windowManageInitialized;
	}

	public static void setWindowManageInitialized(
			boolean windowManageInitialized) {
		SdkConfig.windowManageInitialized = windowManageInitialized;
	}

	public static String getBallPath() {
		return ballPath;
	}

	public static void setBallPath(String ballPath) {
		SdkConfig.ballPath = ballPath;
	}

	public static String getLeftLabelPath() {
		return leftLabelPath;
	}

	public static void setLeftLabelPath(String leftLabelPath) {
		SdkConfig.leftLabelPath = leftLabelPath;
	}

	public static String getRightLabelPath() {
		return rightLabelPath;
	}

	public static void setRightLabelPath(String rightLabelPath) {
		SdkConfig.rightLabelPath = rightLabelPath;
	}

	public static WebView getWebView() {
		return webView;
	}

	public static void setWebView(WebView webView) {
		SdkConfig.webView = webView;
	}

	public static boolean isSpeedInit() {
		return isSpeedInit;
	}

	public static void setSpeedInit(boolean isSpeedInit) {
		SdkConfig.isSpeedInit = isSpeedInit;
	}

}
