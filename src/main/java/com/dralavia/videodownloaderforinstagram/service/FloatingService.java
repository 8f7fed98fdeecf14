/*
 * Shows a small floating button in a system overlay window at the bottom-right of the screen, and
 * removes it again. Creating the service posts message 0 to the handler, which adds the overlay
 * and slides the button in after 300 ms. Message 1 is sent on an outside touch or a
 * HideFloatEvent; it fades the button out, removes the overlay and stops the service. Tapping the
 * button hides it, may reset the user's current module to 0, opens MainActivity and posts a
 * FloatWindowTouchEvent. shownState keeps a repeated show request from adding a second overlay.
 */
package com.dralavia.videodownloaderforinstagram.service;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dralavia.videodownloaderforinstagram.MainActivity;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.event.FloatWindowTouchEvent;
import com.dralavia.videodownloaderforinstagram.event.HideFloatEvent;
import com.dralavia.videodownloaderforinstagram.download.GaTracker;
import com.dralavia.videodownloaderforinstagram.download.CrashLogUtil;
import com.dralavia.videodownloaderforinstagram.download.MediaTools;
import com.dralavia.videodownloaderforinstagram.vo.User;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FloatingService extends Service {
    private final int idleState = 0;
    private final int activeState = 1;
    private final int startupCode = 0;
    private final int startupMode = activeState;
    private WindowManager windowManager;
    private LinearLayout floatLayout;
    private ImageView floatButton;
    /**
     * shownState equals idleState while the overlay is on screen and activeState otherwise. It
     * starts as activeState so that the first show request goes through.
     */
    private int shownState = activeState;
    private Handler handler;

    public FloatingService() {
        // Created in the constructor, which runs on the service's main thread, so window work for
        // both messages runs there: 0 shows the button and 1 hides it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        showFloatButton();
                        break;
                    case 1:
                        hideFloatButton();
                        break;
                }
            }
        };
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        // Registers for HideFloatEvent before the first show request is posted, and onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The catch keeps a failing removal, for example of an overlay that fadeOut already
        // removed, from escaping onDestroy.
        try {
            if (floatButton != null) {
                floatButton.setVisibility(View.GONE);
            }
            if (floatLayout != null) {
                windowManager.removeView(floatLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
            GaTracker.sendException(this, "FloatWindowService/onDestroy", e, false);
        }
    }

    /**
     * Fades only when the overlay is shown. It flips shownState first, so a second hide request
     * during the 500 ms fade skips the fade and just calls stopSelf. If the overlay was never
     * added, the service stops directly.
     */
    private void hideFloatButton() {
        if (shownState == idleState) {
            if (floatLayout != null) {
                shownState = activeState;
                fadeOut(floatButton);
                return;
            }
        }
        stopSelf();
    }

    private void showFloatButton() {
        if (shownState != idleState) {
            CrashLogUtil.writeLog(this, "显示悬浮按钮");
            shownState = idleState;
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            windowManager = (WindowManager) getApplication().getSystemService(
                    WINDOW_SERVICE);
            // The window type depends on the API level: 24 and above use TYPE_SYSTEM_ALERT, 19 to
            // 23 use TYPE_TOAST except for the vivo case below, and older versions use TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
                try {
                    // vivo devices on API 20-22 use the phone window type instead
                    String model = Build.MODEL;
                    if (!TextUtils.isEmpty(model) && model.toLowerCase().contains("vivo") &&
                            Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        params.type = WindowManager.LayoutParams.TYPE_PHONE;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            params.format = PixelFormat.RGBA_8888;
            // FLAG_NOT_FOCUSABLE leaves key input to the app underneath. FLAG_WATCH_OUTSIDE_TOUCH
            // delivers ACTION_OUTSIDE for touches elsewhere, which the touch listener below turns
            // into a hide.
            params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // With RIGHT|BOTTOM gravity, x and y are offsets from the bottom-right corner, and
            // here both are zero.
            params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            params.x = 0;
            params.y = 0;
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            floatLayout = (LinearLayout) LayoutInflater.from(getApplication()).inflate(
                    R.layout.float_layout, null);
            windowManager.addView(floatLayout, params);

            floatButton = (ImageView) floatLayout.findViewById(R.id.float_id);

            floatLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            floatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // hideFloatButton runs first, so the button fades and the service stops itself
                    // while MainActivity is opening.
                    hideFloatButton();
                    CrashLogUtil.writeLog(FloatingService.this, "点击悬浮按钮");
                    // When the app isn't running, a current module of 1 is reset to 0 and saved
                    // before MainActivity starts.
                    if (!MainActivity.isAppRunning && User.getInstance(FloatingService.this).getCurrentModule() == 1) {
                        User.getInstance(FloatingService.this).setCurrentModule(0);
                        User.getInstance(FloatingService.this).save(FloatingService.this);
                    }
                    // 跳转instaget
                    Intent intent1 = new Intent(FloatingService.this, MainActivity.class);
                    // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP
                    // reuses MainActivity when it is already on top instead of stacking a copy.
                    intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent1);
                    EventBus.getDefault().post(new FloatWindowTouchEvent());
                    GaTracker.trackEvent(FloatingService.this, "后台服务", "点击悬浮按钮，进入instaget", "");
                }
            });
            floatLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH, so any touch
                    // outside the overlay requests a hide through message 1.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        CrashLogUtil.writeLog(FloatingService.this, "触摸其他部分关闭悬浮按钮");
                        handler.sendEmptyMessage(1);
                        GaTracker.trackEvent(FloatingService.this, "后台服务", "触摸其他部分关闭悬浮按钮", "");
                    }
                    return false;
                }
            });
            // The button stays hidden while the overlay is attached. The posted runnable makes it
            // visible and slides it in 300 ms later.
            floatButton.setVisibility(View.GONE);

            floatLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    floatButton.setVisibility(View.VISIBLE);
                    slideIn(floatButton);
                }
            }, 300L);
        }
    }

    private void slideIn(View button) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(button, "translationX", new float[]{MediaTools.dpToPx(this, 100.0f), 0});
        anim.setIntValues(3, 2, 1);
        anim.setDuration(500);
        anim.start();

    }

    private void fadeOut(View button) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(button, "alpha", new float[]{1, 0});
        anim.setIntValues(3, 2, 1);
        anim.setDuration(500);
        anim.start();
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Whether the removal succeeds or throws, the service ends in stopSelf, which
                // leads to onDestroy.
                try {
                    if (floatButton != null) {
                        floatButton.setVisibility(View.GONE);
                    }
                    if (windowManager != null && floatLayout != null) {
                        windowManager.removeView(floatLayout);
                    }
                    stopSelf();
                } catch (Exception e) {
                    GaTracker.sendException(FloatingService.this, "FloatWindowService/startOutAni", e, false);
                    e.printStackTrace();
                    stopSelf();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Subscribers in this mode are called on a background thread, so the hide is handed to the
     * handler as message 1 and the window work runs on the handler's main-thread looper.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventMainThread(HideFloatEvent event) {
        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
    }
}
