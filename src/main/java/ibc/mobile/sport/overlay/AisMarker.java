/*
 * Map marker that draws a vessel icon turned to its heading and, when a label is set, a name tag
 * on a half-transparent white box below it. The tag stays level while the map rotates. draw
 * projects the marker's position to pixels for the current zoom, draws the rotated bitmap, then
 * counter-rotates the canvas for the text. Each marker is keyed either by an mmsi or by a token,
 * depending on which constructor built it.
 */
package ibc.mobile.sport.overlay;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import ibc.mobile.sport.Interfaces.MmsiInterface;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

public class AisMarker extends Marker implements MmsiInterface {
    private int mmsi; // MMSI号
    private String token;
    private String label; // 船名
    private float heading; // 航向
    /**
     * Both paints and the bounds rect are static and shared by every marker; textBounds is
     * refilled on each draw before it is read.
     */
    private static final Paint textPaint = createTextPaint();
    private static final Paint bgPaint = createBgPaint();
    private static final Rect textBounds = new Rect();

    /**
     * 创建文本绘制画笔
     */
    private static Paint createTextPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(36f);
        p.setTextAlign(Paint.Align.CENTER);
        p.setFakeBoldText(true);
        return p;
    }

    /**
     * 创建背景绘制画笔
     */
    private static Paint createBgPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);                         // 抗锯齿，使绘制更平滑
        p.setColor(Color.argb(180, 255, 255, 255));       // 设置半透明白色 (ARGB)
        p.setStyle(Paint.Style.FILL);                                       // 填充样式，表示绘制实心图形
        return p;
    }

    /**
     * This constructor leaves token null and the other leaves mmsi at 0, so callers should read
     * whichever key matches how the marker was built.
     */
    public AisMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset, int mmsi, String label, float heading) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
        this.mmsi = mmsi;
        this.label = label;
        this.heading = heading;
    }

    public AisMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset, String label, float heading, String token) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
        this.token = token;
        this.label = label;
        this.heading = heading;
    }

    /**
     * Takes effect on the next draw; the value is passed straight to Canvas.rotate, so it is in
     * degrees, clockwise on screen.
     */
    public void setHeading(float heading) {
        this.heading = heading;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas,
                                  Point topLeftPoint, Rotation rotation) {
        android.graphics.Canvas androidCanvas = AndroidGraphicFactory.getCanvas(canvas);    // 将 MapsForge 的 Canvas 转换为 Android 的 Canvas
        float rotationDegrees = (rotation != null) ? rotation.degrees : 0f;                 // 获取地图旋转角度，若为空则默认为 0 度
        float x, y;

        // 计算地图全局尺寸（像素单位）
        long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());

        // 将经纬度转换为墨卡托矩形投影系下的像素 X 坐标
        double pixelX = MercatorProjection.longitudeToPixelX(this.getLatLong().longitude, mapSize);

        // 将经纬度转换为墨卡托矩形投影系下的像素 Y 坐标
        double pixelY = MercatorProjection.latitudeToPixelY(this.getLatLong().latitude, mapSize);

        // Gives the pixel position relative to the top-left of the drawn area; for example, pixelX
        // 1000 with topLeftPoint.x 800 gives x = 200.
        x = (float) (pixelX - topLeftPoint.x);
        y = (float) (pixelY - topLeftPoint.y);

        // 1. 绘制图标
        androidCanvas.save();                                               // 保存画布当前状态
        // Rotation is around the marker point, so the bitmap spins in place; the save and restore
        // keep the rotation from carrying over to the label.
        androidCanvas.rotate(this.heading, x, y);                    // rotate Marker picture
        Bitmap mfBitmap = this.getBitmap();                                 // 获取当前 Marker 的 Bitmap 图标
        if (mfBitmap != null) {
            android.graphics.Bitmap bitmap = AndroidGraphicFactory.getBitmap(mfBitmap); // 转换为 Android 的 Bitmap
            if (bitmap != null && !bitmap.isRecycled()) {                   // 防御：确保 Bitmap 有效
                // Centers the bitmap on the point, then shifts it by the marker offsets; a 40 by
                // 40 bitmap with zero offsets spans x-20 to x+20.
                androidCanvas.drawBitmap(bitmap,                      // bitmap
                    x - (float) mfBitmap.getWidth() / 2 + getHorizontalOffset(),     // left     -> x
                    y - (float) mfBitmap.getHeight() / 2 + getVerticalOffset(),      // top      -> y
                    null);                                        // paint
            }
        }
        androidCanvas.restore();                                            // 恢复画布状态

        // 2. 绘制船名
        // Skip if label is empty
        if (this.label == null || this.label.isEmpty()) {
            // Without a label no background box is drawn either, only the icon.
            return;
        }

        androidCanvas.save();                                               // 保存画布当前状态
        // rotationDegrees is 0 when no rotation is passed, which makes this rotation a no-op.
        androidCanvas.rotate(-rotationDegrees, x, y);            // undo map rotation so the text stays horizontal

        // 布局：标签位于 Marker 下方
        // 若无图标，则偏移量设为较小值以避免空白
        float textY = y + ((mfBitmap != null) ? (float) mfBitmap.getHeight() / 2 + 25f : 30f);      // text position

        // Cache text bounds and draw background with cached Paint
        textPaint.getTextBounds(this.label, 0, this.label.length(), textBounds);
        // textY is the text baseline: half the bitmap height plus 25 below the point, or 30 below
        // it without a bitmap, so a 40 px bitmap puts it at y+45. getTextBounds measures relative
        // to that baseline, with a negative top, so the box pads the centered text by 8 px on each
        // side and 4 px above and below. For example, a label 100 px wide gets a box from x-58 to
        // x+58.
        androidCanvas.drawRect(
            x - (float) textBounds.width() / 2 - 8f,            // left
            textBounds.top + textY - 4f,                               // top
            (float) textBounds.width() / 2 + x + 8f,            // right
            textBounds.bottom + textY + 4f,                            // bottom
            bgPaint                                                         // 使用缓存的背景 Paint
        );

        // 绘制文字
        androidCanvas.drawText(this.label, x, textY, textPaint); // 绘制文字
        // Undoes the counter-rotation so later layers draw on an unchanged canvas.
        androidCanvas.restore();                                            // 恢复画布状态
    }

    @Override
    public int getMmsi() { return mmsi; }

    public String getToken() { return token; }
}
