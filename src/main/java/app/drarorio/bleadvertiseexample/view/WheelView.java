/*
 * Draws a scaled bitmap as a steering wheel that the user turns by dragging around its center, and
 * reports which way it is turned. Measuring loads and scales the image and creates the rotation
 * matrix, and drawing paints the image through that matrix. Touch handling turns finger positions
 * into angles with getDegrees, adds up the turn within 60 degrees either side, and rotates the
 * matrix by each accepted step. Releasing or cancelling the gesture, or touching while disabled,
 * rotates the matrix back by the net turn and reports the forward direction to the listener.
 */
package app.drarorio.bleadvertiseexample.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.drarorio.bleadvertiseexample.R;

public class WheelView extends View {
    private static final String TAG = "WheelView";

    /**
     * The sign of each value matches the sign of the accumulated turn: negative for
     * counterclockwise on screen, positive for clockwise.
     */
    public static final int DIRECTION_LEFT = -1;
    public static final int DIRECTION_FORWARD = 0;
    public static final int DIRECTION_RIGHT = 1;

    /**
     * onDown fires on press. onDirectionChanged fires during moves only when the direction
     * changes, and always with forward on release, before onUp. onCantTouch fires for every event
     * while touching is disabled.
     */
    public interface OnWheelListener {
        public void onDown();
        public void onUp();
        public void onDirectionChanged(int direction);
        public void onCantTouch();
    }

    private Bitmap mBitmap = null;
    private Matrix mMatrix = null;
    private Paint mPaint = null;

    private int mDirection = DIRECTION_FORWARD;
    /**
     * Angle of the last touch point around the center, in whole degrees from 0 to 359. Each move
     * is measured against it.
     */
    private float mDegrees;
    /**
     * Net rotation currently applied to mMatrix, kept between -60 and 60 degrees.
     */
    private float mDeltaDegrees;
    private int mWidth;
    private int mHeight;

    private OnWheelListener mListener = null;
    private boolean mCanTouch = true;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnWheelListener(OnWheelListener listener) {
        mListener = listener;
    }

    public void setCanTouch(boolean canTouch) {
        mCanTouch = canTouch;
    }

    public boolean isCanTouch() {
        return mCanTouch;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The bitmap is scaled to the spec sizes, not to getMeasuredWidth or getMeasuredHeight.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // init runs on every measure pass. It decodes the resource again and replaces the matrix
        // with a new identity one.
        init(width, height);
    }

    private void init(int width, int height) {
        mWidth = width;
        mHeight = height;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.control);
        mBitmap = Bitmap.createScaledBitmap(mBitmap, width, height, true);
        mMatrix = new Matrix();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseBitmap();
    }

    /**
     * The null check means a second detach does not recycle the bitmap again.
     */
    private void releaseBitmap() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(mBitmap, mMatrix, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float degrees, deltaDegrees;
        int direction;
        // Coordinates are truncated to whole pixels before angles are computed.
        int x = (int) event.getX();
        int y = (int) event.getY();

        // While disabled, every action, including down and move, is consumed here. The wheel is
        // only snapped back if it is turned.
        if (!mCanTouch) {
            if (mListener != null) {
                mListener.onCantTouch();
            }
            if (mDirection != DIRECTION_FORWARD) {
                degrees = getDegrees(mWidth /2, mHeight / 2, x, y);
                mDegrees = degrees;
                // Only mDeltaDegrees was ever applied to the matrix, so that alone is undone.
                mMatrix.postRotate(0 - mDeltaDegrees, mWidth / 2, mHeight / 2);
                mDeltaDegrees = 0;
                mDirection = DIRECTION_FORWARD;
                invalidate();
                if (mListener != null) {
                    mListener.onDirectionChanged(mDirection);
                }
            }
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only the starting angle is recorded; the wheel does not move on press.
                mDegrees = getDegrees(mWidth / 2, mHeight / 2, x, y);
                if (mListener != null) {
                    mListener.onDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                degrees = getDegrees(mWidth / 2, mHeight / 2, x, y);
                deltaDegrees = degrees - mDegrees;
                mDegrees = degrees;
                // A drag that crosses the positive X axis jumps the angle between 0 and 359, so
                // the step is folded back into -180..180 to keep the small turn the finger made.
                if (deltaDegrees > 180) {
                    deltaDegrees -= 360;
                } else if (deltaDegrees < -180) {
                    // For example, a move from 355 to 5 gives a raw step of -350, which becomes
                    // 10.
                    deltaDegrees += 360;
                }
                // A step that would pass 60 degrees is dropped whole rather than clipped, though
                // mDegrees has already moved on. With mDeltaDegrees at 50 and a step of 15,
                // totalDegrees 65 is rejected and the wheel stays at 50.
                float totalDegrees = (mDeltaDegrees + deltaDegrees) % 360;
                // 只在左右各 60 度范围内转动
                if (Math.abs(totalDegrees) <= 60) {
                    mDeltaDegrees = totalDegrees;
                    mMatrix.postRotate(deltaDegrees, mWidth / 2, mHeight / 2);
                }
                invalidate();
                if (mListener != null) {
                    // Direction follows totalDegrees even when the step was rejected, so it
                    // reflects the attempted turn.
                    if (totalDegrees < 0) {
                        direction = DIRECTION_LEFT;
                    } else if (totalDegrees > 0){
                        direction = DIRECTION_RIGHT;
                    } else {
                        direction = DIRECTION_FORWARD;
                    }
                    if (direction != mDirection) {
                        mDirection = direction;
                        mListener.onDirectionChanged(mDirection);
                    }
                }
                break;
            // A cancelled gesture, e.g. taken over by a parent view, lets go of the wheel like a
            // release.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                degrees = getDegrees(mWidth / 2, mHeight / 2, x, y);
                mDegrees = degrees;
                // This undoes the net turn applied so far, so the wheel snaps back to forward on
                // release.
                mMatrix.postRotate(0 - mDeltaDegrees, mWidth / 2, mHeight / 2);
                mDeltaDegrees = 0;
                mDirection = DIRECTION_FORWARD;
                invalidate();
                if (mListener != null) {
                    // Forward is reported on every release, even when the wheel was already
                    // forward, and always before onUp.
                    mListener.onDirectionChanged(DIRECTION_FORWARD);
                    mListener.onUp();
                }
                break;
        }
        return true;
    }

    /**
     * 获取向量(centerX, centerY) -> (touchX, touchY)与X轴正方向的夹角
     * @param centerX 浮点型的中心横坐标
     * @param centerY 浮点型的中心纵坐标
     * @param touchX 浮点型的触摸点横坐标
     * @param touchY 浮点型的触摸点纵坐标
     * @return 夹角的角度值（取整）
     */
    private float getDegrees(float centerX, float centerY, float touchX, float touchY) {
        float centerToX = touchX - centerX; // 以中心点为原点，触摸点坐标的横坐标
        float centerToY = touchY - centerY; // 以中心点为原点，触摸点坐标的纵坐标
        // A touch exactly at the center gives distance 0, so cos is 0/0, which is NaN. acos keeps
        // NaN, and the int cast in the return turns it into 0.
        float distance = (float) Math.sqrt(centerToX * centerToX + centerToY * centerToY);
        float cos = centerToX / distance;   // 夹角余弦值
        float angle = (float) Math.acos(cos);   // 与正X轴的夹角
        // Screen Y grows downward, so a negative centerToY means above the center and angles grow
        // clockwise. With center (100,100) and touch (100,50), acos(0) is 90 degrees, and 360 - 90
        // gives 270.
        angle = centerToY < 0 ? (float) (Math.PI * 2 - angle) : angle;  // 换算到 0 ~ 2π 范围
        // Truncation drops the fraction and keeps results from 0 to 359, though the value is
        // returned as a float.
        return (int) (angle * 180 / Math.PI);
    }
}
