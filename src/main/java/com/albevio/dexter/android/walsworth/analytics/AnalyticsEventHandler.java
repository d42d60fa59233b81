/*
 * Runs every analytics call on one background thread that wraps the Adobe Mobile SDK. The
 * constructor starts the thread and binds a Handler to its looper, and sendMessage queues onto it.
 * Each message is checked, skipped in preflight mode, and routed by event type. The enablement and
 * privacy flags are read and written only by that thread, so they need no locking. An APP_LAUNCH
 * event must arrive before actions, states or media are recorded, because the enabled flag starts
 * false.
 */
package com.albevio.dexter.android.walsworth.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.adobe.mobile.MobilePrivacyStatus;
import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.analytics.metrics.AppMetrics;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

import java.util.Map;

public class AnalyticsEventHandler extends HandlerThread {

    private final AnalyticsTracker _tracker;

    private final Handler _handler;
    /**
     * Gates trackState, trackAction and trackMedia, while lifecycle and push-identifier calls run
     * regardless of it.
     */
    private boolean _isAnalyticsEnabled = false;
    /**
     * Becomes true once SET_PRIVACY is handled and tells initAnalytics that an explicit choice
     * exists.
     */
    private boolean _isPrivacyStatusUpdated = false;
    private boolean _isDebugLogging = false;

    public AnalyticsEventHandler(AnalyticsTracker tracker) {

        super("AnalyticsEventHandler");
        // start must come before getLooper, which returns null for a thread that has not started
        // and otherwise waits until the looper exists.
        start();
        _tracker = tracker;

        _handler = new AnalyticsHandler(getLooper());
    }

    public void sendMessage(Message msg) {
        // Callers must set what to 1 and obj to an AnalyticsEvent, or handleMessage throws on the
        // handler thread.
        _handler.sendMessage(msg);
    }
    private class AnalyticsHandler extends Handler {

                public AnalyticsHandler(Looper looper) {
                    super(looper);
                }

                @Override
                public void handleMessage(Message msg) {

                    // Only messages with what == 1 (analytics events) are accepted
                    switch (msg.what) {
                        case 1:
                            break;
                        default:
                            throw new IllegalArgumentException("Message is not sent for Analytics " );
                    }

                    // In preflight mode, accepted messages are consumed but have no effect.
                    if (!MainApplication.isPreflight()) {
                        AnalyticsEvent event = (AnalyticsEvent) msg.obj;
                        AnalyticsEvent.EventType eventType =  event.getEventType();

                        switch (eventType) {
                            case ACTION:
                                trackAction(event);
                                break;
                            case STATE:
                                trackState(event);
                                break;
                            case APP_LAUNCH:
                                initAnalytics(event);
                                break;
                            case APP_RESUME:
                                trackResumeLifecycle(event);
                                break;
                            case APP_PAUSE:
                                trackPauseLifecycle();
                                break;
                            case MEDIA:
                                trackMedia(event);
                                break;
                            case SET_PRIVACY:
                                updatePrivacySettings(event);
                                break;
                            case SET_PUSH_IDENTIFIER:
                                setPushIdentifier(event);
                                break;
                            default:
                                throw new IllegalArgumentException("Unrecognized eventType: " + eventType);
                        }
                    }
                }

        /**
         * compareTo returning 0 means the strings are equal, and a null name would throw here.
         */
        private boolean isStartupEvent(String eventName) {
            return eventName.compareTo("AppStartup") == 0 || eventName.compareTo("AppInstall") == 0 || eventName.compareTo("RegisterPush") == 0;
        }

                private void initAnalytics(AnalyticsEvent event) {
                    Context context = event.getContextForAnalytics();
                    // The context is set first so that the Config calls that follow act on an
                    // initialised SDK.
                    Config.setContext(context);
                    Config.setSmallIconResourceId(R.drawable.ic_announcement_white);

                    _isAnalyticsEnabled = true;

                    // Privacy status has not been set explicitly yet
                    if (_isPrivacyStatusUpdated == false) {

                        // An app that has opted out should always be opted out.  An app that has
                        // not opted out make sure to set it to unknown.
                        if (Config.getPrivacyStatus() != MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT) {
                            Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN);
                        } else {
                            _isAnalyticsEnabled = false;
                        }
                    }

                    Config.setDebugLogging(_isDebugLogging);
                }

                private void setPushIdentifier(AnalyticsEvent event) {
                    Config.setPushIdentifier(event.pushIdentifier);
                }

                private void trackState(AnalyticsEvent event) {
                    if (_isAnalyticsEnabled) {
                        // getPageName supplies the event name when no page name was given.
                        Analytics.trackState(event.getPageName(), event.getEventData());
                    }
                }

                private void trackAction(AnalyticsEvent event) {
                    if (_isAnalyticsEnabled) {
                        String eventName = event.getEventName();

                        Map<String, Object> eventData = event.getEventData();

                        // Startup-type actions get visitor and user ids under the APP_PREFIX keys,
                        // written into the caller's map in place.
                        if (isStartupEvent(eventName)) {
                            eventData.put(AppMetrics.APP_PREFIX + "visitorId", _tracker.getDeviceId());

                            String userID = Config.getUserIdentifier();
                            if (userID != null) {
                                // The user id key is omitted when the SDK has no user identifier.
                                eventData.put(AppMetrics.APP_PREFIX + "userId", Config.getUserIdentifier());
                            }

                            DpsLog.d(DpsLogCategory.ANALYTICS, "Adding visitorID and UserId to App Startup: eventName %s eventData: %s", eventName, eventData.toString());
                        }

                        Analytics.trackAction(eventName, eventData);
                    }
                }

                private void trackResumeLifecycle(AnalyticsEvent event) {
                    Activity activity = event.getActivityForAnalytics();
                    // Lifecycle collection runs even when analytics is disabled.
                    Config.collectLifecycleData(activity);
                }

                private void trackPauseLifecycle() {
                    Config.pauseCollectingLifecycleData();
                }

                private void trackMedia(AnalyticsEvent event) {
                    if (_isAnalyticsEnabled) {
                        String eventName = event.getEventName();
                        Map<String, Object> eventData = event.getEventData();

                        // Media events must carry "videoName", "mediaSettings" and a Double under
                        // "progress". The casts and unboxing fail otherwise.
                        String videoName = (String)eventData.get("videoName");
                        MediaSettings mediaSettings = (MediaSettings)eventData.get("mediaSettings");
                        double progress = ((Double)eventData.get("progress")).doubleValue();

                        // VideoStart opens a session and plays, VideoPause stops, VideoResume
                        // plays again, and VideoStop stops and closes. Any other name does
                        // nothing.
                        if ("VideoStart".equals(eventName)) {
                            Media.open(mediaSettings, null);
                            Media.play(videoName, progress);
                        } else if ("VideoPause".equals(eventName)) {
                            Media.stop(videoName, progress);
                        } else if ("VideoResume".equals(eventName)) {
                            Media.play(videoName, progress);
                        } else if ("VideoStop".equals(eventName)) {
                            Media.stop(videoName, progress);
                            Media.close(videoName);
                        }
                    }
                }

                private void updatePrivacySettings(AnalyticsEvent event) {
                    Boolean optInStatus = event.getEventConfigValue();

                    // true sets opt-in and enables tracking, and false sets opt-out and disables
                    // it.
                    if (optInStatus) {
                        Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
                        _isAnalyticsEnabled = true;
                    } else {
                        Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
                        _isAnalyticsEnabled = false;
                    }

                    // Marks the choice as explicit, so a later APP_LAUNCH skips its privacy reset
                    // block.
                    _isPrivacyStatusUpdated = true;
                }
            }

}
