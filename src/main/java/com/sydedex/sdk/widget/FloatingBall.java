/*
 * Draws a square icon of 40 dp and passes touch and configuration changes to callbacks its owner
 * sets. The image is chosen once in init: first the configured file, then the bundled asset, then
 * the app's launcher icon. It is scaled to the view's size, and onMeasure and onDraw use that
 * fixed size with no regard to the layout.
 */
package com.sydedex.sdk.widget;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.sydedex.sdk.config.SdkConfig;
import com.sydedex.sdk.tool.BeanTool;
import com.sydedex.sdk.tool.ScreenTool;

public class FloatingBall extends View{

    /**
     * Placeholder sizes; init replaces both with 40 dp before the first measure.
     */
    private int width = 150;
    private int height = 150;

    private Activity activity;

    private Paint ballPaint;
    private Bitmap bitmap;
    private Rect rect;

    private OnTouchEventCallback onTouchEventCallback;
    private onConfigurationChangedCallback onConfigurationChangedCallback;

    public FloatingBall(Activity activity) {
        super(activity);
        this.activity = activity;
        init();
    }

    private void init(){
        width = ScreenTool.dipTopx(activity,40);
        height = width;
        ballPaint = new Paint();
        Bitmap src = null;
        try {
            src = BitmapFactory.decodeFile(SdkConfig.getBallPath());
        }catch (Exception e){
            e.printStackTrace();
        }
        // decodeFile returns null for a missing or undecodable file, which moves on to the next
        // source.
        if (src == null){
            try {
                src = BeanTool.getBitmapForAssets(activity,"icon_ball.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (src == null){
            src = BeanTool.getLauncherBitmap(activity);
        }
        bitmap = Bitmap.createScaledBitmap(src,width,height,true);
        // An image already of the ball's size comes back as it is, and is kept for drawing.
        if (src != bitmap){
            src.recycle();
        }
        // Same rectangle as source and destination, so the bitmap is drawn whole at the top-left
        // corner without further scaling.
        rect  = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(width,height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap,rect,rect,ballPaint);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The owner hears of the change before View's own handling runs.
        if (onConfigurationChangedCallback != null){
            onConfigurationChangedCallback.onConfigurationChanged(newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onTouchEventCallback != null){
            int num = onTouchEventCallback.onTouchEvent(event);
            // -1 means the callback has handled the event, and it is consumed; any other value
            // lets View handle it as usual.
            if (num == -1){
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    public void setOnTouchEventCallback(OnTouchEventCallback onTouchEventCallback) {
        this.onTouchEventCallback = onTouchEventCallback;
    }

    public void setOnConfigurationChangedCallback(FloatingBall.onConfigurationChangedCallback onConfigurationChangedCallback) {
        this.onConfigurationChangedCallback = onConfigurationChangedCallback;
    }

    /**
     * Return -1 to consume the touch event.
     */
    public interface OnTouchEventCallback{
        int onTouchEvent(MotionEvent event);
    }

    public interface onConfigurationChangedCallback{
        void onConfigurationChanged(Configuration newConfig);
    }
}
