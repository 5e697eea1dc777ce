/*
 * Static helpers that read the screen's pixel width and height from the context's display metrics
 * and convert dip values to pixels.
 */
package com.sydedex.sdk.tool;

import android.content.Context;

public class ScreenTool {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dipTopx(Context context, float dip) {
        // Adding 0.5 before the int cast rounds a positive result to the nearest pixel. For
        // example, 3 dip at density 1.5 gives 4.5 + 0.5, which casts to 5.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5F);
    }
}
