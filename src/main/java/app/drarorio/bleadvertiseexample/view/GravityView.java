/*
 * Draws a ball over a background and a round frame on a SurfaceView, and moves the ball by
 * accelerometer tilt. start() launches a thread that registers for sensor events and redraws about
 * every 30 ms. Each frame, Draw offsets the ball by the latest readings and calculatePos keeps it
 * inside a tilt-dependent radius. playSound turns the angle and distance into a sector and level,
 * loops sounds through SoundUtil and tells the Listener when either changes. stop() or a destroyed
 * surface clears mRunning; the thread then unregisters, stops all sounds and redraws the ball
 * centred.
 */
package app.drarorio.bleadvertiseexample.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import app.drarorio.bleadvertiseexample.R;
import app.drarorio.bleadvertiseexample.util.SoundUtil;
import app.drarorio.bleadvertiseexample.util.SpUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 借助重力感应器控制小球在圆框内移动，并根据小球所在的区域播放声音、通知监听者
 */
public class GravityView extends SurfaceView
        implements SurfaceHolder.Callback, Runnable, SensorEventListener {
    /**
     * Sector codes reported to the Listener; FIELD_CENTER marks the inner ring, and FIELD_NAN
     * means no sector matched.
     */
    public static final int FIELD_BACK = 3;
    public static final int FIELD_CENTER = 8;

    public static final int FIELD_FORWARD = 1;
    public static final int FIELD_LEFT = 0;
    public static final int FIELD_LEFT_BACK = 4;
    public static final int FIELD_LEFT_FORWARD = 6;
    public static final int FIELD_NAN = -1;
    public static final int FIELD_RIGHT = 2;
    public static final int FIELD_RIGHT_BACK = 5;
    public static final int FIELD_RIGHT_FORWARD = 7;
    /**
     * Minimum length of one frame in milliseconds; run() waits out the rest of each frame.
     */
    public static final int TIME_IN_FRAME = 30;
    private static final String TAG = "GravityView";
    /**
     * 重力感应器各轴数值
     */
    float GX = 0.0f;
    float GY = 0.0f;
    float GZ = 0.0f;

    /**
     * 原始的加速度
     */
    double g;
    /**
     * 小球与x轴的夹角
     */
    double AX;
    /**
     * 小球与y轴的夹角
     */
    double AY = 0;
    /**
     * 小球与z轴的夹角
     */
    double AZ;
    /**
     * Within this class it is only computed and logged.
     */
    double acceleration;
    double weiyi;

    /**
     * 画笔
     */
    Paint mPaint = null;
    Paint mLinePaint = null;

    /**
     * 描述和控制一个表面的变化
     */
    SurfaceHolder mSurfaceHolder = null;

    /**
     * 是否启用线程的标志位
     */
    volatile boolean mRunning = false;

    /**
     * 画板
     */
    private Canvas mCanvas = null;

    /**
     * 屏幕的宽高
     */
    int mphoneScreenWidth = 0;
    int mphoneScreenHeight = 0;
    /**
     * 背景图片
     */
    private Bitmap mbitmapBackground;

    /**
     * 小球图片
     */
    private Bitmap mbitmapBall;

    /**
     * 图片的宽高
     */
    private int mBallWidth = 0;
    private int mBallHeight = 0;

    /**
     * 要画的边界
     */
    private int r_of_bianjie = 400;
    private Bitmap mBitmapBox;

    /**
     * 小球的位置
     */
    private float mPosX = 500;
    private float mPosY = 300;
    /**
     * 重力感应
     */
    private SensorManager mSensorManager;
    private Sensor mSensor;
    /**
     * Last sector and level reported, so that sounds and callbacks fire only on a change.
     */
    private int mField = FIELD_NAN;
    private int mLevel = FIELD_NAN;
    private Listener mListener;

    public GravityView(Context context) {
        super(context);

        initView(context);
    }

    public GravityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    public GravityView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public void setListener(Listener mListener) {
        this.mListener = mListener;
    }

    public void initView(Context context) {
        //能成为焦点，主要用于（btn不能激发点击时在上面相同布局上可以激发）
        setFocusable(true);
        setFocusableInTouchMode(true);

        mSurfaceHolder = this.getHolder();
        mSurfaceHolder.addCallback(this);
        mCanvas = new Canvas();
        mCanvas.drawColor(Color.YELLOW);

        // 设置画笔颜色为黑色
        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setAntiAlias(true); // 设置画笔抗锯齿

        mLinePaint = new Paint();
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setTextSize(30);

        Point point = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                                                                          .getSize(point);


        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // 设置此参数为true可以查看图片的尺寸，而不占用内存

        mbitmapBackground = BitmapFactory.decodeResource(context.getResources(),
                                                         R.mipmap.bg_sensor);
        mbitmapBackground = Bitmap.createScaledBitmap(mbitmapBackground,
                                                      point.x,
                                                      point.y,
                                                      false);
        mbitmapBall = BitmapFactory.decodeResource(context.getResources(), R.mipmap.focus);
        mBallWidth = mbitmapBall.getWidth(); // 取得小球的宽度
        mBallHeight = mbitmapBall.getHeight();// 取得小球的高度

        mBitmapBox = BitmapFactory.decodeResource(context.getResources(), R.mipmap.g_circle);
        r_of_bianjie = mBitmapBox.getWidth() / 2; //给边界框的长度

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

    }

    private void Draw() {
        Log.v(TAG, "Draw() - mCanvas=" + mCanvas);
        if (mCanvas == null) {
            return;
        }

        // 1、先清空画布
        Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mCanvas.drawPaint(p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        float _mPosX;
        float _mPosY;
        // The candidate move is 2.25 px per unit of reading per frame; sensor y drives horizontal
        // motion and sensor x drives vertical. Example: GY 4 moves the ball 9 px right.
        if (mRunning) {
            _mPosX = mPosX + GY * 0.2f * 11.25f;
            _mPosY = mPosY + GX * 0.2f * 11.25f;
        } else {
            _mPosX = mPosX;
            _mPosY = mPosY;
        }

        // 2、draw背景
        mCanvas.drawBitmap(mbitmapBackground, 0, 0, mPaint);
        //3.draw出框框
        mCanvas.drawBitmap(mBitmapBox,
                           mphoneScreenWidth / 2 - mBitmapBox.getWidth() / 2,
                           mphoneScreenHeight / 2 - mBitmapBox.getHeight() / 2,
                           mPaint);

        // 4、draw圆点并控制点到边界的距离
        float distance = calculateDis(_mPosX, _mPosY);
        Log.e(TAG,
              "distance=" + distance + ", r_of_bianjie=" + (r_of_bianjie) + ", AZ=" + Math.toDegrees(
                      AZ));
        // The clamp radius grows with the angle between gravity and the device z axis, reaching
        // r_of_bianjie at 60°. Flat (AZ≈0), the ball stays pinned near the centre.
        float degrees = calculatePos(_mPosX,
                                     _mPosY,
                                     Math.toDegrees(AZ) * r_of_bianjie / 60);

        playSound(degrees, distance);

        // Drawn at mPosX/mPosY, which calculatePos has just updated to the clamped position.
        mCanvas.drawBitmap(mbitmapBall, mPosX, mPosY, mPaint);

    }

    private void playSound(float degrees, float distance) {
        int field;
        // Eight 45° sectors centred on 0°, 45°, … Screen y points down, so 90° (below the centre)
        // is back and 270° is forward. Exact boundaries such as 22.5 and NaN match no sector.
        if (degrees > 337.5f && degrees < 360 || degrees > 0 && degrees < 22.5f) {
            field = FIELD_RIGHT;
        } else if (degrees > 22.5f && degrees < 67.5f) {
            field = FIELD_RIGHT_BACK;
        } else if (degrees > 67.5f && degrees < 112.5f) {
            field = FIELD_BACK;
        } else if (degrees > 112.5f && degrees < 157.5f) {
            field = FIELD_LEFT_BACK;
        } else if (degrees > 157.5f && degrees < 202.5f) {
            field = FIELD_LEFT;
        } else if (degrees > 202.5f && degrees < 247.5f) {
            field = FIELD_LEFT_FORWARD;
        } else if (degrees > 247.5f && degrees < 292.5f) {
            field = FIELD_FORWARD;
        } else if (degrees > 292.5f && degrees < 337.5f) {
            field = FIELD_RIGHT_FORWARD;
        } else {
            field = FIELD_NAN;
        }

        int level;
        // Rings at multiples of a seventh of the radius. Example: r 350 gives v 50, so a distance
        // of 120 gives level 0, 200 gives level 2 and 260 gives level 4.
        float v = r_of_bianjie / 7f;
        if (distance < v) {
            level = -1;
            // The inner ring overrides the sector, and it is set before the left/right rule, so it
            // keeps level −1.
            field = FIELD_CENTER;
        } else if (distance < 3f * v) {
            level = 0;
        } else if (distance < 5f * v) {
            level = 2;
        } else {
            level = 4;
        }

        // Pure left and right turns are always stored and reported with level 0, overriding the
        // distance band, so they are compared at that level too.
        if (field == FIELD_LEFT || field == FIELD_RIGHT) level = 0;
        // A change of level alone calls playSounds again with the same ids, which leaves the
        // running loops alone. FIELD_NAN leaves the sounds untouched but is still stored and
        // reported.
        if (mField != field || mLevel != level) {
            switch (field) {
                case FIELD_NAN:
                    break;
                case FIELD_FORWARD:
                    Log.i(TAG, "playSound() - 前进");
                    playSounds(R.raw.forward);
                    break;
                case FIELD_BACK:
                    Log.i(TAG, "playSound() - 后退");
                    playSounds(R.raw.back);
                    break;
                case FIELD_LEFT:
                    Log.i(TAG, "playSound() - 左拐");
                    playSounds(R.raw.turn);
                    break;
                case FIELD_LEFT_FORWARD:
                    Log.i(TAG, "playSound() - 左前");
                    playSounds(R.raw.turn, R.raw.forward);
                    break;
                case FIELD_RIGHT_FORWARD:
                    Log.i(TAG, "playSound() - 右前");
                    playSounds(R.raw.turn, R.raw.forward);
                    break;
                case FIELD_RIGHT:
                    Log.i(TAG, "playSound() - 右拐");
                    playSounds(R.raw.turn);
                    break;
                case FIELD_LEFT_BACK:
                    Log.i(TAG, "playSound() - 左后");
                    playSounds(R.raw.turn, R.raw.back);
                    break;
                case FIELD_RIGHT_BACK:
                    Log.i(TAG, "playSound() - 右后");
                    playSounds(R.raw.turn, R.raw.back);
                    break;
                case FIELD_CENTER:
                    Log.i(TAG, "playSound() - 停车");
                    SoundUtil.Companion.stop();
                    mPlayingIds.clear();
                    break;
            }
            mField = field;
            mLevel = level;
            // May be called on the thread started by start(), not only on the thread that created
            // the view.
            if (mListener != null) mListener.onFieldChanged(mField, mLevel);
        }
    }

    /** @param ids 这个应该是 resources 下的 raw id 文件 */
    private void playSounds(Integer... ids) {
        // Makes the set of looping sounds match ids: it starts the missing ones and stops the
        // rest. With sound disabled nothing changes, and loops already running keep playing.
        List<Integer> list = Arrays.asList(ids);
        if (SpUtil.INSTANCE.isSoundEnabled(getContext())) {
            for (Integer id : list) {
                // 尚未播放的音频，开始循环播放
                if (!mPlayingIds.contains(id)) {
                    SoundUtil.Companion.playLoop(id);
                    mPlayingIds.add(id);
                }
            }
            // ids 中没有的就应该停止，以及从活动id列表中删除
            for (int i = mPlayingIds.size() - 1; i >= 0; i--) {
                if (!list.contains(mPlayingIds.get(i))) {
                    SoundUtil.Companion.stop(mPlayingIds.get(i));
                    mPlayingIds.remove(i);
                }
            }
        }
    }

    private float calculateDis(float _mPosX, float _mPosY) {
        //计算小球的原点到中心点的距离
        double xSquare = Math.pow((_mPosX + mBallWidth / 2.0f - mphoneScreenWidth / 2.0), 2);
        double ySquare = Math.pow((_mPosY + mBallHeight / 2.0f - mphoneScreenHeight / 2.0), 2);
        // Euclidean distance from the ball's centre to the view's centre.
        double distance = Math.sqrt(xSquare + ySquare);
        return (float) distance;
    }

    private float calculatePos(float _mPosX, float _mPosY, double pos) {
        double xSquare;
        double ySquare;
        double distance;
        double x;
        double y;
        //如果超出边界，则以边界为准来设置新的x，y坐标
        xSquare = Math.pow((_mPosX + mBallWidth / 2.0f - mphoneScreenWidth / 2.0), 2);
        ySquare = Math.pow((_mPosY + mBallHeight / 2.0f - mphoneScreenHeight / 2.0), 2);
        distance = Math.sqrt(xSquare + ySquare);
        x = (_mPosX + mBallWidth / 2.0f - mphoneScreenWidth / 2.0);
        y = (_mPosY + mBallHeight / 2.0f - mphoneScreenHeight / 2.0);

        // Caps the clamp radius so the whole ball stays inside the frame. Example: r 300 and a
        // ball 60 high cap it at 270.
        if (pos > (r_of_bianjie - 1.0 * mBallHeight / 2)) {
            pos = (r_of_bianjie - 1.0 * mBallHeight / 2);
        }
        boolean isPointOnTheEdge = distance > pos;

        // acos alone gives 0–180°, so a negative y picks the other half. Example: x 0 and y −100
        // give 90°, then 270°. At distance 0 this is NaN.
        double acos = Math.acos((x) / distance);
        float degrees = (float) (y < 0 ?
                //如果y坐标是负值，那么这个方向是180-360度
                360 - Math.toDegrees(acos) : Math.toDegrees(acos));

        Log.v(TAG, "### " + degrees);
        // Puts the ball's centre at pos along the same angle. sin(acos) is never negative, so the
        // sign of y chooses up or down.
        if (isPointOnTheEdge) {
            //保证小球一直处于边界以内
            if (y < 0) {
                mPosX = mphoneScreenWidth / 2.0f + (float) (Math.cos(acos) * (pos))
                        - mBallWidth / 2.0f;
                mPosY = mphoneScreenHeight / 2.0f - (float) (Math.sin(acos) * (pos))
                        - mBallHeight / 2.0f;
            } else {
                mPosX = mphoneScreenWidth / 2.0f + (float) (Math.cos(acos) * (pos))
                        - mBallWidth / 2.0f;
                mPosY = mphoneScreenHeight / 2.0f + (float) (Math.sin(acos) * (pos))
                        - mBallHeight / 2.0f;
            }
        } else {
            mPosX = _mPosX;
            mPosY = _mPosY;
        }

        return degrees;
    }

    public void start() {
        this.mRunning = true;
        // Each call starts another thread; stop() only clears the flag that the loop checks.
        new Thread(this).start();//线程启动
    }

    public void stop() {
        this.mRunning = false;
    }

    /**
     * SurfaceHolder.Callback 三个方法：
     * <p>
     * 1. surfaceCreated：创建的时候做一些初始化 2. surfaceChanged：改变 3. surfaceDestroyed：销毁
     */

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.mphoneScreenWidth = this.getWidth();
        this.mphoneScreenHeight = this.getHeight();

        Log.e(TAG, mphoneScreenWidth + "当前屏幕宽");
        Log.e(TAG, (mphoneScreenHeight) + "当前屏幕的高");

        // 设置小球的初始位置（居中）
        mPosX = mphoneScreenWidth / 2 - mBallWidth / 2;
        mPosY = mphoneScreenHeight / 2 - mBallHeight / 2;
        drawSurface();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
        this.mRunning = false;
    }

    private void resetView() {
        Log.w(TAG, "resetView()");
        mPosX = mphoneScreenWidth / 2 - mBallWidth / 2;
        mPosY = mphoneScreenHeight / 2 - mBallHeight / 2;
        drawSurface();
    }

    /**
     * 锁定画布，绘制后解锁并提交
     */
    private void drawSurface() {
        synchronized (mSurfaceHolder) {
            // lockCanvas returns null when the surface is gone; Draw then returns early.
            mCanvas = mSurfaceHolder.lockCanvas();
            Draw();
            // A destroyed surface gives no canvas, and there is nothing to post then.
            if (mCanvas != null) mSurfaceHolder.unlockCanvasAndPost(mCanvas);
        }
    }

    @Override
    public void run() {
        // The listener is registered only while the loop runs, and unregistered after it ends.
        boolean isReg = mSensorManager.registerListener(this, mSensor,
                                                        SensorManager.SENSOR_DELAY_GAME);
        Log.e(TAG, "注册传感器 " + isReg);
        while (this.mRunning) {// 如果可以启动
            try {
                long start = System.currentTimeMillis();
                synchronized (mSurfaceHolder) {
                    drawSurface();
                }
                int use_time = (int) (System.currentTimeMillis() - start);
                // Yields until more than TIME_IN_FRAME ms have passed, which caps the loop near 33
                // frames a second.
                while (use_time <= TIME_IN_FRAME) {
                    use_time = (int) (System.currentTimeMillis() - start);
                    java.lang.Thread.yield();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mSensorManager.unregisterListener(this, mSensor);
        SoundUtil.Companion.stop();
        mPlayingIds.clear();
        // Resetting mField makes the next start report its first sector again.
        mField = FIELD_NAN;
        resetView();
    }

    /**
     * Raw resource ids that are looping right now; playSounds keeps it in step with SoundUtil.
     */
    private final List<Integer> mPlayingIds = new ArrayList<>();

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings are ignored while the loop is not running.
        if (event.sensor == mSensor && mRunning) {
            GX = event.values[0];
            GY = event.values[1];
            GZ = event.values[2];
            // Dividing by the magnitude gives direction cosines, so each acos is the angle to that
            // axis in radians.
            g = Math.sqrt(GX * GX + GY * GY + GZ * GZ);
            /**
             * 和x轴正方向夹角
             */
            AX = Math.acos(GX / g);
            /**
             * 和y轴正方向夹角
             */
            AY = Math.acos(GY / g);
            /**
             * 和Z轴正方向夹角
             */
            AZ = Math.acos(GZ / g);
            if (AY > Math.PI / 2) {
                // Here temp reduces to AY − π/2. Example: AY 120° gives temp 30°, so acceleration
                // is g·0.5·5.
                double temp = (Math.PI / 2) - (Math.PI - AY);
                Log.d(TAG, temp + "数值垂直夹角");
                acceleration = g * Math.sin(temp) * 5;
            } else {
                acceleration = g * Math.sin(AY) * 5;
            }
            Log.e(TAG, "加速度: " + acceleration);

            Log.i(TAG,
                  "GX=" + GX + ", GY=" + GY + ", AX=" + Math.toDegrees(AX) + ", AY=" + Math.toDegrees(
                          AY) + ", AZ=" + Math.toDegrees(AZ));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder,
                               int format,
                               int width,
                               int height) {
    }

    /**
     * Receives the new sector code and level (−1, 0, 2 or 4; left and right always 0) whenever
     * either one changes.
     */
    public interface Listener {
        void onFieldChanged(int field, int level);
    }
}
