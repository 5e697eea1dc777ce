/*
 * Shows a short caption, centred in white 10 sp text, over an image background of 60 × 20 dp. The
 * background comes from a configured file, else a bundled asset, else the launcher icon, and is
 * scaled to that size. setPosition repeats this for the left or right image, and setLabelType
 * swaps between two captions. The image background is set only on Android 4.1 and later.
 */
package com.sydedex.sdk.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.sydedex.sdk.config.SdkConfig;
import com.sydedex.sdk.tool.BeanTool;
import com.sydedex.sdk.tool.ScreenTool;

@SuppressLint("AppCompatCustomView")
public class FloatingLabel extends TextView {

    private int width = 150;
    private int height = 150;

    private Bitmap bitmap;

    /**
     * Assigned after init, so init works from its parameter; setPosition relies on this field.
     */
    private Context context;

    public FloatingLabel(Context context) {
        super(context);
        init(context);
        this.context = context;
    }

    private void init(Context context){
        width = ScreenTool.dipTopx(context,60);
        // A 3:1 box, for example about 180 × 60 px at 3 pixels per dp.
        height = ScreenTool.dipTopx(context,20);
        Bitmap src = null;
        try {
            src = BitmapFactory.decodeFile(SdkConfig.getLeftLabelPath());
        }catch (Exception e){
            e.printStackTrace();
        }
        if (src == null){
            try {
                src = BeanTool.getBitmapForAssets(context,"icon_left_label.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (src == null){
            src = BeanTool.getLauncherBitmap(context);
        }
        bitmap = Bitmap.createScaledBitmap(src,width,height,true);
        // Below Android 4.1 the scaled bitmap is made but no background is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(new BitmapDrawable(bitmap));
        }
        setText("申请返利");
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setTextColor(Color.WHITE);
        // An image already of the label's size comes back as it is, and is the background.
        if (src != bitmap){
            src.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Layout size is ignored; the label is always 60 × 20 dp.
        setMeasuredDimension(width,height);
    }

    /**
     * @param position 0 为左边，1 为右边
     */
    public void setPosition(int position){
        Bitmap src = null;
        try {
            // 0 selects the left image; any other value selects the right one.
            if (position == 0) {
                src = BitmapFactory.decodeFile(SdkConfig.getLeftLabelPath());
            }else {
                src = BitmapFactory.decodeFile(SdkConfig.getRightLabelPath());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        if (src == null){
            try {
                src = BeanTool.getBitmapForAssets(context,position == 0 ? "icon_left_label.png" : "icon_right_label.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (src == null){
            src = BeanTool.getLauncherBitmap(context);
        }
        bitmap = Bitmap.createScaledBitmap(src,width,height,true);
        if (src != bitmap){
            src.recycle();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(new BitmapDrawable(bitmap));
        }
        invalidate();
    }

    public void setLabelType(int labelType){
        // 0 shows the first caption, the same one init sets; any other value shows the second.
        if (labelType == 0){
            setText("申请返利");
        }else {
            setText("未读消息");
        }
    }

}
