/*
 * Glide calls transform with the decoded image. It returns a square bitmap whose side is the
 * source's shorter side, with the centred part of the source painted inside a circle and the
 * corners left undrawn. outWidth and outHeight are ignored, so the result is not scaled here.
 */
package com.selvonor.handprogramlession.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * 圆形头像：把图片居中裁成正方形再切成圆形
 */
public class AvatarTransform extends BitmapTransformation {

    public AvatarTransform(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The largest centred square, e.g. 200x120 keeps the 120x120 middle.
        int size = Math.min(toTransform.getWidth(), toTransform.getHeight());
        // x and y are the crop's top-left corner in the source. For 200x120, x = 40 and y = 0.
        int x = (toTransform.getWidth() - size) / 2;
        int y = (toTransform.getHeight() - size) / 2;

        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // The shader samples the source from its own origin. Translating it by -x, -y puts the
        // centred square under canvas point 0,0, so source column 40 lands at canvas x 0.
        if (x != 0 || y != 0) {
            Matrix matrix = new Matrix();
            matrix.setTranslate(-x, -y);
            shader.setLocalMatrix(matrix);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);

        Canvas canvas = new Canvas(result);
        // A circle of radius size/2 centred at (size/2, size/2) touches all four edges. A 120
        // square gives radius 60.
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        return result;
    }

    @Override
    public String getId() {
        // Glide keys its cache on this id, so it names the class and nothing else.
        return getClass().getName();
    }
}
