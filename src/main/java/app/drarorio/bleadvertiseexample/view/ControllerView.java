/*
 * Lets a separate steer image be dragged within this round pad image, and converts its position to
 * and from a 0–256 value per axis, with 128 as the centre. storageOriginPosition works out the
 * radius and the centred origin once, from the pad and steer widths. It reads the steer's width,
 * so setSteer must run first, and it tries again on each later call while both widths are still
 * below 1. moveTo clamps a point to the circle and updates the values; setSteerXPosition and
 * setSteerYPosition map values back to positions.
 */
package app.drarorio.bleadvertiseexample.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import app.drarorio.bleadvertiseexample.R;

public class ControllerView extends AppCompatImageView {

    private static final String TAG = "ControllerView";
    int controllerWidth = 0;
    private ImageView steer;
    private boolean enableTouch = true;
    private Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.g_circle);
    float radius = 0.0f;
    float radiusSquare = 0.0f;
    private boolean recover = false;
    float steerOriginX = 0.0f;
    float steerOriginY = 0.0f;
    int steerWidth = 0;
    /**
     * Steer values on the 0–256 scale, where 128 means the steer is centred on that axis.
     */
    int steerXPosition = 128;
    int steerYPosition = 128;

    public ControllerView(Context context) {
        this(context, null);
    }

    public ControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void moveTo(float x, float y) {
        if (radius < 1e-2 || radiusSquare < 1e-2) {
            return;
        }

        // 判断该点到圆心的距离
        double _x = x - steerOriginX - steerWidth / 2;
        double _y = y - steerOriginY - steerWidth / 2;
        // Squared distance, compared with radiusSquare so that no square root is needed.
        double distance = (_x * _x + _y * _y);

        boolean isInArea = distance <= radiusSquare;
        if (isInArea) {
            steer.setX(x - steerWidth / 2);
            steer.setY(y - steerWidth / 2);
        } else {
            // Outside the circle the steer is pinned to the edge on the line towards the point.
            // Within 0.1 of an axis the slope would blow up, so those cases set the edge point
            // directly.
            if (Math.abs(_x) < 1e-1) {
                // 不在圆内，在y轴上
                if (_y < 0) {
                    steer.setX(steerOriginX);
                    steer.setY(-radius + steerOriginY);
                } else {
                    steer.setX(steerOriginX);
                    steer.setY(radius + steerOriginY);
                }

            } else if (Math.abs(_y) < 1e-1) {
                // 不在圆内，在x轴上
                if (_x < 0) {
                    steer.setX(-radius + steerOriginX);
                    steer.setY(steerOriginY);
                } else {
                    steer.setX(radius + steerOriginX);
                    steer.setY(steerOriginY);
                }
            } else {
                //此点到圆心的连线的斜率
                double K = _y / _x;
                //给出的点经过圆点与边的交点X的坐标
                float edgeX = (float) (radius / Math.sqrt(K * K + 1));
                //给出的点经过圆点与边的交点Y的坐标
                float edgeY = (float) (edgeX * Math.abs(K));
                // edgeX and edgeY are magnitudes, so the signs of _x and _y choose the quadrant.
                // Example: radius 25, _x 30 and _y 40 give K 4/3, edgeX 15 and edgeY 20.
                if (_x < 0) {
                    steer.setX(steerOriginX - edgeX);
                } else {
                    steer.setX(steerOriginX + edgeX);
                }
                if (_y < 0) {
                    steer.setY(steerOriginY - edgeY);
                } else {
                    steer.setY(steerOriginY + edgeY);
                }
            }
        }

        // Maps the steer's left edge from origin−radius..origin+radius onto 0..256. With radius
        // 100, an offset of −100 gives 0 and +100 gives 256.
        float _steerXPosition = (steer.getX() - steerOriginX + radius) * 128 / radius;
        //左上角为（0，0），右下角为（256，256）
        steerXPosition = (int) _steerXPosition;
        // The vertical value is flipped around 257: the top edge gives 257, the centre 129 and the
        // bottom 1.
        float _steerYPosition = 257 - (steer.getY() - steerOriginY + radius) * 128 / radius;
        steerYPosition = (int) _steerYPosition;
    }

    private void storageOriginPosition() {
        // Measures only once: as soon as either width has been stored, it returns at once.
        if (controllerWidth >= 1 || steerWidth >= 1) {
            return;
        }
        //取得唯一的长度大小
        controllerWidth = getWidth();
        steerWidth = steer.getWidth();
        //两数相除除不尽的情况下也把小数点去掉了
        radius = (controllerWidth - steerWidth) / 2;
        radiusSquare = radius * radius;
        // The origin is the steer's top-left corner when it is centred, offset from this view's
        // own x and y. Example: a pad 301 wide and a steer 100 wide give (301−100)/2 = 100 in int
        // arithmetic.
        steerOriginX = this.getX() + radius;
        steerOriginY = this.getY() + radius;

        Log.e(TAG,
              "storageOriginPosition() - radius=" + radius + ", controllerWidth=" + controllerWidth
              + ", steerWidth=" + steerWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size is always the pad bitmap's pixel size; the parent's measure specs are
        // ignored.
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        setMeasuredDimension(width, height);
    }

    public void restorePosition() {
        storageOriginPosition();
        // With recover set, both axes return to the centre; otherwise only x is recentred and y
        // stays where it is.
        if (recover) {
            steer.setX(steerOriginX);
            steer.setY(steerOriginY);
        } else {
            steer.setX(steerOriginX);
        }
    }

    public void setRecover(boolean recover) {
        storageOriginPosition();
        this.recover = recover;
    }

    public void setSteer(ImageView steer) {
        this.steer = steer;
        storageOriginPosition();
    }

    public void setSteerXPosition(int controlPosition) {
        // Inverse of the x mapping: with radius 100, 0 gives origin−100, 128 gives origin and 256
        // gives origin+100.
        float value = radius * controlPosition / 128 - radius + steerOriginX;
        steer.setX(value);
        steerXPosition = controlPosition;
    }

    public void setSteerYPosition(int controlPosition) {
        // Same mapping as for x, so larger values place the steer lower.
        float value = radius * controlPosition / 128 - radius + steerOriginY;
        steer.setY(value);
        steerYPosition = controlPosition;
    }

}
