/*
 * Subscribes to Growthy bus events and turns them into server calls through the context's
 * communicator. On start it sends the return time, launch and install referrers and advertising
 * ID, then flushes both event queues; on stop it sends play time and suspends the heartbeat.
 * Custom and sequential events are converted to JSON and held in two bounded queues that drop
 * their oldest entry when full, and a flush drains a queue into one list sent as a batch. Failed
 * profile and purchase sends are retried through one shared timer each, while each failed batch
 * gets its own RetryTimer kept in a set. sendReturnTime sets the play start time that sendPlayTime
 * checks before reporting anything.
 */
package com.linecorp.common.android.growthy;

import android.text.TextUtils;

import com.linecorp.common.android.growthy.util.GLog;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GrowthyEventはJSONObjectに変換されて登録される
 *
 */
class GrowthyOnlineManager {
    private final static String TAG = GrowthyOnlineManager.class.getSimpleName();

    private GrowthyContext mContext;

    private HBScheduler mHBScheduler;

    private static final int MAX_METRICS_SIZE = 1000;
    /**
     * Both queues hold at most MAX_METRICS_SIZE pending events; addQueue makes room by dropping
     * the oldest rather than refusing the new one.
     */
    private final BlockingQueue<JSONObject> mEvents = new LinkedBlockingQueue<JSONObject>(MAX_METRICS_SIZE);
    /**
     * Kept apart from mEvents so these events are flushed in their own request through
     * sendSequentialEvents.
     */
    private final BlockingQueue<JSONObject> mSequentialEvents = new LinkedBlockingQueue<JSONObject>(MAX_METRICS_SIZE);

    /**
     * Shared by every profile send; sendProfile calls cancel on it before each new profile, and
     * failures set their retry task on this same timer.
     */
    private RetryTimer mSendProfileRetryTimer = new RetryTimer(3, 3, RetryTimer.IncreaseMode.MUL, 60, 20);
    // The newest profile: only its failures set a retry.
    private volatile JSONObject mLastProfile;

    /**
     * Shared by every purchase send: a new purchase cancels it, and each failure sets its retry
     * task on it.
     */
    private RetryTimer mSendPurchaseRetryTimer = new RetryTimer(3, 3, RetryTimer.IncreaseMode.MUL, 60, 20);

    /**
     * Timers of custom-event batches whose send failed; a timer is removed when its retry starts
     * and added back if that retry fails again.
     */
    private Set<RetryTimer> mSendEventsRetryTimers = new HashSet<RetryTimer>();

    /**
     * Same bookkeeping as mSendEventsRetryTimers, for sequential-event batches.
     */
    private Set<RetryTimer> mSendSequentialEventsRetryTimers = new HashSet<RetryTimer>();

    GrowthyOnlineManager(GrowthyContext context) {
        this.mContext = context;
        // Reachability is initialized with the application context before the heartbeat scheduler
        // is built.
        NetworkReachability.initialize(context.getApplicationContext());
        this.mHBScheduler = new HBScheduler(context);
    }

    @Subscribe
    public void start(GrowthyStartEvent e) {
        if (mHBScheduler != null) {
            mHBScheduler.start();
        }
        // Return time goes first because it also sets the play start time and clears the cached
        // finish time that later play-time reports rely on.
        sendReturnTime();
        sendLaunchReferrer();
        sendInstallReferrer();
        sendAdvertisingID();
        // Passing null is fine because neither flushAllEvents nor the flush methods it calls read
        // their argument.
        flushAllEvents(null);
    }

    /**
     * Sends the play time and suspends the heart beat scheduler.
     */
    @Subscribe
    public void stop(GrowthyStopEvent e) {
        sendPlayTime();
        if (mHBScheduler != null) {
            mHBScheduler.suspend();
        }
    }

    private void sendPlayTime() {
        // Without a start time, set by sendReturnTime, no play time can be computed, so nothing is
        // sent and no finish time is cached.
        if (mContext.getPlayStartTime() == null) {
            GLog.d(TAG, "There isn't any saved playTime instance.");
        } else {
	        long timeValue = mContext.getPlayTime();
	        GLog.d(TAG, ">>> PlayTime:" + timeValue);
            // The result is only logged; play time has no retry.
            mContext.getServerCommunicater().sendPlayTime(timeValue, new ServerCommunicater.Listener() {
                @Override
                public void onResultServer(InputStream data, int retCode, Exception e) {
                    if (retCode == HttpURLConnection.HTTP_OK) {
                        GLog.i(TAG, "sendPlayTime OK");
                    } else {
                        GLog.e(TAG, "sendPlayTime NG");
                    }
                }
            });

            /**
             * sendPlayTime에서 saveFinishTimeToLocalCache를 함께 호출한다.
             */
            mContext.saveFinishTimeToLocalCache();
        }
    }

    private void sendReturnTime() {
        long timeValue = mContext.getReturnTime();

        mContext.getServerCommunicater().sendReturnTime(timeValue,
        			new ServerCommunicater.Listener() {

		                @Override
		                public void onResultServer(InputStream data, int retCode, Exception e) {

		                    if (retCode == HttpURLConnection.HTTP_OK) {
		                        GLog.i(TAG, "sendReturnTime OK");
		                    }
		                    else {
		                        GLog.e(TAG, "sendReturnTime NG");
		                    }

		                }
		
		        });

        /**
         * You should set startTime if this event is succeeded or failed.
         */
        mContext.setPlayStartTime();

        /**
         * finishTime 정보는 보존하지 않는다.
         */
        mContext.reset2LocalCachedFinishTime();
    }

    private void sendInstallReferrer() {
        String referrer = mContext.getInstallReferrer();

        // A null or empty referrer sends nothing, so once the referrer is reset after a successful
        // send it is not sent again.
        if (TextUtils.isEmpty(referrer)) {
            GLog.d(TAG, "Install Referrer does not exist.");
        } else {
	        mContext.getServerCommunicater().sendInstallReferrer(referrer,
	        			new ServerCommunicater.Listener() {
			                @Override
			                public void onResultServer(InputStream data, int retCode, Exception e) {
			                    if (retCode == HttpURLConnection.HTTP_OK) {
			                        GLog.i(TAG, "sendInstallReferrer OK");

			                        // if install referral track finished, reset value as empty
			                        mContext.resetInstallReferrer();
			                    }
			                    else {
			                        GLog.e(TAG, "sendInstallReferrer NG");
			                    }
			                }
			
			        });
        }
    }

    private void sendAdvertisingID() {

        // Both the ID lookup and the send run on a new thread, so start and didUserChangeEvent
        // return without waiting for them.
        Thread sendAdIDThread = new Thread() {
            @Override
            public void run() {

                String adID = mContext.getAdvertisingIdentifier();
                boolean isAdIDEnabled = mContext.isAdvertisingIdentifierEnabled();

                // The ID is sent with the enabled flag as it stands; the flag is not checked here.
                mContext.getServerCommunicater().sendAdvertisingID(adID, isAdIDEnabled,
                			new ServerCommunicater.Listener() {
				                @Override
				                public void onResultServer(InputStream data, int retCode, Exception e) {
				
				                    if (retCode == HttpURLConnection.HTTP_OK) {
				                        GLog.i(TAG, "sendAdvertisingID OK");
				                    }
				                    else {
				                        GLog.e(TAG, "sendAdvertisingID NG");
				                    }
				                }
				
			        });

            }
        };

        sendAdIDThread.start();
    }


    private void sendLaunchReferrer() {
        String trackType = mContext.getLaunchUriTrackType();
        String trackId = mContext.getLaunchUriTrackId();

        // Both the track type and the track id must be non-empty; if either is missing no request
        // is made and the launch URI is kept.
        if (TextUtils.isEmpty(trackType) || TextUtils.isEmpty(trackId)) {
            GLog.d(TAG, "Launch Uri get-query is not for Growthy.");
        } else {
            GLog.d(TAG, "track type : " + trackType);
            GLog.d(TAG, "track id : " + trackId);

	        mContext.getServerCommunicater().sendLaunchReferrer(trackType, trackId, new ServerCommunicater.Listener() {
				@Override
				public void onResultServer(InputStream data, int retCode, Exception e) {
					if (retCode == HttpURLConnection.HTTP_OK) {
						GLog.i(TAG, "sendLaunchReferrer OK");
						
						// if launch referral track finished, reset launch uri data as empty
						GLog.d(TAG, "Reset Launch Uri.");
						mContext.resetLaunchUri();
					}
					else {
						GLog.e(TAG, "sendLaunchReferrer NG");
					}
				}
			});
        }
    }

    /**
     * Returns the body with line breaks removed, since readLine strips them, or an empty string
     * for a null stream or any read error, because str is assigned only after the whole stream has
     * been read.
     */
    private static String inputStream2String(InputStream in) {
    	String str = "";
        if (in != null) {
	        StringBuilder s = new StringBuilder();
	        // InputStreamReader without a charset decodes with the platform default.
	        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	        String line = null;
	        
	        try {
		        while ((line = reader.readLine()) != null) {
		            s.append(line);
		        }
		
		        str = s.toString();
	        } catch (Exception e) {
	            /**
	             * 불안하지만 여기서는 exception을 던지지 않고 swallow한다.
	             * 이미 서버 전송 실패한 것이므로, 이 data만 유실됨. doesn't matter.
	             */
	        } finally {
	            try {
	                // Closing the reader also closes the stream passed in.
	                reader.close();
	            } catch (IOException e) {
	                // ignore
	            }
	        }
        }

        return str;
    }
    
    // GrowthyProfile
    @Subscribe
    public void sendProfile(GrowthyProfileEvent e) {
        // mLastProfile is set before the send so the failure callback can tell whether its profile
        // is still the newest.
        cancelSendProfileRetryTimer();
        mLastProfile = e.getProfile();
        sendProfileExecute(e.getProfile(), e.isUpdate());
    }
    private void sendProfileExecute(final JSONObject profile, final boolean isUpdate) {
        mContext.getServerCommunicater().sendProfile(profile, isUpdate, new ServerCommunicater.Listener() {
			
			@Override
			public void onResultServer(InputStream data, int retCode, Exception e) {
				if (retCode == HttpURLConnection.HTTP_OK) {
					GLog.i(TAG, "sendProfile OK");
				} else {
					GLog.e(TAG, "sendProfile NG");
					GLog.e(TAG, "sendProfile error response : " + inputStream2String(data));
					TimerTask retryTask = new TimerTask() {

						@Override
						public void run() {
							GLog.i(TAG, "retry sendProfile start");
							// The retry calls sendProfileExecute directly, so it neither cancels
							// the timer nor changes mLastProfile.
							sendProfileExecute(profile, isUpdate);
						}
					};
					// Compared by reference: once a newer profile event arrives, a failure of the
					// older object sets no retry, while retries of the newest keep qualifying
					// because they re-send the same object.
					if (profile == mLastProfile)
						mSendProfileRetryTimer.setRetryTask(retryTask);
				}
			}
		});
    }
    private void cancelSendProfileRetryTimer() {
    	if (mSendProfileRetryTimer != null) {
    		mSendProfileRetryTimer.cancel();
    	}
    }
    
    // GrowthyPurchase
    @Subscribe
    public void sendPurchase(GrowthyPurchaseEvent e) {
        // Unlike profiles, there is no check of which purchase failed, so any failure sets the
        // retry task on the shared timer.
        cancelSendPurchaseTimer();
        sendPurchaseExecute(e.getmPurchase());
    }
    private void sendPurchaseExecute(final JSONObject json) {
        mContext.getServerCommunicater().sendPurchase(json, new ServerCommunicater.Listener() {
			
			@Override
			public void onResultServer(InputStream data, int retCode, Exception e) {
				if (retCode == HttpURLConnection.HTTP_OK) {
					GLog.i(TAG, "sendPurchase OK");
				} else {
					GLog.e(TAG, "sendPurchase NG");
					GLog.e(TAG, "sendPurchase Error response : " + inputStream2String(data));

					TimerTask retryTask = new TimerTask() {

						@Override
						public void run() {
							GLog.i(TAG, "retry sendPurchase start");
							// The retry re-sends the same JSON through sendPurchaseExecute and so
							// skips the cancel in sendPurchase.
							sendPurchaseExecute(json);
						}
					};
					mSendPurchaseRetryTimer.setRetryTask(retryTask);
				}
			}
		});
    }
    private void cancelSendPurchaseTimer() {
    	if (mSendPurchaseRetryTimer != null) {
    		mSendPurchaseRetryTimer.cancel();
    	}
    }
    
	/**
	 * With 1000 events queued, remainingCapacity is 0, so a 1001st event first removes the head
	 * with take and is then offered at the tail.
	 */
	private void addQueue(BlockingQueue<JSONObject> queue, JSONObject obj) {
		if (queue.remainingCapacity() == 0) {
			// 가장 오래된 이벤트를 폐기한다.
			try {
				GLog.d(TAG, "Queue is full. So take queue.");
				queue.take();
			} catch (Exception e) {
				GLog.d(TAG, "Exception occurred when you take the queue.");
			}
		}

		// offer does not block; if there is no room the event is dropped and only logged.
		if (!queue.offer(obj))
			GLog.d(TAG, "Failed to add the Queue.");
	}
	
    @Subscribe
    public void trackCustomEvent(GrowthyCustomEvent event) {
    	try {
			// If conversion throws, the event is logged and dropped, never queued.
			addQueue(mEvents, event.toJsonObject());
		} catch (JSONException e) {
			e.printStackTrace();
			GLog.e(TAG, "JSON exception.", e);
		}
    }

    @Subscribe
    public void flushCustomEvents(GrowthyFlushCustomEvent e) {
    	List<JSONObject> list;

    	// Copying and clearing under the queue's lock make them one step with respect to any other
    	// block synchronized on mEvents.
    	synchronized (mEvents) {
            list = new ArrayList<JSONObject>(mEvents);
    		mEvents.clear();
    	}

        // An empty flush makes no request.
        if (list.size() == 0) {
            GLog.d(TAG, "No event to send.");
        } else {
            sendCustomEvents(list, null);
        }
    }

    /**
     * retryTimer is null on the first send and is the batch's own timer on retries; removing it
     * here keeps in the set only timers waiting on a failed batch, and a new failure adds it back.
     */
    private void sendCustomEvents(final List<JSONObject> events, final RetryTimer retryTimer) {
    	if (retryTimer != null) {
    		mSendEventsRetryTimers.remove(retryTimer);
    	}

        mContext.getServerCommunicater().sendEvents(events, new ServerCommunicater.Listener() {

            @Override
            public void onResultServer(InputStream data, int retCode, Exception e) {
                if (retCode == HttpURLConnection.HTTP_OK) {
                    GLog.i(TAG, "sendEvents OK");

                    if (retryTimer != null) {
                    	// A retry that succeeds cancels the batch's timer.
                    	retryTimer.cancel();
                    }
                } else {
                    GLog.e(TAG, "sendEvents NG");
                    GLog.e(TAG, "sendEvents error response : " + inputStream2String(data));

                    // The first failure creates a fresh timer for this batch; later failures reuse
                    // it, so one timer follows the batch through all its retries.
                    RetryTimer timer = retryTimer != null ? retryTimer : new RetryTimer(3, 3, RetryTimer.IncreaseMode.MUL, 60, 20);

					// set retry task to retry timer.
					TimerTask retryTask = new TimerTask() {

						@Override
						public void run() {
							GLog.i(TAG, "retry sendEvents start");
							// The same list object is re-sent, so a retry carries exactly the
							// events of the failed batch and none queued since.
							sendCustomEvents(events, timer);
						}
					};
					timer.setRetryTask(retryTask);

					mSendEventsRetryTimers.add(timer);
					GLog.i(TAG, "size of mSendEventsRetryTimers is " + mSendEventsRetryTimers.size());
                }
            }

        });
    }

    /**
     * 순서가 중요한 이벤트의 track 요청을 여기에서 처리한다.
     */
    @Subscribe
    public void trackSequentialEvent(GrowthySequentialEvent event) {
    	try {
			addQueue(mSequentialEvents, event.toJsonObject());
		} catch (JSONException e) {
			e.printStackTrace();
			GLog.e(TAG, "JSON exception.", e);
		}
    }


    @Subscribe
    public void flushSequentialEvents(GrowthyFlushSequentialEvent e) {
    	List<JSONObject> list;

    	synchronized (mSequentialEvents) {
            list = new ArrayList<JSONObject>(mSequentialEvents);
    		mSequentialEvents.clear();
    	}

        if (list.size() == 0) {
            GLog.d(TAG, "No SequentialEvent to send.");
        } else {
            sendSequentialEvents(list, null);
        }
    }

    /**
     * Mirrors sendCustomEvents, but uses the sequential endpoint and
     * mSendSequentialEventsRetryTimers.
     */
    private void sendSequentialEvents(final List<JSONObject> events, final RetryTimer retryTimer) {
    	if (retryTimer != null) {
    		mSendSequentialEventsRetryTimers.remove(retryTimer);
    	}

        mContext.getServerCommunicater().sendSequentialEvents(events, new ServerCommunicater.Listener(){

            @Override
            public void onResultServer(InputStream data, int retCode, Exception e) {
                if (retCode == HttpURLConnection.HTTP_OK) {
                    GLog.i(TAG, "sendSequentialEvents OK");

                    if (retryTimer != null) {
                    	retryTimer.cancel();
                    }
                } else {
                    GLog.e(TAG, "sendSequentialEvents NG");
                    GLog.e(TAG, "sendSequentialEvents error response : " + inputStream2String(data));

                    RetryTimer timer = retryTimer != null ? retryTimer : new RetryTimer(3, 3, RetryTimer.IncreaseMode.MUL, 60, 20);

					// set retry task to retry timer.
					TimerTask retryTask = new TimerTask() {

						@Override
						public void run() {
							GLog.i(TAG, "retry sendSequentialEvents start");
							sendSequentialEvents(events, timer);
						}
					};
					timer.setRetryTask(retryTask);

					mSendSequentialEventsRetryTimers.add(timer);
					GLog.i(TAG, "size of mSendSequentialEventsRetryTimers is " + mSendSequentialEventsRetryTimers.size());
                }
            }
        });
    }
    
    @Subscribe
    public void flushAllEvents(GrowthyFlushAllEvent e) {
    	// Custom events are flushed before sequential ones, each as its own request.
    	flushCustomEvents(null);
    	flushSequentialEvents(null);
    }

    @Subscribe
    public void willUserChangeEvent(GrowthyWillUserChangeEvent e) {
        GLog.d(TAG, "willUserChangeEvent");

        // 현재 진행중이던 usage를 일단 전송.
        sendPlayTime();
        // Play time and every queued event are sent under the current user before the switch.
        flushAllEvents(null);
    }

    @Subscribe
    public void didUserChangeEvent(GrowthyDidUserChangeEvent e) {
        // Unlike start, only return time, advertising ID and a heartbeat are sent; referrers and
        // the event queues are left alone.
        GLog.d(TAG, "didUserChangeEvent");

        // 새로운 유저에 대한 return time을 전송.
        sendReturnTime();

        // user가 변경되었으므로 새롭게 advertising ID도 전송해준다.
        sendAdvertisingID();

        // heart beat을 전송함.
        mHBScheduler.sendHeartbeat();
    }

}
