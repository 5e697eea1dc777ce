/*
 * Detects shakes from the accelerometer; on a shake it notifies a listener and may show the
 * floating ball. init stores the Context and creates the shared instance. start registers that
 * instance for accelerometer events at game rate and stop unregisters it; both return at once if
 * init has not run. Each event arriving at least 50 ms after the last accepted one is compared
 * with the previous reading, and the size of the change is turned into a speed and tested against
 * 5000. All fields are static, so the readings and listener are shared across instances.
 */
package com.sydedex.sdk.helper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.sydedex.sdk.config.SdkConfig;
import com.sydedex.sdk.listener.OnShakeListener;
import com.sydedex.sdk.manager.MyWindowManager;
import com.sydedex.sdk.repository.SydeDexSdkRepository;

public class SensorManagerHelper implements SensorEventListener {
	/**
	 * speed shreshold judge shake is 5000
	 */
	private static final int SPEED_SHRESHOLD = 5000;

	/**
	 * update Interval Time is 50ms
	 */
	private static final int UPTATE_INTERVAL_TIME = 50;

	private static SensorManager sensorManager;

	private static Sensor sensor;

	private static OnShakeListener onShakeListener;

	private static Context context;

	/**
	 * x、y、z上次的数值
	 */
	private static float lastX;
	private static float lastY;
	private static float lastZ;

	/**
	 * 时间
	 */
	private static long lastUpdateTime;

	private static SensorManagerHelper instance = null;
	
	private static boolean isInit = false; 

	public static void init(Context ctx) {
		context = ctx;
		isInit = true;
		instance = new SensorManagerHelper();
	}

	/**
	 * Before init, each call returns a new instance whose start and stop do nothing. After init,
	 * every call returns the same instance, so stop unregisters the object that start registered.
	 */
	public static SensorManagerHelper getInstance() {
		if (!isInit) {
			return new SensorManagerHelper();
		}
		
		return instance;
	}

	public void start() {
		if (!isInit) {
			return;// 没有init if init必须传Context进来，不然就是非法使用
		}

		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			sensor = sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		// Nothing is registered when the device has no accelerometer or no SensorManager, and
		// onSensorChanged is then never called.
		if (sensor != null) {
			sensorManager.registerListener(this, sensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stop() {
		if (!isInit) {
			return;// 没有init if init必须传Context进来，不然就是非法使用
		}
		sensorManager.unregisterListener(this);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentUpdateTime = System.currentTimeMillis();
		long timeInterval = currentUpdateTime - lastUpdateTime;
		// Drops events that arrive within 50 ms of the last accepted one. This also keeps
		// timeInterval at 50 or more, so the speed division below never divides by zero.
		if (timeInterval < UPTATE_INTERVAL_TIME) {
			return;
		}
		lastUpdateTime = currentUpdateTime;

		// 传入的用于保存加速度传感器x、y、z三个方向上的数值的数组
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		// 获得x,y,z的变化值
		float deltaX = x - lastX;
		float deltaY = y - lastY;
		float deltaZ = z - lastZ;

		lastX = x;
		lastY = y;
		lastZ = z;

		// Worked example over 50 ms with deltas 3, 4, 0: sqrt(25)=5, then 5/50*10000=1000, which
		// is below the threshold. With deltas 15, 20, 0: 25/50*10000=5000, which counts as a
		// shake. On the first event lastUpdateTime is 0, so the interval is huge and the speed
		// near zero; that event only seeds the last values.
		double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ
				* deltaZ)
				/ timeInterval * 10000;
		// 达到速度阀值，发出提示
		if (speed >= SPEED_SHRESHOLD) {
			if (onShakeListener != null) {
				onShakeListener.onShake();
			}
			// The ball is shown only when the main view is hidden, the user is logged in (which by
			// SdkConfig.isLogged also needs init), the ball is not already showing, and the
			// repository allows the buoy. The user display flag is set before showBall runs.
			if (!SdkConfig.isShowingMainView() && SdkConfig.isLogged()
					&& !SdkConfig.isShowingBall()
					&& SydeDexSdkRepository.getInstance().isDisplayBuoy()) {
				SydeDexSdkRepository.getInstance().setUserDisplayBuoy(true);
				MyWindowManager.showBall(SdkConfig.getBallX(),
						SdkConfig.getBallY());
			}
		}
	}
}
