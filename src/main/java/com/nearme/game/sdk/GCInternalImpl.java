/*
 * Implements the SDK's internal operations by turning each call into a numbered request for the
 * inherited doApiRequest, often wrapping the caller's callback to add follow-up steps. Settings
 * come either from the caller or from the app manifest's meta-data, and the static isSingle flag
 * set during construction later decides how startFromGameCenter detects its launch source. Pay
 * paths split single-player and online games, fall back to carrier billing on no network or a
 * specific error code, and send a report request 7013 for each attempt. The touch-monitor tool
 * exists only between startChildrenMonitor and unregisterMonitor; touchMonitor does nothing
 * outside that window.
 */
package com.nearme.game.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.childrenmonitor.DataAcquisitionTool;
import com.nearme.game.sdk.common.config.Constants;
import com.nearme.game.sdk.common.hook.ProxyInstrumentationImp;
import com.nearme.game.sdk.common.model.biz.GRParams;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportChildrenMonitorParam;
import com.nearme.game.sdk.common.model.biz.ReportParam;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;
import com.nearme.game.sdk.common.util.AppUtil;
import com.nearme.game.sdk.component.PayResultReceiver;
import com.nearme.plugin.framework.LogUtils;

import java.util.List;

public final class GCInternalImpl extends GCInternal {
	private static final String TAG = "GCInternalImpl";
	/**
	 * Static, so it holds the value from the most recently constructed instance and is read by the
	 * static startFromGameCenter; it stays true until a constructor or buildSettings sets it.
	 */
	private static boolean isSingle = true;
	/**
	 * Null until startChildrenMonitor succeeds and again after unregisterMonitor.
	 */
	private DataAcquisitionTool mDataAcquisitionTool;

	GCInternalImpl(Context context, GameCenterSettings settings) {
		super(context, settings);
		isSingle = settings.isSingleGame;
	}

	/**
	 * Reads the remaining settings from the manifest; as a side effect buildSettings also
	 * overwrites the static isSingle.
	 */
	GCInternalImpl(Context context, String appSecret) {
		super(context, buildSettings(context, appSecret));
	}

	/**
	 * 读取Manifest文件，并获取其中的关键字
	 */
	private static GameCenterSettings buildSettings(Context context, String appSecret) {
		GameCenterSettings settings = null;
		String pkgName = context.getPackageName();
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo appInfo;
		boolean isDebug = false;
		boolean isPortrait = false;
		String appKey = null;
		int gameMode = 0;
		int appType = 0;
		// Only a missing package is caught here; any other exception from these lookups propagates
		// out of the constructor.
		try {
			appInfo = packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
			isDebug = appInfo.metaData.getBoolean("debug_mode");
			// Default used if the launch-activity lookup below succeeds without throwing; it is
			// replaced right away by that activity's orientation.
			isPortrait = true;
			isSingle = appInfo.metaData.getBoolean("is_offline_game");
			gameMode = appInfo.metaData.getInt("game_mode");
			appType = appInfo.metaData.getInt("app_type");
			try {
				// Throws if the package has no launch intent, which sends control to the catch and
				// the manifest orientation flag.
				ActivityInfo activityInfo = packageManager.getActivityInfo(packageManager.getLaunchIntentForPackage(pkgName)
						.getComponent(), 0);
				isPortrait = (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == activityInfo.screenOrientation ||
						ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT == activityInfo.screenOrientation);
			} catch (Exception e) {
				isPortrait = appInfo.metaData.getBoolean("is_orientation_portrait");
			}
			appKey = appInfo.metaData.getString("app_key");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// A missing package also ends up here, because appKey then stays null, so construction
		// fails in both cases.
		if (TextUtils.isEmpty(appKey)) {
			throw new RuntimeException("请参照最新sdk接入文档，正确配置AndroidManifest.xml中相关meta-data参数！");
		}
		settings = new GameCenterSettings(isSingle, appKey,
				appSecret, isDebug, isPortrait, gameMode);
		settings.pkgName = pkgName;
		settings.appType = appType;
		// Version info is optional: on failure versionCode and versionName keep their defaults and
		// the settings are still returned.
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(settings.pkgName, 0);
			settings.versionCode = packInfo.versionCode;
			settings.versionName = packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return settings;
	}

	/**
	 * With showDialog, request 7015 opens the component that getTargetComponent resolves for it;
	 * only success exits the game, and a failure leaves it running.
	 */
	void onExit(final Activity activity, final GameExitCallback gameExitCallback, boolean showDialog) {
		if (showDialog) {
			doStartPluginActivity(activity, 7015, new ApiCallback() {
				@Override
				public void onSuccess(String data) {
					destroyServiceAndInvokeGameExit(activity, gameExitCallback);
				}

				@Override
				public void onFailure(String resultMsg, int resultCode) {
				}
			});
		} else {
			destroyServiceAndInvokeGameExit(activity, gameExitCallback);
		}
	}

	/**
	 * Destroys first so shutdown happens before control goes back to the game. A given callback
	 * takes over the exit; without one the process is ended through AppUtil, and with neither,
	 * nothing more happens.
	 */
	private void destroyServiceAndInvokeGameExit(Context activity, GameExitCallback gameExitCallback) {
		this.destroy();
		if (gameExitCallback != null) {
			gameExitCallback.exitGame();
		} else {
			if (activity != null) {
				AppUtil.exitGameProcess(activity);
			}
		}
	}

	void onAppExit(final GameExitCallback callback) {
		// Stored in the inherited field for use by the base class; this method does not call it.
		mAppExitCallback = callback;
	}

	/**
	 * Login success is forwarded at once, then requests 7009 and 7010 run 3000 ms later on the
	 * inherited handler. A failure sends neither.
	 */
	void doLogin(Context context, final ApiCallback apiCallback) {
		doApiRequest(10004, new ApiCallback() {
			@Override
			public void onSuccess(String data) {
				apiCallback.onSuccess(data);

				// 延迟3秒后发起后续请求
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						doApiRequest(7009);
						doApiRequest(7010);
					}
				}, 3000);
			}

			@Override
			public void onFailure(String data, int code) {
				apiCallback.onFailure(data, code);
			}
		});
	}

	/**
	 * Allowed only for single-player settings. With an active network it uses the shared pay path
	 * with isSingleGame true; otherwise it asks the game to use carrier billing and reports the
	 * attempt.
	 */
	void doSinglePayRequest(final Context context, PayInfo param, final SinglePayCallback callback) {
		if (!mGameCenterSettings.isSingleGame) {
			throw new RuntimeException("网游支付请调用doPay接口!");
		}
		try {
			// 运营商计费，如果没有开通wifi或者其他上网功能，则调用运营商计费
			boolean netWorkAvailable = false;
			ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isAvailable()) {
				netWorkAvailable = true;
			}

			if (netWorkAvailable) {
				doPayRequest(context, param, callback, true);
			} else {
				//通知游戏去调用运营商支付
				if (callback != null) {
					// The false argument marks the no-network case; the error-code fallback in the
					// pay callbacks passes true.
					callback.onCallCarrierPay(param, false);
				}
				//上报无网络时的支付数据
				ReportParam reportPara = new ReportParam("pay", param.getOrder(), 0,
						"amount:" + param.getAmount() + " " +
								"type:offlineGame carrier pay.");
				doApiRequest(7013, reportPara, null);
			}
		} catch (Exception e) {
			if (LogUtils.sDebug) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The report is sent right after the request is issued, not after its result, so it records
	 * attempts rather than outcomes.
	 */
	void doRenewPayRequest(final Context context, final PayInfo param, final ApiCallback callback) {
		doApiRequest(7027, param, new ApiCallback() {
			@Override
			public void onSuccess(String data) {
				// Empty response data is dropped, so the caller gets neither success nor failure
				// for it.
				if (!TextUtils.isEmpty(data)) {
					callback.onSuccess(data);
				}
			}

			@Override
			public void onFailure(String data, int code) {
				//特定错误码时切换到运营商代扣
				if (callback != null) {
					// Error 10501050 becomes a carrier-pay request only when the callback is a
					// SinglePayCallback; other callback types get a plain failure.
					if (10501050 == code && callback instanceof SinglePayCallback) {
						((SinglePayCallback) callback).onCallCarrierPay(param, true);
					} else {
						callback.onFailure(data, code);
					}
				}
			}
		});
		//上报续费数据
		int amount = param.getAmount();
		int renewPrice = param.getmRenewPrice();
		int renewCycle = param.getmRenewCycle();
		String withholdProductId = param.getmWithholdProcudtId();
		String signCallbackUrl = param.getmSignCallbackUrl();
		int type = param.getType();
		String order = param.getOrder();
		ReportParam reportPara = new ReportParam("pay", param.getOrder(), 0,
				"firstMonthPrice:" + amount + " " +
						"renewPrice:" + renewPrice + " " +
						"renewCycle:" + renewCycle + " " +
						"withholdProcudtId:" + withholdProductId + " " +
						"signCallbackUrl:" + signCallbackUrl + " " +
						"type:application typeExt:" + type + " " +
						"CpOrder:" + order);
		doApiRequest(7013, reportPara, null);
	}

	void doCancelRenewRequest(String agreementNo, final ApiCallback callback) {

		doApiRequest(7028, agreementNo, callback);
	}

	/**
	 * Online games only; single-player settings must use doSinglePayRequest, which reaches the
	 * private overload through its own check.
	 */
	void doPayRequest(final Context context, PayInfo param, final ApiCallback callback) {
		if (mGameCenterSettings.isSingleGame) {
			throw new RuntimeException("单机支付请调用doSinglePay接口!");
		}
		doPayRequest(context, param, callback, false);
	}

	private void doPayRequest(final Context context, final PayInfo param, final ApiCallback callback, final boolean isSingleGame) {
		doApiRequest(7008, param, new ApiCallback() {
			@Override
			public void onSuccess(String data) {
				if (!TextUtils.isEmpty(data)) {
					// For single-player games with jar version 210 or higher, the response data is
					// the result. Otherwise the data is handed to a PayResultReceiver that waits
					// for one of the two pay broadcasts.
					if (Constants.SDK_JAR_VERSION >= 210 && isSingleGame) {
						if (callback != null) {
							callback.onSuccess(data);
						}
					} else {
						IntentFilter filter = new IntentFilter();
						filter.addAction("nearme.pay.response");
						filter.addAction("nearme.plugin.aciton.notify.cp_sms_pay");
						// Passes this anonymous callback, not the caller's one, as the third
						// receiver argument.
						context.registerReceiver(new PayResultReceiver(data, callback, this), filter);
					}
				}
			}

			@Override
			public void onFailure(String data, int code) {
				if (callback != null) {
					if (10501050 == code && callback instanceof SinglePayCallback) {
						((SinglePayCallback) callback).onCallCarrierPay(param, true);
					} else {
						callback.onFailure(data, code);
					}
				}
			}
		});
		//上报支付数据
		String payType = (isSingleGame ? "offlineGame" : "onlineGame") + " pay.";
		int amount = param.getAmount();
		int type = param.getType();
		String order = param.getOrder();
		ReportParam reportPara = new ReportParam("pay", param.getOrder(), 0,
				"amount:" + amount + " " +
						"type:" + payType + " " +
						"typeExt:" + type + " " +
						"CpOrder:" + order);
		doApiRequest(7013, reportPara, null);
	}

	/**
	 * This method and the similar ones below pass their argument, or a GRParams built from it,
	 * straight through under a fixed request code with no local logic.
	 */
	void doGetUserInfo(ReqUserInfoParam reqUserInfoParam, ApiCallback callback) {
		doApiRequest(7011, reqUserInfoParam, callback);
	}

	void doGetTokenAndSsoid(final ApiCallback callback) {
		doApiRequest(7012, callback);
	}

	void doGetVerifiedInfo(final ApiCallback callback) {
		doApiRequest(7018, callback);
	}

	void doChangeCombineMode(Boolean isCombineMode, final ApiCallback callback) {
		doApiRequest(10002, isCombineMode, callback);
	}

	void doGetForumUrl(final ApiCallback callback) {
		doApiRequest(7021, callback);
	}

	void doReportData(final ReportParam data) {
		doApiRequest(7013, data);
	}

	void doReportChildrenMonitor(ReportChildrenMonitorParam param) {
		doApiRequest(7035, param);
	}

	void doWriteChildrenMonitor(ReportChildrenMonitorParam param) {
		doApiRequest(10000, param);
	}

	void doReportUserGameInfoData(ReportUserGameInfoParam reportPara,
								  final ApiCallback callback) {
		doApiRequest(7022, reportPara, callback);
	}

	void doJumpPostsDetail(String data, final ApiCallback callback) {
		doApiRequest(7025, data, callback);
	}

	void doJumpGameRecommend(String origin, String secret, final ApiCallback callback) {
		doApiRequest(7026, new GRParams(origin, secret), callback);
	}

	void doCheckGameRecommendSetup(String masterPkgName, String slavePkgName, final ApiCallback callback) {
		GRParams param = new GRParams();
		param.setMasterPkgName(masterPkgName);
		param.setSlavePkgName(slavePkgName);
		doApiRequest(7029, param, callback);
	}

	void doUploadGameRecommendAward(String orderId, final ApiCallback callback) {
		GRParams param = new GRParams();
		param.setOrderId(orderId);
		doApiRequest(7030, param, callback);
	}

	void getNewestVersionCode(ApiCallback callback) {
		doApiRequest(7037, callback);
	}

	void checkMonitorFile(ApiCallback callback) {
		doApiRequest(10001, callback);
	}

	void doGetVIPGrade(final ApiCallback callback) {
		doApiRequest(7020, callback);
	}

	void doGetGameVIPState(final ApiCallback callback) {
		doApiRequest(7036, callback);
	}

	/**
	 * Does nothing if the target package has no launch intent, and reports the launch only after
	 * startActivity returns without throwing.
	 */
	void launchGameCenter(Context context) {
		String pkgName = "com.nearme.gamecenter";
		try {
			final PackageManager packageManager = context.getPackageManager();
			Intent intent = packageManager.getLaunchIntentForPackage(pkgName);
			if (intent != null) {
				if (!(context instanceof Activity)) {
					// Needed because starting an activity from a non-activity context needs a new
					// task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
				ReportParam reportPara = new ReportParam("100163", "6301", 0, context.getPackageName());
				doApiRequest(7013, reportPara, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void startChildrenMonitor(Activity activity) {
		try {
			// Any Throwable, including failures in the tool's constructor, is ignored, and the
			// field keeps its previous value.
			mDataAcquisitionTool = new DataAcquisitionTool(activity, this);
		} catch (Throwable e) {}
	}

	void touchMonitor(MotionEvent ev) {
		try {
			if (mDataAcquisitionTool != null) {
				mDataAcquisitionTool.touchMonitor(ev);
			}
		} catch (Throwable e) {}
	}

	public void unregisterMonitor() {
		// Drops the reference so later touchMonitor calls skip forwarding.
		mDataAcquisitionTool = null;
	}

	void doJumpGCPrivilegePage(final ApiCallback callback) {
		doApiRequest(7023, callback);
	}

	void doJumpHome(Context context, final ApiCallback apiCallback) {
	}

	/**
	 * 判断游戏是否由游戏中心启动。
	 */
	static boolean startFromGameCenter(Context context, Intent intent) {
		LogUtils.log(TAG, "startFromGameCenter call.");
		boolean result = false;
		try {
			// Single-player games ask the instrumentation hook; online games read a boolean intent
			// extra. A null intent on the online path throws, and the catch leaves the result
			// false.
			if (isSingle) {
				result = ProxyInstrumentationImp.startFromOgc();
			} else {
				result = intent.getBooleanExtra("key_launch_from_ogc", false);
			}
			LogUtils.log(TAG, "startFromGameCenter hook result = " + result);
			if (!result) {
				// 检查游戏之后的第一个其他任务是否为游戏中心
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				List<?> runningTaskInfos = null;
				// Before Lollipop it reads up to five running tasks; from Lollipop on it reads
				// running app processes. getTaskName takes both kinds.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					runningTaskInfos = am.getRunningTasks(5);
				} else {
					runningTaskInfos = am.getRunningAppProcesses();
				}
				if (runningTaskInfos != null) {
					boolean findGamePkg = false;
					final String myName = context.getPackageName();
					// Only the first entry after the game's own entries counts. For [game,
					// game:remote, gamecenter], both game entries match myName, and the third then
					// gives true. If any other package comes first, the loop stops with false.
					for (int i = 0; i < runningTaskInfos.size(); i++) {
						String name = getTaskName(runningTaskInfos.get(i));
						if (name.startsWith(myName)) {//找到游戏APP
							findGamePkg = true;
						} else if (findGamePkg) {//只判断游戏APP之后的第一个其他task
							if (name.startsWith("com.nearme.gamecenter")) {
								result = true;
							}
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			if (LogUtils.sDebug) {
				e.printStackTrace();
			}
		}
		LogUtils.log(TAG, "startFromGameCenter result = " + result);
		return result;
	}

	private static String getTaskName(Object taskInfo) {
		String name = null;
		if (taskInfo != null) {
			if (taskInfo instanceof ActivityManager.RunningTaskInfo) {
				ComponentName cn = ((ActivityManager.RunningTaskInfo) taskInfo).baseActivity;
				if (cn != null) {
					name = cn.getPackageName();
				}
			} else {
				name = ((ActivityManager.RunningAppProcessInfo) taskInfo).processName;
			}
		}
		// Returns "" instead of null so the startsWith calls in the scan never see null.
		return TextUtils.isEmpty(name) ? "" : name;
	}

	@Override
	protected String getTargetComponent(int bizCode) {
		String targetClassName = null;
		switch (bizCode) {
			case 7015:
				targetClassName = "GameExitGuiderActivity";//退出确认页
				break;
			case 7003:
				// 判断当前厂商是否为 oneplus 如果为 oneplus 判断是否添加其登陆界面 如果添加 跳转到 oneplus 登陆界面
				String loginAction = "com.oneplus.account.action.login";
				Intent intent = new Intent(loginAction);
				// The brand-specific login screen is chosen only when the device brand matches and
				// some activity resolves the login action. Otherwise the default LoginActivity is
				// used.
				if (Build.BRAND.equalsIgnoreCase("ONEPLUS") && intent.resolveActivity(mContext.getPackageManager()) != null) {
					targetClassName = "OnePlusLoginActivity";
				} else {
					targetClassName = "LoginActivity";//登录界面
				}
				break;

			default:
				break;
		}
		return targetClassName;
	}

	public void jumpHome() {
		doApiRequest(100087);
	}

	public void jumpLeisureSubject() {
		doApiRequest(7031);
	}

	public void checkPayResult(String data, ApiCallback callback) {
		doApiRequest(7032, data, callback);
	}

	/**
	 * The age is sent as the request payload, with no callback for the result.
	 */
	public void modifyAge(int age) {
		doApiRequest(100088, age);
	}

	public void doRouter(String data, ApiCallback callback) {
		doApiRequest(7033, data, callback);
	}

	public void jumpHttp(String data, ApiCallback callback) {
		doApiRequest(7034, data, callback);
	}

}
