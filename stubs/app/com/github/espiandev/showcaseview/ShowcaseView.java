/*
 * Small replacement of the ShowcaseView library (not the real one): lays a dim overlay with a
 * title and a text over the activity and rings the view of the given id. A one-shot showcase
 * shows once per install, a no-limit one every time.
 */
package com.github.espiandev.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShowcaseView extends LinearLayout {

	public static final int TYPE_NO_LIMIT = 0;
	public static final int TYPE_ONE_SHOT = 1;

	private static final String PREFS_SHOWCASE = "showcase_internal";

	public static class ConfigOptions {
		public int shotType = TYPE_NO_LIMIT;
		public boolean hideOnClickOutside = false;
	}

	private final View mTarget;
	private final ConfigOptions mOptions;
	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int[] mPosition = new int[2];

	ShowcaseView(Activity activity, View target, String title, String text, ConfigOptions options) {
		super(activity);
		mTarget = target;
		mOptions = options;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setPadding(48, 48, 48, 48);
		setBackgroundColor(0x99000000);
		setWillNotDraw(false);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(8);
		mRingPaint.setColor(0xFF4FC3F7);
		addView(label(activity, title, 24));
		addView(label(activity, text, 16));
	}

	private static TextView label(Context context, String text, int sizeSp) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextSize(sizeSp);
		tv.setTextColor(0xFFFFFFFF);
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

	/** Inserts the showcase over the activity, unless it is a one-shot that has shown before. */
	public static ShowcaseView insertShowcaseView(int viewId, Activity activity, String title, String text,
			ConfigOptions options) {
		ShowcaseView sv = new ShowcaseView(activity, activity.findViewById(viewId), title, text, options);
		if (options.shotType == TYPE_ONE_SHOT) {
			SharedPreferences prefs = activity.getSharedPreferences(PREFS_SHOWCASE, Context.MODE_PRIVATE);
			String key = "hasShot" + viewId;
			if (prefs.getBoolean(key, false)) {
				return sv;
			}
			prefs.edit().putBoolean(key, true).commit();
		}
		((ViewGroup) activity.getWindow().getDecorView()).addView(sv,
			new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return sv;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mOptions.hideOnClickOutside && event.getAction() == MotionEvent.ACTION_UP) {
			setVisibility(View.GONE);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mTarget != null && mTarget.getWidth() > 0) {
			int[] own = new int[2];
			getLocationInWindow(own);
			mTarget.getLocationInWindow(mPosition);
			float cx = mPosition[0] - own[0] + mTarget.getWidth() / 2f;
			float cy = mPosition[1] - own[1] + mTarget.getHeight() / 2f;
			canvas.drawCircle(cx, cy, Math.max(mTarget.getWidth(), mTarget.getHeight()) * 0.6f, mRingPaint);
		}
	}
}
