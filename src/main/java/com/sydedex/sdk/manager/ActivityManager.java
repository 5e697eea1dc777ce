package com.sydedex.sdk.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 页面管理: the SDK's own pages, so that they can be closed by class name.
 */
public class ActivityManager {
    private static final List<Activity> activities = new ArrayList<>();

    public static synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Finishes and forgets every held activity of that class.
     */
    public static synchronized void finishActivity(String className) {
        Iterator<Activity> iterator = activities.iterator();
        while (iterator.hasNext()) {
            Activity activity = iterator.next();
            if (activity.getClass().getName().equals(className)) {
                activity.finish();
                iterator.remove();
            }
        }
    }
}
