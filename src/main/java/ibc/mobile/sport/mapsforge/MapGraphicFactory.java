/*
 * Turns Android Drawables into mapsforge Bitmaps for map markers, optionally turned by a direction
 * in degrees, given a text label centred under the icon, or both. Every converter first rasterises
 * the drawable: a BitmapDrawable's own bitmap is used directly, and any other drawable is painted
 * at its intrinsic size into a new ARGB_8888 bitmap. The result is then composed onto a fresh
 * transparent canvas. The label converters measure the text first, size the canvas to the wider of
 * icon and text plus the text height, and draw the icon at the top and the outlined text along the
 * bottom. No state is shared between calls except the constant configs; getColor separately maps
 * mapsforge colours to Android colour ints.
 */
package ibc.mobile.sport.mapsforge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import ibc.mobile.sport.R;

import org.mapsforge.core.graphics.Color;
import org.mapsforge.map.android.graphics.AndroidBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class MapGraphicFactory {

    /**
     * Returns a BitmapDrawable's bitmap as is; any other drawable is painted into a new
     * transparent bitmap of its intrinsic size. A drawable that reports no intrinsic size (-1)
     * makes createBitmap throw. The drawable's bounds are saved and put back, so its placement
     * anywhere else is unchanged after the draw.
     */
    public static Bitmap convertToAndroidBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            bitmap = Bitmap.createBitmap(width, height, AndroidGraphicFactory.TRANSPARENT_BITMAP);
            Canvas canvas = new Canvas(bitmap);
            // take into account the bounds to allow for drawing by offset
            Rect rectBounds = drawable.getBounds();
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            drawable.setBounds(rectBounds);
        }
        return bitmap;
    }

    /**
     * Wraps the raster from convertToAndroidBitmap in mapsforge's AndroidBitmap so it can serve as
     * a marker image.
     */
    public static org.mapsforge.core.graphics.Bitmap convertToBitmap(Drawable drawable) {
        return new AndroidBitmap(MapGraphicFactory.convertToAndroidBitmap(drawable));
    }


    /**
     * Draws the drawable through the given Paint, so the paint's alpha, colour filter or transfer
     * mode is baked into the pixels of the copy. Rasterising goes through mapsforge's
     * AndroidGraphicFactory rather than this class's own converter.
     */
    public static org.mapsforge.core.graphics.Bitmap convertToBitmap(Drawable drawable, Paint paint) {
        Bitmap androidBitmap = AndroidGraphicFactory.convertToAndroidBitmap(drawable);
        // A Canvas needs a mutable bitmap, so a new mutable ARGB_8888 bitmap is made. This also
        // leaves the drawable's own bitmap untouched.
        Bitmap bitmap = Bitmap.createBitmap(androidBitmap.getWidth(), androidBitmap.getHeight(), AndroidGraphicFactory.TRANSPARENT_BITMAP);
        Canvas canvas = new Canvas(bitmap);
        // The copy has the source's size and is drawn at the origin, so only the paint changes the
        // pixels.
        canvas.drawBitmap(androidBitmap, 0, 0, paint);
        return new AndroidBitmap(bitmap);
    }

    /**
     * RGB_565 has no alpha channel and uses two bytes per pixel.
     */
    public static final Bitmap.Config NON_TRANSPARENT_BITMAP = Bitmap.Config.RGB_565;

    /**
     * ARGB_8888 keeps a full alpha channel; the converters below use it when they rasterise a
     * non-bitmap drawable.
     */
    public static final Bitmap.Config TRANSPARENT_BITMAP = Bitmap.Config.ARGB_8888;

    /**
     * ALPHA_8 stores only an alpha value per pixel.
     */
    public static final Bitmap.Config MONO_ALPHA_BITMAP = Bitmap.Config.ALPHA_8;

    /**
     * Pixels reserved below the label baseline in the themed-label converters: the canvas gets
     * this many extra rows and the baseline sits this far above the bottom edge.
     */
    private static final int TEXT_HEIGHT_ADJUST = 9;

    /**
     * Returns the icon turned clockwise by direction degrees, drawn on a transparent square canvas
     * whose side is the icon's longer edge.
     */
    public static org.mapsforge.core.graphics.Bitmap convertToBitmap(Drawable drawable, Context context, Float direction) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            bitmap = Bitmap.createBitmap(width, height, TRANSPARENT_BITMAP);
            Canvas canvas = new Canvas(bitmap);
            // take into account the bounds to allow for drawing by offset
            Rect rectBounds = drawable.getBounds();
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            drawable.setBounds(rectBounds);
        }

        // ensure a square canvas for rotation to avoid clipping
        int width = bitmap.getWidth();
        // Example: a 40x60 icon gives a side of 60.
        if (bitmap.getHeight() > width) {
            width = bitmap.getHeight();
        }

        // Create a rotated copy of the input bitmap
        Bitmap rotatedBitmap = Bitmap.createBitmap(width, width, bitmap.getConfig());
        Canvas rotatedCanvas = new Canvas(rotatedBitmap);
        Matrix rotMatrix = new Matrix();
        // The icon is first moved to the centre of the square, then turned about the square's
        // centre. For 40x60 into 60x60, the shift is (30-20, 30-30) = (10, 0) and the pivot is
        // (30, 30). Integer division drops half pixels for odd sizes.
        rotMatrix.postTranslate(rotatedBitmap.getWidth() / 2 - bitmap.getWidth() / 2, rotatedBitmap.getHeight() / 2 - bitmap.getHeight() / 2);
        // Matrix.postRotate takes degrees and turns clockwise about the square's centre. A null
        // direction throws when unboxed.
        rotMatrix.postRotate(direction, rotatedBitmap.getWidth() / 2, rotatedBitmap.getHeight() / 2);
        rotatedCanvas.drawBitmap(bitmap, rotMatrix, new Paint());


        // return a BitmapDrawable to support label positioning
        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), rotatedBitmap);
        // The bounds centre the drawable on the origin in both directions. For a 60x60 square,
        // w=60, h=-30 and H=30, giving (-30,-30,30,30). Only the bitmap is then wrapped for
        // mapsforge.
        int w = bitmapDrawable.getIntrinsicWidth();
        int h = rotatedBitmap.getHeight() / -2;
        int H = h + bitmapDrawable.getIntrinsicHeight();
        bitmapDrawable.setBounds(w / -2, h, w / 2, H);
        return new AndroidBitmap(bitmapDrawable.getBitmap());
    }

    /**
     * Draws the icon with the label below it, both centred horizontally. A one-pixel outline uses
     * the theme colour colorOnPrimary and the text uses colorOnSecondary, at size 16 scaled by
     * display density.
     */
    public static org.mapsforge.core.graphics.Bitmap convertToBitmap(Drawable drawable, Context context, String label) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            bitmap = Bitmap.createBitmap(width, height, TRANSPARENT_BITMAP);
            Canvas canvas = new Canvas(bitmap);
            // take into account the bounds to allow for drawing by offset
            Rect rectBounds = drawable.getBounds();
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            drawable.setBounds(rectBounds);
        }


        Typeface robotoBoldTypeface = Typeface.create("Arial", Typeface.BOLD);
        // Create label outline text paint
        Paint textInvert = new Paint(Paint.ANTI_ALIAS_FLAG);
        textInvert.setTypeface(robotoBoldTypeface);
        textInvert.setColor(ContextCompat.getColor(context, R.color.colorOnPrimary));
        // Density turns 16 into device pixels, e.g. 32 px at density 2.
        float textScale = context.getResources().getDisplayMetrics().density;
        float textSize = 16;
        textInvert.setTextSize(textSize * textScale);
        // Create label text paint
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTypeface(robotoBoldTypeface);
        text.setColor(ContextCompat.getColor(context, R.color.colorOnSecondary));
        text.setTextSize(textSize * textScale);

        // resize and copy bitmap to wider canvas
        Rect textBounds = new Rect();
        // getTextBounds gives the tight box around the glyphs, which sets both the canvas width
        // and the room for text. label must be non-null, since length() is called on it.
        text.getTextBounds(label, 0, label.length(), textBounds);

        int width = bitmap.getWidth();
        if (textBounds.width() > width) {
            width = textBounds.width();
        }
        // Example: a 48x48 icon and 60x20 text bounds give a 60x77 canvas.
        int height = bitmap.getHeight() + textBounds.height() + TEXT_HEIGHT_ADJUST;

        Bitmap resizedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        resizedBitmap.eraseColor(android.graphics.Color.TRANSPARENT);

        Canvas c = new Canvas(resizedBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        Matrix postMatrix = new Matrix();
        // Centres the icon at the top: with a 60-wide canvas and a 48-wide icon, the shift is
        // 30-24=6.
        int deltaX = resizedBitmap.getWidth() / 2 - bitmap.getWidth() / 2;
        postMatrix.postTranslate(deltaX, 0);
        c.drawBitmap(bitmap, postMatrix, paint);

        // draw text to canvas
        deltaX = resizedBitmap.getWidth() / 2 - (textBounds.width()) / 2;
        int deltaY = resizedBitmap.getHeight() - TEXT_HEIGHT_ADJUST;
        // Four diagonal one-pixel copies in the outline colour form a halo. The main text is drawn
        // last so it sits on top of them.
        c.drawText(label, deltaX + 1, deltaY + 1, textInvert);
        c.drawText(label, deltaX + 1, deltaY - 1, textInvert);
        c.drawText(label, deltaX - 1, deltaY + 1, textInvert);
        c.drawText(label, deltaX - 1, deltaY - 1, textInvert);
        c.drawText(label, deltaX, deltaY, text);


        // return a BitmapDrawable to support label positioning
        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), resizedBitmap);
        int w = bitmapDrawable.getIntrinsicWidth();
        // The top is minus half the icon height, not the canvas height, so the icon's vertical
        // centre lands on the origin and the label hangs below it. In the example the bounds are
        // (-30,-24,30,53).
        int h = bitmap.getHeight() / -2;
        int H = h + bitmapDrawable.getIntrinsicHeight();
        bitmapDrawable.setBounds(w / -2, h, w / 2, H);

        return new AndroidBitmap(bitmapDrawable.getBitmap());
    }

    /**
     * Uses the same layout as the themed-label converter, but the caller picks the text colour and
     * size (multiplied by density). The outline is always white, and no extra rows are kept below
     * the baseline.
     */
    public static org.mapsforge.core.graphics.Bitmap convertToBitmap(Drawable drawable, Context context, String label, int textColor, float textSize) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            bitmap = Bitmap.createBitmap(width, height, TRANSPARENT_BITMAP);
            Canvas canvas = new Canvas(bitmap);
            // take into account the bounds to allow for drawing by offset
            Rect rectBounds = drawable.getBounds();
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            drawable.setBounds(rectBounds);
        }


        Typeface robotoBoldTypeface = Typeface.create("Arial", Typeface.BOLD);
        // Create label outline text paint
        Paint textInvert = new Paint(Paint.ANTI_ALIAS_FLAG);
        textInvert.setTypeface(robotoBoldTypeface);
        textInvert.setColor(android.graphics.Color.WHITE);
        float textScale = context.getResources().getDisplayMetrics().density;
        textInvert.setTextSize(textSize * textScale);
        // Create label text paint
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTypeface(robotoBoldTypeface);
        text.setColor(textColor);
        text.setTextSize(textSize * textScale);

        // resize and copy bitmap to wider canvas
        Rect textBounds = new Rect();
        text.getTextBounds(label, 0, label.length(), textBounds);

        int width = bitmap.getWidth();
        if (textBounds.width() > width) {
            width = textBounds.width();
        }
        // The height is the icon plus the text box height only, e.g. 48 + 20 = 68.
        int height = bitmap.getHeight() + textBounds.height();

        Bitmap resizedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        resizedBitmap.eraseColor(android.graphics.Color.TRANSPARENT);

        Canvas c = new Canvas(resizedBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        Matrix postMatrix = new Matrix();
        int deltaX = resizedBitmap.getWidth() / 2 - bitmap.getWidth() / 2;
        postMatrix.postTranslate(deltaX, 0);
        c.drawBitmap(bitmap, postMatrix, paint);

        // draw text to canvas
        deltaX = resizedBitmap.getWidth() / 2 - (textBounds.width()) / 2;
        // The baseline sits on the bottom edge of the canvas.
        int deltaY = resizedBitmap.getHeight();
        c.drawText(label, deltaX + 1, deltaY + 1, textInvert);
        c.drawText(label, deltaX + 1, deltaY - 1, textInvert);
        c.drawText(label, deltaX - 1, deltaY + 1, textInvert);
        c.drawText(label, deltaX - 1, deltaY - 1, textInvert);
        c.drawText(label, deltaX, deltaY, text);


        // return a BitmapDrawable to support label positioning
        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), resizedBitmap);
        int w = bitmapDrawable.getIntrinsicWidth();
        int h = bitmap.getHeight() / -2;
        int H = h + bitmapDrawable.getIntrinsicHeight();
        bitmapDrawable.setBounds(w / -2, h, w / 2, H);

        return new AndroidBitmap(bitmapDrawable.getBitmap());
    }


    /**
     * Rotates the icon, then adds the themed label below it as the label-only converter does.
     * Unlike the direction-only converter, the rotated copy keeps the icon's own size, so anything
     * that turns past its edges is not drawn.
     */
    public static org.mapsforge.core.graphics.Bitmap convertToBitmap(Drawable drawable, Context context, Float direction, String label) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            bitmap = Bitmap.createBitmap(width, height, TRANSPARENT_BITMAP);
            Canvas canvas = new Canvas(bitmap);
            // take into account the bounds to allow for drawing by offset
            Rect rectBounds = drawable.getBounds();
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            drawable.setBounds(rectBounds);
        }

        // Create a rotated copy of the input bitmap
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas rotatedCanvas = new Canvas(rotatedBitmap);
        Matrix rotMatrix = new Matrix();
        // setRotate replaces any earlier transform and turns the icon clockwise by direction
        // degrees about its centre. A null direction throws when unboxed.
        rotMatrix.setRotate(direction, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        rotatedCanvas.drawBitmap(bitmap, rotMatrix, new Paint(Paint.ANTI_ALIAS_FLAG));


        // Create label outline text paint
        Paint textInvert = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface robotoBoldTypeface = Typeface.create("Arial", Typeface.BOLD);
        textInvert.setTypeface(robotoBoldTypeface);
        textInvert.setColor(ContextCompat.getColor(context, R.color.colorOnPrimary));
        float textScale = context.getResources().getDisplayMetrics().density;
        float textSize = 16;
        textInvert.setTextSize(textSize * textScale);
        // Create label text paint
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTypeface(robotoBoldTypeface);
        text.setColor(ContextCompat.getColor(context, R.color.colorOnSecondary));
        text.setTextSize(textSize * textScale);

        // resize and copy bitmap to wider canvas
        Rect textBounds = new Rect();
        text.getTextBounds(label, 0, label.length(), textBounds);

        int resizedWidth = rotatedBitmap.getWidth();
        if (textBounds.width() > resizedWidth) {
            resizedWidth = textBounds.width();
        }
        // Sized from the rotated copy, which has the same dimensions as the source icon.
        int resizedHeight = rotatedBitmap.getHeight() + textBounds.height() + TEXT_HEIGHT_ADJUST;

        Bitmap resizedBitmap = Bitmap.createBitmap(resizedWidth, resizedHeight, Bitmap.Config.ARGB_8888);
        resizedBitmap.eraseColor(android.graphics.Color.TRANSPARENT);

        Canvas c = new Canvas(resizedBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        Matrix postMatrix = new Matrix();
        int deltaX = resizedBitmap.getWidth() / 2 - rotatedBitmap.getWidth() / 2;
        postMatrix.postTranslate(deltaX, 0);
        c.drawBitmap(rotatedBitmap, postMatrix, paint);

        // draw text to canvas
        deltaX = resizedBitmap.getWidth() / 2 - (textBounds.width()) / 2;
        int deltaY = resizedBitmap.getHeight() - TEXT_HEIGHT_ADJUST;
        c.drawText(label, deltaX + 1, deltaY + 1, textInvert);
        c.drawText(label, deltaX + 1, deltaY - 1, textInvert);
        c.drawText(label, deltaX - 1, deltaY + 1, textInvert);
        c.drawText(label, deltaX - 1, deltaY - 1, textInvert);
        c.drawText(label, deltaX, deltaY, text);


        // return a BitmapDrawable to support label positioning
        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), resizedBitmap);
        int w = bitmapDrawable.getIntrinsicWidth();
        // The top is at minus half the icon height, which centres the rotated icon vertically on
        // the origin.
        int h = rotatedBitmap.getHeight() / -2;
        int H = h + bitmapDrawable.getIntrinsicHeight();
        bitmapDrawable.setBounds(w / -2, h, w / 2, H);

        return new AndroidBitmap(bitmapDrawable.getBitmap());
    }

    /**
     * Maps the six mapsforge Color constants handled here to Android colour ints. Any other
     * constant falls through to the IllegalArgumentException, and a null color throws
     * NullPointerException at the switch.
     */
    static int getColor(Color color) {
        switch (color) {
            case BLACK:
                return android.graphics.Color.BLACK;
            case BLUE:
                return android.graphics.Color.BLUE;
            case GREEN:
                return android.graphics.Color.GREEN;
            case RED:
                return android.graphics.Color.RED;
            case TRANSPARENT:
                return android.graphics.Color.TRANSPARENT;
            case WHITE:
                return android.graphics.Color.WHITE;
        }
        throw new IllegalArgumentException("unknown color: " + color);
    }
}
