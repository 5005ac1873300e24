package com.android.jcam.snowfall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import com.milevex.utils.DisplayUtil;
import com.piczoo.photolab.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Draws falling flakes into an offscreen bitmap and copies it to the screen. While playing, each
 * frame asks for the next one; paused, the last frame stays; stopped, nothing is drawn.
 */
public class SnowFallView extends View {
    public static enum SnowFallState {
        STOP,
        PAUSE,
        PLAY
    }

    private static final String TAG = "SnowFallView";

    private SnowFallState mState;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private int snow_flake_count = 10;

    private final List<Drawable> drawables = new ArrayList<Drawable>();

    private final Drawable[] snow_flake = new Drawable[6];  // 눈의 종류는 6가지 유형으로 구성한다.

    private static final int DURATION = 3; 		// 애니메이션 duration
    private static final int SNOW_SIZE_DP = 15; 		// 눈의 기본 크기
    private static final int SNOW_SIZE_UP_DP = 1; 	// 눈의 크기 증가 비율

    private int[][] coords;

    public SnowFallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mState = SnowFallState.STOP; // 눈애니메이션의 기본상태는 정지상태이다.
        setFocusable(true); // 이 보기(View)에 초점을 둘수 있습니다.
        setFocusableInTouchMode(true); // 터치 모드에서도 이 보기(View)가 초점을 받을 수 있다.
        int size = DisplayUtil.dpToPixel(SNOW_SIZE_DP);
        int snow_up = DisplayUtil.dpToPixel(SNOW_SIZE_UP_DP);
        int[] alphas = new int[]{
                0xFFFFFFFF,
                0xCCFFFFFF,     // 눈의 색갈을 설정할때 Alpha갑이 0xFF라면 눈색갈의 투명도는 0%가 된다.
                0x55FFFFFF // 0%로부터 100%까지의 투명도(진하기)에 의해 그림이나 위젯이 보이는 정도가 결정된다.
        };
        // 각 눈의 유형별로 그림을 넣고 기 정의한 투명도(Alpha값)를 대입한다.
        int[] resIDs = new int[]{
                R.drawable.home_macroncolor1,
                R.drawable.home_macroncolor2,
                R.drawable.home_macroncolor3,
                R.drawable.home_macroncolor4,
                R.drawable.home_macroncolor5,
                R.drawable.home_macroncolor6
        };
        // Each of the six flake types is one snow_up step larger than the one before. With a 15dp
        // base and a 1dp step, type 0 is 15dp and type 5 is 20dp, converted to pixels.
        for (int i = 0; i < snow_flake.length; i++){
            int result_size = size + i * snow_up;
            Drawable d = context.getResources().getDrawable(resIDs[i]);
            d.setBounds(0, 0, result_size, result_size);
            d.setAlpha(150);
            snow_flake[i] = d;
        }
    }

    // SnowFall 상태를 설정
    public void setSnowFallState(SnowFallState state) {
        mState = state;
        invalidate();
    }

    private int mDeviceOrientation;
    private static final int ORIENTATION_SKIP_DURATION = 1000; // 방향 변경을 반영하기 전 대기 시간(ms)

    /**
     * A new orientation is applied only after it has been reported for longer than
     * ORIENTATION_SKIP_DURATION. Any report of the current orientation clears the pending
     * timestamp, so a brief turn is ignored.
     */
    public void setDeviceOrientation(int orientation) {
        if (orientation != mDeviceOrientation) { // 화면회전이 있으면
            if (mOrientationSkipTimeStamp == 0) { // TimeStamp가 설정되여있지 않으면
                mOrientationSkipTimeStamp = System.currentTimeMillis();
            } else {
                long now = System.currentTimeMillis();
                if (now - mOrientationSkipTimeStamp > ORIENTATION_SKIP_DURATION) {
                    mDeviceOrientation = orientation;
                    resetSnowFall(); // 눈애니메이션 재현
                    mOrientationSkipTimeStamp = 0;
                }
            }
        } else {
            mOrientationSkipTimeStamp = 0;
        }
    }

    private long mOrientationSkipTimeStamp;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bitmap size and the flake paths depend on the view size, so both are rebuilt.
        resetSnowFall();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mState == SnowFallState.STOP) {
            return;
        }
        // The bitmap is reused every frame, so it is cleared to fully transparent first.
        mBitmap.eraseColor(Color.TRANSPARENT);
        for (int i = 0; i < snow_flake_count; i++) {
            Drawable d = drawables.get(i);
            // Save and restore keep each flake's translation from adding to the next one.
            mCanvas.save();
            mCanvas.translate(coords[i][0], coords[i][1]);
            d.draw(mCanvas);
            mCanvas.restore();
        }
        canvas.drawBitmap(mBitmap, 0, 0, null);
        // Invalidating from onDraw schedules the next frame straight away.
        if (mState == SnowFallState.PLAY) {
            invalidate();
        }
    }

    // 눈애니메이션 재생
    private void resetSnowFall() {
        int orientation = mDeviceOrientation;
        int width = getWidth();
        int height = getHeight();
        // A hidden or collapsed view has no size; the flakes are set up once it gets one.
        if (width == 0 || height == 0) {
            return;
        }

        // The old bitmap is released before a new one is allocated at the current size.
        if (mBitmap != null && !mBitmap.isRecycled()) { // SnowFall 재설정시  이전 Bitmap해제
            mBitmap.recycle();
        }
        // createBitmap rejects a zero width or height, hence the return above.
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);

        Random r = new Random();

        Interpolator interpolator = new LinearInterpolator();  // 선형보간. interpolation은 내삽(內揷)이라고도 하는데, 이산적인 데이터(x0,x1,x2 ..)로 이루어진 표본으로부터 연속적인 추세를 발견하는 과정.

        // For example, 1080x1920 gives 1920 / 40 = 48 flakes. Flake i uses type i % 6.
        snow_flake_count = Math.max(width, height) / 40; // 화면 크기에 따라 눈의 개수를 정한다.
        coords = new int[snow_flake_count][];
        drawables.clear();

        for (int i = 0; i < snow_flake_count; i++) {
            Drawable d = snow_flake[i % snow_flake.length];

            int size = d.getBounds().width();

            // The duration lies in [3 * height, 8 * height) ms. A height of 1920 gives 5760 to
            // 15359 ms.
            int heightDuration = height * DURATION + r.nextInt(height * 5);
            // A random start delay of 0 to 20 * height - 1 ms spreads the flakes out.
            int startOffest = r.nextInt(height * 20);

            int fromXDelta = 0;
            int toXDelta = 0;
            int fromYDelta = 0;
            int toYDeleta = 0;

            // 0, 90, 180 and 270 map to cases 0 to 3. Any other value, including a negative one or
            // 360, takes the default case.
            switch (orientation / 90) {
                case 0: // 0도 회전
                default:
                    // nextInt needs width > size. The flake starts at a random x just above the
                    // top edge.
                    coords[i] = new int[] { r.nextInt(width - size), -size };
                    fromYDelta = 0;
                    toYDeleta = height + size;
                    fromXDelta = 0;
                    // The sideways drift is height / 10 minus [0, height / 5). For a height of
                    // 1920 that is -191 to 192 px.
                    toXDelta = height / 10 - r.nextInt(height / 5);
                    break;
                case 1: // 90도 회전
                    coords[i] = new int[] { -size, r.nextInt(height - size) };
                    fromYDelta = 0;
                    toYDeleta = width / 10 - r.nextInt(width / 5);
                    fromXDelta = 0;
                    toXDelta = width + size;
                    break;
                case 2: // 180도 회전
                    coords[i] = new int[] { r.nextInt(width - size), -size };
                    fromYDelta = height + size;
                    toYDeleta = 0;
                    fromXDelta = height / 10 - r.nextInt(height / 5);
                    toXDelta = 0;
                    break;
                case 3: // 270도 회전
                    coords[i] = new int[] { -size, r.nextInt(height - size) };
                    fromYDelta = width / 10 - r.nextInt(width / 5);
                    toYDeleta = 0;
                    fromXDelta = width + size;
                    toXDelta = 0;
                    break;
            }

            Animation a = new TranslateAnimation(fromXDelta, toXDelta,
                    fromYDelta, toYDeleta); // animation를  만들고 두개의 축에서의 범위를 지정
            a.setDuration(heightDuration); // animation duration 설정
            a.setRepeatCount(Animation.INFINITE); // 무한 반복한다.
            // The deltas are absolute pixels, so the sizes passed to initialize do not change
            // them.
            a.initialize(10, 10, 10, 10);
            a.setInterpolator(interpolator); // interpolator설정.
            drawables.add( new AnimateDrawable(d, a) ); // animation 동화상을 List에 추가한다.
            a.setStartOffset(startOffest); // animation 시작 지연 시간 설정
            // The start offset is already set, so startNow delays each flake by its own offset.
            a.startNow();

        }
    }
}
