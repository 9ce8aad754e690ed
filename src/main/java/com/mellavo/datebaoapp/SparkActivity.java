/*
 * Splash screen that shows a full-screen image for one second and then opens MainActivity. An
 * alpha animation from 1 to 1 acts only as a timer, and its end callback starts MainActivity and
 * finishes this activity. At its start the callback reads the isNewInstall flag from the "welcome"
 * preferences.
 */
package com.mellavo.datebaoapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;

public class SparkActivity extends BaseActivity {

	private SharedPreferences sp;// 存储数据类
	private ImageView imageView;// 欢迎界面
	/**
	 * Static, so it keeps its value across instances while the process lives; onCreate sets it to
	 * false.
	 */
	private static boolean isFirstRunning = true;// 判断是否是第一次开启应用
	private boolean isNewInstanll;// 判断是否是第一次加载应用程序

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.activity_spark);
		imageView = (ImageView) this.findViewById(R.id.launch);
		// Opacity stays at 1, so the image does not change while the 1000 ms run.
		Animation alpahanim = new AlphaAnimation(1, 1);
		sp = getSharedPreferences("welcome", MODE_PRIVATE);
		alpahanim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Defaults to true when the flag has never been written.
				isNewInstanll = sp.getBoolean("isNewInstall", true);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Intent intent = new Intent(SparkActivity.this,
						MainActivity.class);
				startActivity(intent);
				// Finished so Back from MainActivity does not return to the splash.
				finish();
			}
		});
		alpahanim.setDuration(1000);
		imageView.setAnimation(alpahanim);
		alpahanim.start();
		isFirstRunning = false;
	}
}
