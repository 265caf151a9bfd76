/*
 * Turns a camera preview view into a live streamer that drives one session through a state
 * machine: `INIT` → `PREPARED` → `CONNECTING` → `LIVING`, with `RECONNECTING` after a drop.
 * Starting makes two chained asynchronous HTTP lookups, then opens and verifies a socket on a
 * worker thread and hands it to the render surface for upload. Every asynchronous step re-checks
 * `mState` before acting, so a `stopLive()` issued meanwhile makes late results be dropped and
 * their sockets closed. Callers must run `init()` before `startLive()` and `release()` when done,
 * and the handler carries each step back to its own thread.
 */
package com.garbeto.sopcastsdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.badoo.mobile.util.WeakHandler;
import com.garbeto.sopcastsdk.camera.CameraHolder;
import com.garbeto.sopcastsdk.entity.StreamInfo;
import com.garbeto.sopcastsdk.entity.UploadServerInfo;
import com.garbeto.sopcastsdk.entity.UploadServerResponse;
import com.garbeto.sopcastsdk.entity.UploadUrlInfo;
import com.garbeto.sopcastsdk.entity.VideoConfig;
import com.garbeto.sopcastsdk.hw.AudioMediaCodec;
import com.garbeto.sopcastsdk.hw.VideoMediaCodec;
import com.garbeto.sopcastsdk.report.ErrorReporter;
import com.garbeto.sopcastsdk.report.FlvReporter;
import com.garbeto.sopcastsdk.sender.DisconnectListener;
import com.garbeto.sopcastsdk.sender.FlvDataSender;
import com.garbeto.sopcastsdk.ui.LiveCameraView;
import com.garbeto.sopcastsdk.utils.FastJsonTools;
import com.garbeto.sopcastsdk.utils.LFLiveUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Receives `onDisconnect()` from the render surface's sender, which starts the reconnect loop, and
 * EventBus events for bit-rate changes and camera opening.
 */
public class LFLiveView extends LiveCameraView implements ILFLive, DisconnectListener {
	private static final String TAG = "SopCast";
	private static final String GET_UPLOAD_URL = "https://lapi.xiu.youku.com/v1/get_upload_url";
	/**
	 * Upper bound on consecutive reconnect attempts; reaching it stops the stream with
	 * `StopCase.DISCONNECT`.
	 */
	private static final int MAX_RECONNECT_TIMES = 10;
	private Context mContext;
	/**
	 * Width divided by height used by `onMeasure`; 0.5625 is 9/16, a portrait 16:9 frame.
	 */
	private float mAspectRatio = 0.5625f;
	private Orientation mOrientation;
	private StreamInfo mStreamInfo;
	private LiveState mState;
	private OnLiveListener mLiveListener;
	/**
	 * Work posted here runs on the thread that created the view, so state changes and listener
	 * calls made through it happen on that thread.
	 */
	private WeakHandler mHandler = new WeakHandler();
	private UploadUrlInfo mUploadUrlInfo;
	private UploadServerInfo mUploadServerInfo;
	/**
	 * Set by the connect and reconnect paths and passed to the render surface;
	 * `clearStreamSocket()` closes it.
	 */
	private SocketChannel mStreamSocket;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Counts failed reconnect attempts since the last successful handshake; a successful connect
	 * or reconnect resets it to 0.
	 */
	private int mReconnectTimes;
	/**
	 * Previous one-second snapshot of the sender's statistics, compared against the next one by
	 * `uploadDataRunnable`.
	 */
	private FlvDataSender.StatisticsData mUploadData;
	/**
	 * Cleared when a fresh start begins and set after the first disconnect; both this and
	 * `mReconnectTime` are sent with each speed report.
	 */
	private boolean isReconnect;
	private Date mReconnectTime;

	public enum StartError {
		GET_UPLOAD_URL_FAIL,
		GET_UPLOAD_SERVER_FAIL,
		SOCKET_CONNECTION_ERROR,
		SOCKET_VERIFICATION_ERROR
	}

	public enum StopCase {
		DISCONNECT,
		NETWORK_OFF,
		BACKGROUND_KILL
	}

	public enum Orientation {
		LANDSCAPE,
		PORTRAIT
	}

	public interface OnLiveListener {
		void onConnecting();

		void onLiving();

		void onReconnecting();

		void onReLiving();

		void onStartError(StartError error);

		void onStop(StopCase stopCase);
	}

	/**
	 * `mState` is null until `init()` runs, so `startLive()` refuses to start before then.
	 */
	public enum LiveState {
		INIT,
		PREPARED,
		CONNECTING,
		RECONNECTING,
		LIVING
	}

	public LFLiveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initAspectRatio(attrs);
	}

	public LFLiveView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.mContext = context;
		initAspectRatio(attrs);
	}

	public LFLiveView(Context context) {
		super(context);
		this.mContext = context;
	}

	/**
	 * Reads the optional aspect-ratio XML attribute; the single-argument constructor skips this
	 * and keeps the 0.5625 default.
	 */
	private void initAspectRatio(AttributeSet attrs) {
		TypedArray typedArray =
				mContext.obtainStyledAttributes(attrs, R.styleable.LFLiveView);
		mAspectRatio = typedArray.getFloat(R.styleable.LFLiveView_aspect_ratio, 0.5625f);
		typedArray.recycle();
	}

	/**
	 * Initialize liveview.
	 */
	public void init() {
		// Ends in `PREPARED`, the only state from which `startLive()` proceeds.
		mState = LiveState.INIT;
		PowerManager mPowerManager =
				(PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// Created here but acquired only in `startLive()`, so the screen stays bright while
		// streaming.
		mWakeLock = mPowerManager.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
		// Needed for the `onEventMainThread` handlers below to receive events; `release()`
		// unregisters it.
		EventBus.getDefault().register(this);
		mState = LiveState.PREPARED;
	}

	/**
	 * Set LFLive status listener.
	 * @param listener LFLive status listener.
	 */
	public void setLiveListener(OnLiveListener listener) {
		this.mLiveListener = listener;
	}

	/**
	 * The camera cannot be opened.
	 * @return Whether the camera cannot be opened.
	 */
	public boolean cameraCannotOpen() {
		return mRenderSurfaceView.cameraCannotOpen();
	}

	/**
	 * Camera unsupported preview.
	 * @return Camera unsupported preview.
	 */
	public boolean cameraNotSupport() {
		return mRenderSurfaceView.cameraNotSupport();
	}

	/**
	 * Set stream info.
	 *
	 * @param streamInfo Stream info.
	 */
	public void setStreamInfo(StreamInfo streamInfo) {
		this.mStreamInfo = streamInfo;
	}

	/**
	 * Set Video configuration information.
	 *
	 * @param videoConfig Video configuration information.
	 */
	public void setVideoConfig(VideoConfig videoConfig) {
		// These are static fields, so the values apply to every encoder in the process rather than
		// only to this view.
		VideoMediaCodec.HEIGHT = videoConfig.getHeight();
		VideoMediaCodec.WIDTH = videoConfig.getWidth();
		VideoMediaCodec.BPS = videoConfig.getBps();
	}

	/**
	 * Set the audio bit rate.
	 *
	 * @param audioBps Audio bit rate.
	 */
	public void setAudioBps(int audioBps) {
		AudioMediaCodec.BPS = audioBps;
	}

	/**
	 * Get the status of the renderer.
	 * @return Enable or not.
	 */
	public boolean getRenderState(){
		return mRenderSurfaceView.getRenderState();
	}

	/**
	 * Switch the renderer.
	 */
	public void switchRenderer() {
		mRenderSurfaceView.switchRender();
	}

	/**
	 * Switch the camera.
	 * @return Switch success or not.
	 */
	public boolean switchCamera() {
		return CameraHolder.instance().switchCamera();
	}

	/**
	 * Switch Camera Focus Mode.
	 */
	public void switchFocusMode() {
		CameraHolder.instance().switchFocusMode();
		changeFocusModeUI();
	}

	/**
	 * Switch flash mode.
	 */
	public void switchTorch() {
		CameraHolder.instance().switchLight();
	}

	/**
	 * Switch whether to enable mute mode.
	 */
	public void switchMute() {
		mRenderSurfaceView.switchMute();
	}

	/**
	 * Start streaming.
	 */
	public void startLive() {
		// Rejects a start when not initialized and also while already connecting, reconnecting or
		// live.
		if (mState != LiveState.PREPARED) {
			LFLiveLog.w(TAG, "Can not start living, because it has not initialized");
			return;
		}
		if(!checkStreamInfo()) {
			LFLiveLog.w(TAG, "Can not start living, because stream info error");
			return;
		}
		LFLiveLog.d(TAG, "Start Living");
		// The `isHeld` check avoids acquiring the wake lock a second time.
		if(!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
		// Set before the request is queued, because the HTTP callbacks check for `CONNECTING` and
		// ignore results otherwise.
		mState = LiveState.CONNECTING;
		if (mLiveListener != null) {
			mLiveListener.onConnecting();
		}
		// A fresh start is not a reconnect, so speed reports from this session begin with the flag
		// cleared.
		isReconnect = false;
		getUploadUrlInfo();
	}

	/**
	 * First of two HTTP steps: it builds a query from the app id, the stream id or alias, and the
	 * token, then queues it asynchronously. The reply arrives in `mUploadUrlCallBack` on the HTTP
	 * client's thread.
	 */
	private void getUploadUrlInfo() {
		String appIdParam = String.format("app_id=%s", mStreamInfo.getAppId());
		String idParam = null;
		// A non-empty stream id wins; the alias is sent only when the stream id is empty, which
		// `checkStreamInfo` allows only if the alias is set.
		if(!TextUtils.isEmpty(mStreamInfo.getStreamId())) {
			idParam = String.format("stream_id=%s", mStreamInfo.getStreamId());
		} else {
			idParam = String.format("alias=%s", mStreamInfo.getAlias());
		}
		String tokenParam = String.format("upload_token=%s", mStreamInfo.getToken());
		// A JVM system property can replace the default endpoint for this request.
		String uploadUrlApi = System.getProperty("lflive.upload_url", GET_UPLOAD_URL);
		String url = uploadUrlApi + "?" +
				String.format("%1s&%2s&%3s", appIdParam, idParam, tokenParam);
		LFLiveLog.d(TAG, "Get upload url: " + uploadUrlApi);
		OkHttpClient mOkHttpClient = new OkHttpClient();
		Request request = new Request.Builder()
				.url(url)
				.build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(mUploadUrlCallBack);
	}

	/**
	 * Requires a non-null stream info with app id and token, plus at least one of stream id or
	 * alias. For example, an empty stream id with alias "abc" passes.
	 */
	private boolean checkStreamInfo() {
		if(mStreamInfo == null) {
			return false;
		}
		if(TextUtils.isEmpty(mStreamInfo.getAppId())) {
			return false;
		}
		if(TextUtils.isEmpty(mStreamInfo.getToken())) {
			return false;
		}
		if(TextUtils.isEmpty(mStreamInfo.getStreamId()) &&
				TextUtils.isEmpty(mStreamInfo.getAlias())) {
			return false;
		}
		return true;
	}

	/**
	 * Runs on the HTTP client's thread. Any failure is routed through `mainProcessStartFailed` so
	 * that state reset and listener calls happen on the handler's thread.
	 */
	private Callback mUploadUrlCallBack = new Callback() {
		@Override
		public void onFailure(Call call, IOException e) {
			// A `stopLive()` while the request was pending leaves the state at `PREPARED`, so the
			// result is ignored.
			if (mState != LiveState.CONNECTING) {
				LFLiveLog.d(TAG, "Fail to get upload url info, but not in connecting state.");
				return;
			}
			LFLiveLog.d(TAG, "Exception happened in getting upload url info.");
			mainProcessStartFailed(StartError.GET_UPLOAD_URL_FAIL);
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			if (mState != LiveState.CONNECTING) {
				LFLiveLog.d(TAG, "Upload url info back, but not in connecting state.");
				response.close();
				return;
			}
			if (response.isSuccessful()) {
				String res = response.body().string();
				UploadUrlInfo uploadUrlInfo =
						FastJsonTools.deserialize(res, UploadUrlInfo.class);
				// Success needs both `error_code` 0 and a non-empty `upload_url`; otherwise an
				// error report goes out on its own thread and the start fails.
				if(uploadUrlInfo.error_code == 0 &&
						!TextUtils.isEmpty(uploadUrlInfo.upload_url)) {
					mUploadUrlInfo = uploadUrlInfo;
					LFLiveLog.d(TAG, "success to get upload url info!");
					// The second lookup is started from the handler's thread rather than chained
					// inside this HTTP callback.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							getUploadServerInfo();
						}
					});
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if(mStreamInfo != null) {
								ErrorReporter.reportError(mContext, mStreamInfo.getUserId(),
										mStreamInfo.getRoomId(), mStreamInfo.getStreamId(),
										mStreamInfo.getAlias(), "202", "获取流媒体信息失败");
							}
						}
					}).start();
					LFLiveLog.w(TAG, "Fail to get upload url info!");
					LFLiveLog.w(TAG, "Error code: " + uploadUrlInfo.error_code);
					mainProcessStartFailed(StartError.GET_UPLOAD_URL_FAIL);
				}
			} else {
				response.close();
				LFLiveLog.w(TAG, "Exception happened in getting upload url info.");
				mainProcessStartFailed(StartError.GET_UPLOAD_URL_FAIL);
			}
		}
	};

	/**
	 * Second HTTP step: it fetches the URL obtained in the first step. `mUploadServerCallBack`
	 * parses its reply into `mUploadServerInfo`.
	 */
	private void getUploadServerInfo() {
		String url = mUploadUrlInfo.upload_url;
		LFLiveLog.d(TAG, "Upload url: " + url);
		OkHttpClient mOkHttpClient = new OkHttpClient();
		Request request = new Request.Builder()
				.url(url)
				.build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(mUploadServerCallBack);
	}

	/**
	 * Mirrors `mUploadUrlCallBack`, but a reply is accepted when its `params` field is non-null,
	 * and failures report `GET_UPLOAD_SERVER_FAIL`.
	 */
	private Callback mUploadServerCallBack = new Callback() {
		@Override
		public void onFailure(Call call, IOException e) {
			if (mState != LiveState.CONNECTING) {
				LFLiveLog.d(TAG, "Fail to get upload server info, but not in connecting state.");
				return;
			}
			LFLiveLog.d(TAG, "Exception happened in getting upload url info.");
			mainProcessStartFailed(StartError.GET_UPLOAD_SERVER_FAIL);
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			if (mState != LiveState.CONNECTING) {
				LFLiveLog.d(TAG, "Upload server info back, but not in connecting state.");
				response.close();
				return;
			}
			if (response.isSuccessful()) {
				String res = response.body().string();
				UploadServerResponse uploadServerResponse =
						FastJsonTools.deserialize(res, UploadServerResponse.class);
				if (uploadServerResponse.params != null) {
					mUploadServerInfo = uploadServerResponse.params;
					LFLiveLog.d(TAG, "success to get upload server info!");
					// Posts to the handler and then spawns a thread, because `connectStreamServer`
					// performs blocking socket work that must stay off the handler's thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							new Thread(new Runnable() {
								@Override
								public void run() {
									connectStreamServer();
								}
							}).start();
						}
					});
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if(mStreamInfo != null) {
								ErrorReporter.reportError(mContext, mStreamInfo.getUserId(),
										mStreamInfo.getRoomId(), mStreamInfo.getStreamId(),
										mStreamInfo.getAlias(), "202", "获取流媒体信息失败");
							}
						}
					}).start();
					LFLiveLog.w(TAG, "Fail to get upload server info!");
					mainProcessStartFailed(StartError.GET_UPLOAD_SERVER_FAIL);
				}
			} else {
				response.close();
				LFLiveLog.w(TAG, "Exception happened in getting upload url info.");
				mainProcessStartFailed(StartError.GET_UPLOAD_SERVER_FAIL);
			}
		}
	};

	/**
	 * Lets worker and HTTP threads report a start failure; the actual reset runs later on the
	 * handler's thread.
	 */
	private void mainProcessStartFailed(final StartError error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				processStartFailed(error);
			}
		});
	}

	/**
	 * Returns the view to `PREPARED` and releases the wake lock, so `startLive()` can be called
	 * again after `onStartError`.
	 */
	private void processStartFailed(StartError error) {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		mState = LiveState.PREPARED;
		if (mLiveListener != null) {
			mLiveListener.onStartError(error);
		}
	}

	/**
	 * Runs on a worker thread. It connects, then verifies, re-checking the state after each
	 * blocking call. On success it posts `startSopCastThread` to the handler; on either failure it
	 * reports a distinct `StartError` and an error code.
	 */
	private void connectStreamServer() {
		LFLiveLog.d(TAG, "hand shake begin!");
		this.mStreamSocket = LFLiveUtils.getConnectedSocket(mUploadServerInfo);
		// The connect may block for a while; if the stream was stopped meanwhile, the new socket
		// is closed instead of used.
		if(mState != LiveState.CONNECTING) {
			clearStreamSocket();
			return;
		}
		if(this.mStreamSocket == null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(mStreamInfo != null) {
						ErrorReporter.reportError(mContext, mStreamInfo.getUserId(),
								mStreamInfo.getRoomId(), mStreamInfo.getStreamId(),
								mStreamInfo.getAlias(), "203", "连接socket失败");
					}
				}
			}).start();
			LFLiveLog.d(TAG, "hand shake fail!");
			mainProcessStartFailed(StartError.SOCKET_CONNECTION_ERROR);
			return;
		}
		// Verification returns the socket to keep using, or null when verification fails.
		this.mStreamSocket = LFLiveUtils.verifySocket(this.mStreamSocket, mStreamInfo,
				mUploadServerInfo);
		if(mState != LiveState.CONNECTING) {
			clearStreamSocket();
			return;
		}
		if(this.mStreamSocket != null) {
			// A good handshake clears the attempt counter so that a later drop gets the full
			// `MAX_RECONNECT_TIMES` budget.
			mReconnectTimes = 0;
			LFLiveLog.d(TAG, "hand shake success!");
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					startSopCastThread();
				}
			});
		} else {
			LFLiveLog.w(TAG, "hand shake fail!");
			mainProcessStartFailed(StartError.SOCKET_VERIFICATION_ERROR);
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(mStreamInfo != null) {
						ErrorReporter.reportError(mContext, mStreamInfo.getUserId(),
								mStreamInfo.getRoomId(), mStreamInfo.getStreamId(),
								mStreamInfo.getAlias(), "204", "验证服务器失败");
					}
				}
			}).start();
		}
	}

	/**
	 * Closes only a socket that is still connected, and nulls the field only when the close
	 * succeeds; otherwise the field keeps its old value.
	 */
	private void clearStreamSocket() {
		if(this.mStreamSocket != null && this.mStreamSocket.isConnected()) {
			try {
				this.mStreamSocket.close();
				this.mStreamSocket = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void startSopCastThread() {
		// `stream_id` from the server reply is parsed as an integer; a non-numeric value throws
		// `NumberFormatException` here.
		mRenderSurfaceView.setStreamId(Integer.parseInt(this.mUploadServerInfo.stream_id));
		mRenderSurfaceView.setSocket(this.mStreamSocket);
		mRenderSurfaceView.setDisconnectListener(this);
		mRenderSurfaceView.startUploading();
		if (mLiveListener != null) {
			mLiveListener.onLiving();
		}
		// The listener is told `onLiving` just before the state changes, so a listener that
		// queries the state at that moment still sees `CONNECTING`.
		mState = LiveState.LIVING;
		LFLiveLog.d(TAG, "Upload data begin");
		new Thread(new Runnable() {
			@Override
			public void run() {
				FlvReporter.FlvStartSopcast(mContext, mStreamInfo.getStreamId(),
						mStreamInfo.getAlias(), mStreamInfo.getRoomId());
			}
		}).start();
		// Takes the baseline snapshot, then the statistics loop starts one second later.
		mUploadData = mRenderSurfaceView.getStatisticsData();
		mHandler.postDelayed(uploadDataRunnable, 1000);
	}

	/**
	 * Called on each drop and after each failed attempt. If the network is down at the second pass
	 * it stops with `NETWORK_OFF`; at `MAX_RECONNECT_TIMES` it stops with `DISCONNECT`; otherwise
	 * it bumps the count and schedules an attempt 3 s later.
	 */
	private void reconnect() {
		if(mState != LiveState.LIVING && mState != LiveState.RECONNECTING) {
			clearStreamSocket();
			LFLiveLog.d(TAG, "do not reconnect, because have stop before");
			return;
		}
		mState = LiveState.RECONNECTING;
		// The network check applies only when the counter is 1. First drop: the counter goes 0 → 1
		// with no check. If that attempt fails, this pass sees 1 and stops if offline.
		if(!LFLiveUtils.isNetworkConnected(getContext()) && mReconnectTimes == 1) {
			stopLive();
			mReconnectTimes = 0;
			if (mLiveListener != null) {
				mLiveListener.onStop(StopCase.NETWORK_OFF);
			}
			return;
		}
		LFLiveLog.d(TAG, "reconnect " + mReconnectTimes + " time");
		// The counter goes 0 to 9 over ten attempts, roughly 3 s apart; the pass that sees 10
		// stops the stream.
		if(mReconnectTimes >= MAX_RECONNECT_TIMES) {
			stopLive();
			mReconnectTimes = 0;
			if (mLiveListener != null) {
				mLiveListener.onStop(StopCase.DISCONNECT);
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(mStreamInfo != null) {
						ErrorReporter.reportError(mContext, mStreamInfo.getUserId(),
								mStreamInfo.getRoomId(), mStreamInfo.getStreamId(),
								mStreamInfo.getAlias(), "205", "重新连接服务器超时");
					}
				}
			}).start();
			return;
		}
		mReconnectTimes ++;
		clearStreamSocket();
		mHandler.postDelayed(reconnectStreamServerRunable, 3000);
	}

	/**
	 * The handler delays the attempt; the blocking handshake then runs on a new thread.
	 */
	private Runnable reconnectStreamServerRunable = new Runnable() {
		@Override
		public void run() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					reconnectStreamServer();
				}
			}).start();
		}
	};

	/**
	 * Runs on a worker thread and asks for a connected and verified socket in one call. The result
	 * goes back to the handler's thread as `reLiving()` on success or `reconnect()` on failure.
	 */
	private void reconnectStreamServer() {
		LFLiveLog.d(TAG, "hand shake begin!");
		this.mStreamSocket = LFLiveUtils.getVerifiedSocket(mStreamInfo, mUploadServerInfo);
		// If `stopLive()` ran during the handshake, the state is `PREPARED` and the new socket is
		// discarded.
		if(mState != LiveState.RECONNECTING) {
			clearStreamSocket();
			return;
		}
		if(this.mStreamSocket != null) {
			mReconnectTimes = 0;
			LFLiveLog.d(TAG, "hand shake success!");
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					reLiving();
				}
			});
		} else {
			LFLiveLog.w(TAG, "hand shake fail!");
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					reconnect();
				}
			});
		}
	}

	/**
	 * Re-checks the state on the handler's thread, because a stop may have landed between the
	 * handshake and this post.
	 */
	private void reLiving() {
		if(mState != LiveState.RECONNECTING) {
			clearStreamSocket();
			return;
		}
		LFLiveLog.d(TAG, "Live again!");
		if (mLiveListener != null) {
			mLiveListener.onReLiving();
		}
		// Hands the fresh socket to the renderer and calls `reconnect()` on it, rather than
		// `startUploading()`.
		mRenderSurfaceView.setSocket(mStreamSocket);
		mRenderSurfaceView.reconnect();
		mState = LiveState.LIVING;
	}

	/**
	 * Stop streaming.
	 */
	public void stopLive() {
		// A second call or a call before any start is a no-op; `INIT` is not caught by this check.
		if(mState == LiveState.PREPARED) {
			LFLiveLog.d(TAG, "have stop before, so needn't stop this time.");
			return;
		}
		LFLiveLog.d(TAG, "stop living");
		// Setting the state first makes every pending callback and worker thread see a non-active
		// state and discard its result.
		mState = LiveState.PREPARED;
		// Cancels any pending reconnect attempt, background stop and statistics tick, so none fire
		// after the stop.
		mHandler.removeCallbacks(reconnectStreamServerRunable);
		mHandler.removeCallbacks(backgroundStopSopCast);
		mHandler.removeCallbacks(uploadDataRunnable);
		mTenSec = 0;
		mRenderSurfaceView.stopUploading();
		clearStreamSocket();
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	/**
	 * Release resources.
	 */
	public void release() {
		LFLiveLog.d(TAG, "release live view!");
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		// After this, `startLive()` no longer proceeds until `init()` is called again, since the
		// state becomes `INIT`.
		mWakeLock = null;
		EventBus.getDefault().unregister(this);
		CameraHolder.instance().releaseCamera();
		CameraHolder.instance().release();
		mState = LiveState.INIT;
	}

	/**
	 * Set screen orientation.
	 * @param orientation Screen orientation.
	 */
	public void setOrientation(Orientation orientation) {
		this.mOrientation = orientation;
		CameraHolder.instance().setOrientation(mOrientation);
	}

	/**
	 * Live in the background.
	 */
	public void pauseLive() {
		if(mState == LiveState.CONNECTING || mState == LiveState.RECONNECTING
				|| mState == LiveState.LIVING) {
			mRenderSurfaceView.pauseUploading();
			// Schedules `backgroundStopSopCast` three minutes (180000 ms) after pausing;
			// `resumeLive()` cancels it if the user returns sooner.
			mHandler.postDelayed(backgroundStopSopCast, 3 * 60 * 1000);
		}
	}

	/**
	 * Resume previous live.
	 */
	public void resumeLive() {
		if(mState == LiveState.CONNECTING || mState == LiveState.RECONNECTING
				|| mState == LiveState.LIVING) {
			mRenderSurfaceView.resumeUploading();
			mHandler.removeCallbacks(backgroundStopSopCast);
		}
	}

	/**
	 * Fires after three minutes in the background and stops only an active stream, telling the
	 * listener `BACKGROUND_KILL`.
	 */
	private Runnable backgroundStopSopCast = new Runnable() {
		@Override
		public void run() {
			if(mState == LiveState.CONNECTING || mState == LiveState.RECONNECTING
					|| mState == LiveState.LIVING) {
				LFLiveLog.d(TAG, "Background stop SopCast");
				stopLive();
				if (mLiveListener != null) {
					mLiveListener.onStop(StopCase.BACKGROUND_KILL);
				}
			}
		}
	};

	/**
	 * One-second tick that stops rescheduling itself once streaming ends or when any snapshot or
	 * the stream info is null. Every tenth tick it reports throughput.
	 */
	private Runnable uploadDataRunnable = new Runnable() {
		@Override
		public void run() {
			if(mState != LiveState.LIVING && mState != LiveState.RECONNECTING) {
				return;
			}
			FlvDataSender.StatisticsData statisticsData = mRenderSurfaceView.getStatisticsData();
			if(statisticsData != null && mUploadData != null && mStreamInfo != null) {
				mTenSec ++;
				if(mTenSec >= 10) {
					mTenSec = 0;
					// Because `mUploadData` is replaced every tick, this is the byte-count
					// difference over the last one second. For example, 5000 and then 5300 gives
					// 300.
					int kbps = statisticsData.upLoadFlowSize - mUploadData.upLoadFlowSize;
					LFLiveLog.d(TAG, "Upload kbps:" + kbps);
					new Thread(new Runnable() {
						@Override
						public void run() {
							FlvReporter.FlvSpeedSopcast(mContext, mStreamInfo.getStreamId(),
									mStreamInfo.getAlias(), mStreamInfo.getRoomId(), kbps,
									isReconnect, mReconnectTime);
						}
					}).start();
				}
				mUploadData = statisticsData;
				mHandler.postDelayed(uploadDataRunnable, 1000);
			}
		}
	};
	/**
	 * Counts ticks between reports; `stopLive()` resets it to 0.
	 */
	private int mTenSec;

	/**
	 * Stamps the time of the drop for speed reports before entering the reconnect loop.
	 */
	@Override
	public void onDisconnect() {
		if (mLiveListener != null) {
			mLiveListener.onReconnecting();
		}
		isReconnect = true;
		mReconnectTime = new Date();
		reconnect();
	}

	/**
	 * EventBus delivers `onEventMainThread` methods on the main thread, so the renderer's bit rate
	 * is changed there.
	 */
	public void onEventMainThread(LFLiveEvent.VideoBpsChangeEvent event) {
		mRenderSurfaceView.resetVideoBps(event.bps);
	}

	public void onEventMainThread(LFLiveEvent.CameraOpenedEvent event) {
		changeFocusModeUI();
	}

	/**
	 * Adjusts the unconstrained dimension to `mAspectRatio` when exactly one side is fixed. Width
	 * 1080 EXACTLY with height AT_MOST gives height 1080 / 0.5625 = 1920. Height 1920 EXACTLY with
	 * width AT_MOST gives width 1920 × 0.5625 = 1080.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.AT_MOST) {
			height = (int) (width / mAspectRatio);

			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		} else if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.EXACTLY) {
			width = (int) (height * mAspectRatio);

			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		}

		// For any other pair of modes, both specs pass through unchanged.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
