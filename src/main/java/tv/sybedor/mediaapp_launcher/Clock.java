/*
 * Shows a clock overlay inside a host view group: the time, the date and, on one device model, a
 * battery indicator. The layout is inflated once, its views are looked up and typefaces are chosen
 * per ApplicationConfig.app, with fallbacks. show() adds the view, plays an appear animation and
 * starts a blinking colon whose two animations restart each other through onAnimationEnd; hide()
 * plays a hide animation and removes the view once it ends. The first show() calls prepare(),
 * which renders once, creates a Handler and starts a 500 ms repeating update; resumeUpdate() and
 * stopUpdate() do nothing before that. Battery state is polled at most every few seconds, and
 * icons or text change only when status or percentage changes.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import tv.dorlanex.R;

public class Clock implements Animation.AnimationListener {
	
	/**
	 * A battery that is neither charging nor full shows as LOW below this percentage: 14 gives
	 * LOW, 15 gives DISCHARGING.
	 */
	public static final int BATTERY_LOW_CAPACITY = 15;
	/**
	 * With the >= test in updateBatteryCharge, reads actually happen only once at least 6 whole
	 * seconds have passed.
	 */
	public static final int BATTERY_STATUS_UPDATE_INTERVAL = 5; // seconds
	
	private Activity mActivity = null;
	/**
	 * True from the moment show() adds the view until it is removed, either directly or in the
	 * posted step after the hide animation; it prevents a second addView or removeView.
	 */
	private boolean mIsShown = false;
	private ViewGroup mRoot = null;
	private View mMainView = null;
	private Animation mAppearAnimation = null;
	private Animation mHideAnimation = null;
	private Typeface mFont = null;
	private Typeface mFontThin = null;
	private Typeface mClockFont = null;
	private Typeface mDateFont = null;
    private Typeface mDayFont = null;
    private Typeface mWeekDayFont = null;
    private Typeface mMonthFont = null;
    
    // Stateful views
    private boolean mIsPrepared = false;
    private TextView mHours = null;
    private TextView mColon = null;
	private Animation mColonVisibleAnimation = null;
	private Animation mColonInvisibleAnimation = null;
	private TextView mMinutes = null;
	private TextView mDate = null;
    private TextView mWeekDay = null;
    private TextView mDay = null;
    private TextView mMonth = null;
	private View mBatteryCharge = null;
	private TextView mBatteryChargeText = null;
	private View mBatteryIcon = null;
	private View mBatteryLowIcon = null;
	private View mBatteryChargingIcon = null;
    
    /**
     * Both are set up by prepare(); mRunnable stays non-null while the repeating update is
     * scheduled, so resumeUpdate() cannot queue it twice.
     */
    private Handler mScheduler = null;
    private Runnable mRunnable = null;

    enum BatteryStatus {
        INITIAL,
        UNKNOWN,
        CHARGING,
        DISCHARGING,
        LOW
    }

    /**
     * Indexed by Calendar.MONTH, which is zero-based, so index 0 is January and 11 is December.
     */
    private int [] mMonthRes = null;

	/**
	 * INITIAL only exists as a starting value; the first computed status always differs from it,
	 * so the first battery read always sets the icon visibility.
	 */
	private BatteryStatus mBatteryStatus = BatteryStatus.INITIAL;
	/**
	 * The percentage last written to the text view; because it starts at 0, a first reading of 0%
	 * leaves the text as the layout has it.
	 */
	private int mBatteryCapacity = 0;
    /**
     * Epoch seconds of the last battery read; starting at 0 makes the first call read at once.
     */
    private long mLastUpdateBatteryStatusTime = 0;
	
	/**
	 * The view is inflated with no parent, so it joins the hierarchy only in show(); views, fonts
	 * and the window animations are resolved here already.
	 */
	public Clock(Activity activity, ViewGroup root) {
		mActivity = activity;
		mMonthRes = new int[] {
				R.string.of_january,
				R.string.of_february,
				R.string.of_march,
				R.string.of_april,
				R.string.of_may,
				R.string.of_june,
				R.string.of_july,
				R.string.of_august,
				R.string.of_september,
				R.string.of_october,
				R.string.of_november,
				R.string.of_december,
		};

		LayoutInflater inflater = mActivity.getLayoutInflater();
		if (mMainView == null)
			mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_clock, null);
		mRoot = root;
		
		loadViewsStateless();
	}
	
	public void show() {
		if (mIsShown)
			return;
		
		LayoutInflater inflater = mActivity.getLayoutInflater();
		if (mMainView == null)
			mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_clock, null);
		prepare();
		
		// The mIsShown guard above keeps this from adding the same view a second time.
		mRoot.addView(mMainView);

		if (mAppearAnimation != null) {
			mAppearAnimation.setAnimationListener(this);
			mMainView.startAnimation(mAppearAnimation);
		}

		// Both colon animations report to this listener so onAnimationEnd can chain them into an
		// endless blink.
		mColonVisibleAnimation.setAnimationListener(this);
		mColonInvisibleAnimation.setAnimationListener(this);

		// Clears any animation still attached to the colon from an earlier show, so the cycle
		// restarts from the visible phase.
		mColon.clearAnimation();
		mColon.startAnimation(mColonVisibleAnimation);
		mIsShown = true;
	}
	
	/**
	 * When a hide animation exists, mIsShown stays true until that animation ends, so a show()
	 * called during the hide is ignored.
	 */
	public void hide() {
		if (!mIsShown)
			return;

		if (mHideAnimation != null) {
			mHideAnimation.setAnimationListener(this);
			mMainView.startAnimation(mHideAnimation);
		} else {
			mRoot.removeView(mMainView);
			mIsShown = false;
		}
	}
	
	@Override
	public void onAnimationEnd(Animation evt) {
		if (evt == mHideAnimation) {
			// Removal is posted to the root's queue so it does not run inside the animation end
			// callback itself.
			mRoot.post(() -> {
				mRoot.removeView(mMainView);
				mIsShown = false;
			});
		}

		// Each colon animation's end starts the other one, so the colon alternates between them.
		if (evt == mColonVisibleAnimation) {
			mColon.startAnimation(mColonInvisibleAnimation);
		}

		if (evt == mColonInvisibleAnimation) {
			mColon.startAnimation(mColonVisibleAnimation);
		}
	}
	
	@Override
	public void onAnimationRepeat(Animation evt) {
	}
	
	@Override
	public void onAnimationStart(Animation evt) {
	}
	
	/**
	 * The runnable calls update() and then posts itself again 500 ms later, so the shown time
	 * trails real time by at most about half a second.
	 */
	public void resumeUpdate() {
		if (!mIsPrepared)
			return;
		
		if (mRunnable != null)
			return;
		
		mRunnable = () -> {
            update();
            mScheduler.postDelayed(mRunnable, 500);
        };
		
		mScheduler.postDelayed(mRunnable, 500);
	}
	
	/**
	 * Clearing mRunnable after removing the pending callback lets a later resumeUpdate() schedule
	 * the loop again.
	 */
	public void stopUpdate() {
		if (!mIsPrepared)
			return;
		
		if (mRunnable != null) {
			mScheduler.removeCallbacks(mRunnable);
		}
		mRunnable = null;
	}
	
	/**
	 * Runs once, on the first show(). update() comes before scheduling so the first frame shows
	 * current values, not the layout's defaults.
	 */
	private void prepare() {
		if (mIsPrepared)
			return;
		
		loadViewsStateless();
		
		if (mColonVisibleAnimation == null) {
			mColonVisibleAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.clock_visible);
		}
		
		if (mColonInvisibleAnimation == null) {
			mColonInvisibleAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.clock_invisible);
		}
		
		update();
		
		if (mScheduler == null) {
			// A Handler built without arguments binds to the calling thread's Looper, so show()
			// must be called on a thread that has one, normally the UI thread.
			mScheduler = new Handler();
		}
		
		mIsPrepared = true;
		resumeUpdate();
	}

	/**
	 * Each font is loaded only while its field is null. Only the clock font has a default for
	 * other applications; the date, day, week-day and month fonts stay null, and
	 * loadViewsStateless then falls back to mFont or mFontThin. A load that throws also leaves its
	 * field null, with the same fallback.
	 */
	private void loadFonts () {
		if (mFont == null) {
			mFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Lato_Regular.ttf");
		}

		if (mFontThin == null) {
			mFontThin = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Lato-Thin.ttf");
		}
		
		if (mClockFont == null) {
			try {
				if (ApplicationConfig.app == ApplicationConfig.APPLICATION_ALMATV)
					mClockFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
				else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV)
					mClockFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/HelveticaNeue-Thin.ttf");
				else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_CHANNELONE)
					mClockFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
				else
					mClockFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Lato_Light.ttf");
			} catch (Exception e) {}
		}

		if (mDateFont == null) {
			try {
				if (ApplicationConfig.app == ApplicationConfig.APPLICATION_ALMATV)
					mDateFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
				else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV)
					mDateFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/HelveticaNeue-Thin.ttf");
				else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_CHANNELONE)
					mDateFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
			} catch (Exception e) {}
		}

		if (mDayFont == null) {
			try {
				if (ApplicationConfig.app == ApplicationConfig.APPLICATION_ALMATV)
					mDayFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
				else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV)
					mDayFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/HelveticaNeue-Thin.ttf");
				else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_CHANNELONE)
					mDayFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
			} catch (Exception e) {}
		}

		if (mWeekDayFont == null) {
			try {
				if (ApplicationConfig.app == ApplicationConfig.APPLICATION_ALMATV)
					mWeekDayFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
				else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV)
					mWeekDayFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/HelveticaNeue-Thin.ttf");
				else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_CHANNELONE)
					mWeekDayFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
			} catch (Exception e) {}
		}

		if (mMonthFont == null) {
			try {
				if (ApplicationConfig.app == ApplicationConfig.APPLICATION_ALMATV)
					mMonthFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
				else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV)
					mMonthFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/HelveticaNeue-Thin.ttf");
				else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_CHANNELONE)
					mMonthFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
			} catch (Exception e) {}
		}
	}

	/**
	 * Every field is looked up only while null, so this can run from both the constructor and
	 * prepare(). Hours, Colon, Minutes and Date are used without a null check, so the layout must
	 * contain them; WeekDay, Day, Month and the battery views are optional.
	 */
	private void loadViewsStateless() {
		loadFonts();

		if (mAppearAnimation == null)
			mAppearAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_appear);
		
		if (mHideAnimation == null)
			mHideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_hide);
		
		if (mHours == null) {
			mHours = mMainView.findViewById(R.id.Hours);
			if (mClockFont != null) {
				mHours.setTypeface(mClockFont);
			} else {
				mHours.setTypeface(mFontThin);
			}
		}

		if (mColon == null) {
			mColon = mMainView.findViewById(R.id.Colon);
			if (mClockFont != null) {
				mColon.setTypeface(mClockFont);
			} else {
				mColon.setTypeface(mFontThin);
			}
		}
		
		if (mMinutes == null) {
			mMinutes = mMainView.findViewById(R.id.Minutes);
			if (mClockFont != null) {
				mMinutes.setTypeface(mClockFont);
			} else {
				mMinutes.setTypeface(mFontThin);
			}
		}
		
		if (mDate == null) {
			mDate = mMainView.findViewById(R.id.Date);
			if (mDateFont != null) {
				mDate.setTypeface(mDateFont);
			} else {
				mDate.setTypeface(mFont);
			}
		}

		if (mWeekDay == null) {
			mWeekDay = mMainView.findViewById(R.id.WeekDay);
			if (mWeekDay != null) {
				if (mWeekDayFont != null) {
					mWeekDay.setTypeface(mWeekDayFont);
				} else {
					mWeekDay.setTypeface(mFontThin);
				}
			}
		}

		if (mDay == null) {
			mDay = mMainView.findViewById(R.id.Day);
			if (mDay != null) {
				if (mDayFont != null) {
					mDay.setTypeface(mDayFont);
				} else {
					mDay.setTypeface(mFontThin);
				}
			}
		}

		if (mMonth == null) {
			mMonth = mMainView.findViewById(R.id.Month);
			if (mMonth != null) {
				if (mMonthFont != null) {
					mMonth.setTypeface(mMonthFont);
				} else {
					mMonth.setTypeface(mFontThin);
				}
			}
		}
		
		if (mBatteryCharge == null)
			mBatteryCharge = mMainView.findViewById(R.id.BatteryCharge);
		
		if (mBatteryIcon == null)
			mBatteryIcon = mMainView.findViewById(R.id.BatteryIcon);

		if (mBatteryLowIcon == null)
			mBatteryLowIcon = mMainView.findViewById(R.id.BatteryLowIcon);

		if (mBatteryChargingIcon == null)
			mBatteryChargingIcon = mMainView.findViewById(R.id.BatteryChargingIcon);

		if (mBatteryChargeText == null) {
			mBatteryChargeText = mMainView.findViewById(R.id.BatteryChargeText);
			if (mBatteryChargeText != null)
				mBatteryChargeText.setTypeface(mFont);
		}
		
		// The battery block is made INVISIBLE on every model except the one checked, and
		// updateBatteryCharge then returns early for it.
		if (KnownDevices.getModel() != KnownDevices.Model.BEAM310L) {
			if (mBatteryCharge != null) {
				mBatteryCharge.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private void update() {
		updateDateAndTime();
		updateBatteryCharge();
	}
	
	/**
	 * Hours and minutes are zero-padded to two digits, and the day is not: at 9:05 on the 3rd this
	 * gives "09", "05" and "3". A layout with a Date view gets one combined string; otherwise the
	 * separate day, week-day and month views are filled.
	 */
	private void updateDateAndTime() {
		Date date = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int h = c.get(Calendar.HOUR_OF_DAY);
		int m = c.get(Calendar.MINUTE);
		int s = c.get(Calendar.MILLISECOND);
		
		if (mHours != null) {
			mHours.setText(String.format("%02d", h));
		}

		if (mMinutes != null) {
			mMinutes.setText(String.format("%02d", m));
		}
		
		String day = String.format("%d", c.get(Calendar.DAY_OF_MONTH));
		String weekDay = weekDayToString(c.get(Calendar.DAY_OF_WEEK));
		String month = monthToString(c.get(Calendar.MONTH));

		if (mDate != null) {
			mDate.setText(String.format("%s, %s %s", weekDay, day, month));
		} else {
			if (mDay != null)
				mDay.setText(day);
			if (mWeekDay != null) {
				mWeekDay.setText(weekDay);
			}
			if (mMonth != null) {
				mMonth.setText(month);
			}
		}
	}
	
	/**
	 * Reads charge status and capacity, prefers BatteryManager where the API level allows and
	 * falls back to the sticky battery broadcast.
	 */
	private void updateBatteryCharge() {
		if (mBatteryCharge == null)
			return;
		
		if (mBatteryCharge.getVisibility() == View.INVISIBLE)
			return;

        long time = System.currentTimeMillis() / 1000;
        // Example: with a last read at 100, a call at 105 returns (100 + 5 >= 105) and a call at
        // 106 reads.
        if (mLastUpdateBatteryStatusTime + BATTERY_STATUS_UPDATE_INTERVAL >= time) {
            return;
        }
        mLastUpdateBatteryStatusTime = time;

		BatteryStatus newBatteryStatus;
		// These defaults mean that when nothing can be read the result is DISCHARGING: 0 matches
		// neither charging nor full, and 100 is not below the low threshold.
		int current = 0;
		int capacity = 100;

		// BatteryManager provides the status only from API 26 and the capacity from API 21;
		// whatever is unavailable is read from the sticky battery broadcast instead
		boolean statusUnknown = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
		boolean capacityUnknown = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

		if (!statusUnknown || !capacityUnknown) {
			// Without the service, both values are read from the broadcast instead.
			BatteryManager batteryManager = (BatteryManager) mActivity.getSystemService(Context.BATTERY_SERVICE);
			if (batteryManager != null) {
				if (!capacityUnknown) {
					capacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
				}
				if (!statusUnknown) {
					current = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
				}
			} else {
				statusUnknown = true;
				capacityUnknown = true;
			}
		}

		if (statusUnknown || capacityUnknown) {
			IntentFilter batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Registering a null receiver registers nothing and only returns the last sticky
			// ACTION_BATTERY_CHANGED intent.
			Intent intent = mActivity.registerReceiver(null, batteryChangedFilter);
			if (statusUnknown) {
				current = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			}
			if (capacityUnknown) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

				if (scale > 0 && level >= 0) {
					// Integer division truncates: a level of 45 on a scale of 200 gives 4500 / 200
					// = 22 percent.
					capacity = (level * 100) / scale;
				}
			}
		}

	    // A full battery counts as CHARGING, so it shows the charging icon, not the plain one.
	    if (current == BatteryManager.BATTERY_STATUS_CHARGING ||
	    	current == BatteryManager.BATTERY_STATUS_FULL) {
	    	
	    	newBatteryStatus = BatteryStatus.CHARGING;
	    	
	    } else if (capacity < BATTERY_LOW_CAPACITY) {
	    	
	    	newBatteryStatus = BatteryStatus.LOW;
	    	
	    } else {
	    	
	    	newBatteryStatus = BatteryStatus.DISCHARGING;
	    	
	    }
		
    	// Icon visibility is set only on a change of status, and each case shows exactly one of
    	// the three icons.
    	if (newBatteryStatus != mBatteryStatus) {
    		mBatteryStatus = newBatteryStatus;
    		
    		switch (mBatteryStatus) {
			case CHARGING:
				if (mBatteryLowIcon != null) {
					mBatteryLowIcon.setVisibility(View.INVISIBLE);
				}
				if (mBatteryChargingIcon != null) {
					mBatteryChargingIcon.setVisibility(View.VISIBLE);
				}
				if (mBatteryIcon != null) {
					mBatteryIcon.setVisibility(View.INVISIBLE);
				}
				break;
			case DISCHARGING:
				if (mBatteryLowIcon != null) {
					mBatteryLowIcon.setVisibility(View.INVISIBLE);
				}
				if (mBatteryChargingIcon != null) {
					mBatteryChargingIcon.setVisibility(View.INVISIBLE);
				}
				if (mBatteryIcon != null) {
					mBatteryIcon.setVisibility(View.VISIBLE);
				}
				break;
			case LOW:
				if (mBatteryLowIcon != null) {
					mBatteryLowIcon.setVisibility(View.VISIBLE);
				}
				if (mBatteryChargingIcon != null) {
					mBatteryChargingIcon.setVisibility(View.INVISIBLE);
				}
				if (mBatteryIcon != null) {
					mBatteryIcon.setVisibility(View.INVISIBLE);
				}
				break;
			default:
				break;
    		}
    	}
		
		// The text is rewritten only when the percentage changes.
		if (mBatteryCapacity != capacity) {
			mBatteryCapacity = capacity;
			
			if (mBatteryChargeText != null) {
				String chargeText = mBatteryCapacity + "%";
				
				mBatteryChargeText.setText(chargeText);
			}
		}
	}

	/**
	 * Friday is both the start value and the default, so Calendar.FRIDAY needs no case and any
	 * unexpected value also returns Friday.
	 */
	private String weekDayToString(int dayOfWeek) {
		int res = R.string.Friday;
		switch (dayOfWeek) {
		case Calendar.SUNDAY:
			res = R.string.Sunday;
			break;
		case Calendar.MONDAY:
			res = R.string.Monday;
			break;
		case Calendar.TUESDAY:
			res = R.string.Tuesday;
			break;
		case Calendar.WEDNESDAY:
			res = R.string.Wednesday;
			break;
		case Calendar.THURSDAY:
			res = R.string.Thursday;
			break;
		case Calendar.SATURDAY:
			res = R.string.Saturday;
			break;
		default:
			break;
		}
		return mActivity.getString(res);
	}

	/**
	 * A month outside 0 to 11 returns the January string.
	 */
	private String monthToString(int month) {
		int res;
		if (month >= 0 && month < mMonthRes.length) {
			res = mMonthRes[month];
		} else {
			res = R.string.of_january;
		}
		return mActivity.getString(res);
	}
	
}
