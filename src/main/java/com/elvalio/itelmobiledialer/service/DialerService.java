/*
 * Runs the dialer's long-lived background work as an Android Service. onCreate registers receivers
 * for call state, outgoing calls, shutdown, screen and connectivity changes, observes the contacts
 * and call-log providers, takes CPU and Wi-Fi locks, and starts a background HandlerThread whose
 * ServiceHandler runs the tasks posted from other methods. Screens learn about state through local
 * broadcasts on a handful of actions (dialpad, dialer, splash, signup, message), each built by a
 * small private helper that puts one named extra. placeCall picks between a SIP call and a
 * call-through placed with the phone's own dialer, based on configuration, registration state and
 * the user's per-network preferences. Credentials and settings live in the "MobileDialer"
 * SharedPreferences, which onCreate loads before any getter can be used. When the screen is off,
 * onStartCommand arms an alarm that restarts this service with an extra that posts
 * StopRegistrationTask.
 */
package com.elvalio.itelmobiledialer.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.calllog.CallLogObserver;
import com.elvalio.itelmobiledialer.config.DialerConfig;
import com.elvalio.itelmobiledialer.data.CallThroughInfo;
import com.elvalio.itelmobiledialer.data.ChatDatabase;
import com.elvalio.itelmobiledialer.data.ChatMessage;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SignupActivity;
import com.elvalio.itelmobiledialer.dialer.SignupActivityWithSMS;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.litedialer.R;
import com.elvalio.itelmobiledialer.media.RingtoneHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.topup.TopUpRequester;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;
import com.elvalio.itelmobiledialer.util.RandomUtil;
import com.elvalio.itelmobiledialer.util.SipConnectionMonitor;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Many fields are static so that other classes can read state such as serviceRunning,
 * connectionType or the call-through flags without a bound reference. instance points at the live
 * service from onCreate until onDestroy clears it to null.
 */
public class DialerService extends Service {
    public static String logTag = "DialerService";
    /**
     * Null until onCreate builds it on the background looper, so obtainHandlerMessage, postMessage
     * and every serviceHandler.post below need onCreate to have run first; posted tasks run one at
     * a time in post order.
     */
    ServiceHandler serviceHandler = null;
    private final IBinder binder = new DialerBinder(this);
    public static String appVersionName;

    private RingtoneHelper ringtoneHelper;
    SharedPreferences prefs;
    private String operatorName;
    private String operatorWebsite;

    /**
     * Cleared in onDestroy; connectIfNeeded reads it to decide whether a missing network should be
     * reported to the splash screen.
     */
    public static volatile boolean serviceRunning;
    public volatile boolean starting = false;
    private PowerManager.WakeLock cpuWakeLock;
    private WifiManager.WifiLock wifiLock;

    SIPProvider sipProvider;

    public static volatile boolean isActive = true;
    public static volatile boolean appInForeground;
    public static volatile boolean screenOn;
    static boolean sipFlag;

    public static volatile boolean autoRegister = true;
    public static volatile int signalingMode = 100;
    public static boolean signupPrompted;
    ChatDatabase chatDb;
    public static boolean initialized;
    public static boolean callThroughInProgress;
    public static volatile SipConnectionMonitor sipMonitor;
    public static Object stateLock = new Object();
    /**
     * Starts as MOBILE_DATA and is overwritten by updateConnectionType; it keeps its old value
     * when no active network is found.
     */
    public static volatile ConnectionType connectionType = ConnectionType.MOBILE_DATA;
    public static Object callLock = new Object();

    /**
     * Created at field initialisation and passed to TelephonyManager.listen in onCreate; onDestroy
     * detaches it with LISTEN_NONE.
     */
    private PhoneCallStateListener phoneStateListener = new PhoneCallStateListener(this);
    private RegistrationTask registrationRunnable = new RegistrationTask(this);
    public static boolean directCallAllowed = true;

    private ArrayList pendingList = null;
    public static volatile List pendingMessages = new ArrayList();

    private BroadcastReceiver connectivityReceiver;

    /**
     * Both set in onCreate; alarmIntent is the single PendingIntent that schedulePauseRegistration
     * cancels and re-arms.
     */
    AlarmManager alarmManager = null;
    PendingIntent alarmIntent = null;

    static DialerService instance;
    BroadcastReceiver outgoingCallReceiver = new OutgoingCallReceiver(this);

    Runnable resumeRunnable = new RegistrationWatchTask(this);
    Runnable startRunnable = new ServiceStartupTask(this);
    Runnable stopRunnable = new RegistrationPauseTask(this);
    Runnable signOutRunnable = new SignOutTask(this);

    private BroadcastReceiver screenStateReceiver;
    private BroadcastReceiver dialerGuiReceiver;

    private CallLogObserver callLogObserver;
    /**
     * Shared with CallLogObserver, which receives this same object in onCreate; placeCallThrough
     * fills its number, start time and type before dialing.
     */
    private CallThroughInfo callThroughInfo;

    private NotificationHelper notificationHelper;
    long lastRegistrationTime = 0;
    long lastPauseTime = 0;
    long retryIntervalMs = 2000;


    private final android.database.ContentObserver contactsObserver = new ContactsObserver(this);
    private BroadcastReceiver newOutgoingCallReceiver;
    private BroadcastReceiver shutdownReceiver;
    private ContentResolver contentResolver;


    /**
     * Replaced by a fresh task for each incoming message in handleIncomingMessage, so every posted
     * notification carries its own parameters.
     */
    NotificationTask notificationTask = new NotificationTask(this);

    /**
     * Chosen by updateConnectionType from the up network interfaces and the active network's type.
     */
    public enum ConnectionType {
        WIFI,
        MOBILE_DATA,
        VPN
    }

    @Override
    public void onCreate() {
        starting = false;
        // Runs on its own thread, so it may still be running while the rest of onCreate continues.
        new Thread(new DialerStatus(this, true)).start();
        ringtoneHelper = new RingtoneHelper(this);
        signupPrompted = false;
        callThroughInfo = new CallThroughInfo();

        newOutgoingCallReceiver = new NewOutgoingCallReceiver(this);
        shutdownReceiver = new ShutdownReceiver(this);
        connectivityReceiver = new ConnectivityReceiver(this);
        screenStateReceiver = new ScreenStateReceiver(this);
        dialerGuiReceiver = new DialerGuiReceiver(this);

        notificationHelper = NotificationHelper.getInstance(this);
        notificationHelper.setService(this);
        // Assigned before the package lookup and ChatDatabase.getInstance below, which both go
        // through instance; moving this line later would make them throw a NullPointerException.
        instance = this;
        final ServiceStartupHelper helper = new ServiceStartupHelper(this);
        helper.start();
        // If the package lookup fails, the static appVersionName keeps its earlier value, which is
        // null on the first start.
        try {
            appVersionName = instance.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        chatDb = ChatDatabase.getInstance(instance);

        // Runs at background priority so posted work does not compete with the UI thread; its
        // looper backs serviceHandler for the life of the process.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        serviceHandler = new ServiceHandler(thread.getLooper());
        // Every getter below reads this field, so none of them may be called before this
        // assignment.
        prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        (new ConnectionTypeTask(this)).execute();
        alarmManager = (AlarmManager) (this.getSystemService(Context.ALARM_SERVICE));
        // assign the intent to actually fire later:
        final Intent intent = new Intent(this, DialerService.class);
        intent.putExtra("stop_registration_and_unpublish", "");
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code and
        // intent, so the one stored here is the only live one and alarmManager.cancel can match
        // it.
        alarmIntent = PendingIntent.getService(this, 9478, intent, PendingIntent.FLAG_CANCEL_CURRENT);


        // Registering for phone call state changes
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Only call-state changes are requested; onDestroy passes the same listener with
        // LISTEN_NONE to stop them.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Registered with LocalBroadcastManager, so onDestroy must unregister it there and not
        // through Context.unregisterReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(dialerGuiReceiver, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        // Each of these receivers is unregistered in onDestroy; Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered, so the two lists must
        // stay in step.
        registerReceiver(newOutgoingCallReceiver, new IntentFilter("android.intent.action.NEW_OUTGOING_CALL"));
        registerReceiver(outgoingCallReceiver, new IntentFilter("com.elvalio.itelmobiledialer.outgoingcall"));
        registerReceiver(this.shutdownReceiver, new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));

        // Screen on and off actions are only delivered to receivers registered at runtime, which
        // is why they are registered here.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenStateReceiver, filter);
        // notifyForDescendants is true, so a change to any individual contact row also triggers
        // the observer.
        getApplicationContext().getContentResolver().registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
        contentResolver = getContentResolver();
        // The Handler is created on the thread running onCreate, so the observer's callbacks are
        // delivered on that thread.
        callLogObserver = new CallLogObserver(new Handler(), instance, callThroughInfo);
        Uri callUri = Uri.parse("content://call_log/calls");
        contentResolver.registerContentObserver(callUri, true, callLogObserver);

        final IntentFilter connectivityIntentFilter = new IntentFilter();
        connectivityIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        registerReceiver(this.connectivityReceiver, connectivityIntentFilter);
        // The partial wake lock keeps the CPU running while the screen is off and is acquired
        // without a timeout, so only onDestroy releases it; a failure is logged and the service
        // continues without it.
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        try {
            cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MobileDialer");
            cpuWakeLock.acquire();
        } catch (Exception ex) {
            Log.e("MobileDialer", "CpuLock: ", ex);
        }
        try {
            // WIFI_MODE_FULL keeps the Wi-Fi radio active; as with the wake lock, a failure leaves
            // the service running without the lock, which is why onDestroy checks isHeld.
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                    WifiManager.WIFI_MODE_FULL, "MobileDialer");
            wifiLock.acquire();
        } catch (Exception ex) {
            Log.e("MobileDialer", "WifiLock: ", ex);
        }


        new Thread(new ForegroundInitTask(this)).start();

        // Cleared last, once every registration above has been done.
        DialerConfig.serviceStartPending = false;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This local shadows the static screenOn field, which this method leaves unchanged.
        boolean screenOn = true;
        if (intent != null && intent.getExtras() != null) {
            if (intent.hasExtra("stop_registration_and_unpublish")) {
                // stop registration and presence publication after timeout
                serviceHandler.post(new StopRegistrationTask(this));
            }
            if (intent.hasExtra("got_push")) {
                serviceHandler.post(new PushMessageTask(this));
                GCMMessageReceiver.handlePushIntent(intent);
            }
        }
        // API 20 and later read each display's state; earlier releases fall back to the deprecated
        // PowerManager.isScreenOn.
        if (Build.VERSION.SDK_INT >= 20) {
            final DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            // the screen counts as on if any display is not off
            screenOn = false;
            // Only STATE_OFF counts as off, so a display in STATE_DOZE, for example, still makes
            // screenOn true.
            for (final Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                    break;
                }
            }
        } else {
            final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            @SuppressWarnings("deprecation") final
            boolean isScreenOn = pm.isScreenOn();
            screenOn = isScreenOn;
        }
        // Each start with the screen off re-arms the alarm three minutes ahead, including the
        // start caused by the alarm itself when the screen is still off.
        if (!screenOn) {
            Log.d("DialerService", "Screen is off. scheduling PauseRegistration");
            schedulePauseRegistration();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {

        RootActivity.serviceDestroyed = true;
        DialerService.serviceRunning = false;
        // Passing true also removes the foreground notification.
        stopForeground(true);

        // Uses the resolver saved in onCreate, the same one the call-log observer was registered
        // with.
        contentResolver.unregisterContentObserver(callLogObserver);

        instance = null;
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerGuiReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(newOutgoingCallReceiver);
        unregisterReceiver(shutdownReceiver);
        unregisterReceiver(outgoingCallReceiver);
        unregisterReceiver(screenStateReceiver);
        getApplicationContext().getContentResolver().unregisterContentObserver(contactsObserver);
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
            cpuWakeLock.release();
        }
        releaseResources();
        super.onDestroy();

    }

    /**
     * The message is bound to serviceHandler, so sending it through postMessage delivers it on the
     * background looper; a null message is ignored.
     */
    public Message obtainHandlerMessage() {
        return serviceHandler.obtainMessage();
    }

    public void postMessage(final Message message) {
        if (message != null) {
            serviceHandler.sendMessage(message);
        }
    }

    /**
     * Synchronized on the service. When the service is not yet running and no network is
     * available, the splash screen is told and nothing else happens. An operator code shorter than
     * two characters, such as an empty string, triggers a get_operator broadcast instead of
     * registration. Otherwise the single shared RegistrationTask runs on a new thread, so repeated
     * calls run the same runnable on separate threads.
     */
    public synchronized void connectIfNeeded() {
        if (!serviceRunning && !RandomUtil.isNetworkAvailable(this)) {
            // The extra key is spelled as it stands, and the splash receiver must match it
            // exactly.
            broadcastSplashExtra("newtork_unavialble", "");
            return;
        }
        if (getOpCode().length() < 2) {
            requestOperator();
            return;
        }
        (new Thread(registrationRunnable)).start();
    }

    /**
     * Any pending alarm is cancelled before a new one is set, so at most one pause is ever
     * pending. The delay is 3 * 60 * 1000 = 180000 ms of elapsed realtime, and
     * ELAPSED_REALTIME_WAKEUP wakes the device when it is due.
     */
    public void schedulePauseRegistration() {
        if (alarmManager != null) {
            alarmManager.cancel(alarmIntent);
            Log.d("AlarmManager", "Registration cancelled");
        }
        if (alarmManager != null) {
            // From API 19 AlarmManager.set may be deferred and batched, so setExact is used there
            // to keep the three-minute delay; below 19, set already fires at the requested time.
            if (Build.VERSION.SDK_INT < 19) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3 * 60 * 1000,
                        alarmIntent);
            } else {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3 * 60 * 1000,
                        alarmIntent);
            }
            Log.d("DialerService", "PauseRegistration scheduled");
        }
    }

    /**
     * The SIP call starts on its own thread; the call screen is opened only when callType is 0,
     * and placeCall sets callType before it gets here.
     */
    final void placeSipCall(final String to) {
        Log.i("MobileDialer", to);
        (new OutgoingSipCallThread(this, to)).start();
        if (sipProvider != null && sipProvider.callType == 0) {
            showCallFrame("outgoing", to);
        }

    }

    /**
     * Returns at once when call-through is disabled. Otherwise it records the callee, start time
     * and type 3 in the shared callThroughInfo, sets the static flags, formats the number with the
     * stored preferences into a tel: URI, broadcasts the outgoing-call action that
     * outgoingCallReceiver listens for, and hands the ACTION_CALL intent to CallThroughTask 300 ms
     * later on the handler thread.
     */
    final void placeCallThrough(final String callee) {

        if (!SIPProvider.getConfig().CALLTHROUGH) {
            return;
        }
        callThroughInfo.number = callee;
        callThroughInfo.startTime = System.currentTimeMillis();
        callThroughInfo.type = 3;
        callThroughInProgress = true;
        directCallAllowed = false;
        final Intent intent = new Intent(Intent.ACTION_CALL);
        final String number = PhoneNumberFormatter.format(callee, prefs);
        final Uri uri = Uri.parse(new StringBuilder("tel:").append(number).toString());
        sendBroadcast(new Intent("com.elvalio.itelmobiledialer.outgoingcall"));
        intent.setData(uri);
        // FLAG_ACTIVITY_NEW_TASK is needed because an activity started from a Service context has
        // no task of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        serviceHandler.postDelayed(new CallThroughTask(this, intent), 300);

    }


    public void requestTopUp() {
        // sipProvider and its switchAddress must both be set, or this throws a
        // NullPointerException.
        TopUpRequester.request(getUsername(), getPassword(), sipProvider.switchAddress.getAddress().getHostAddress(), SIPProvider.getConfig().mobileTopUpServerPort);
    }

    /**
     * The chat database is flushed before it is closed, so pending writes are kept; the remaining
     * cleanup runs on a separate thread.
     */
    void releaseResources() {
        ChatDatabase.getInstance(this).flush();
        ChatDatabase.getInstance(this).close();
        new ResourceReleaseThread(this).start();
    }


    /**
     * Does nothing while sipProvider is null; otherwise registration resumes on the caller's
     * thread and a follow-up task is queued on the handler thread.
     */
    public void resumeRegistration() {

        if (sipProvider != null) {
            Log.w("DialerService", "resuming registration");
            sipProvider.resumeRegistration();
            serviceHandler.post(new ResumeRegistrationTask(this));
        }

    }

    /*****************************
     * Notifies the broadcaster about various events
     ***************************/
    public void showCallFrame(final String fromDialer, final String number) {
        // NEW_TASK is required to start an activity from the service, and BROUGHT_TO_FRONT is
        // added to the flags set here.
        final Intent callFrame = new Intent(this, CallFrameGUIActivity.class);
        callFrame.putExtra("from_dialer", fromDialer);
        callFrame.putExtra("number", number);
        callFrame.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        callFrame.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // commit writes synchronously, so the call screen already sees homekeyexit as false when
        // it starts.
        prefs.edit().putBoolean("homekeyexit", false).commit();
        startActivity(callFrame);
    }

    /**
     * An unknown group is added with status 0 and its details are requested from the server before
     * the message is stored. The message is saved as incoming with status 200, then a tab
     * notification is broadcast and a notification task is posted.
     */
    public void handleIncomingMessage(final String type, final com.elvalio.itelmobiledialer.newMessaging.Message msg) {

        if (msg.getGroupId().length() != 0 && !chatDb.groupExists(msg.getGroupId())) {
            chatDb.addGroup(msg.getGroupId(), msg.getGroupName(), msg.getGroupMembers(), 0);
            sipProvider.requestGroupInfo(msg.getGroupId());
        }

        SendMessageActivity.hasNewMessage = true;
        final ChatMessage cm = new ChatMessage();
        cm.content = msg.getMsgContent();
        cm.number = msg.getFromUser();
        cm.status = 200;
        cm.time = msg.getTimeStamp();
        cm.direction = 1;
        cm.groupId = msg.getGroupId();
        // && binds tighter than ||, so this reads as visible and either a one-to-one message from
        // the open number (case ignored) or a group message for the open group; an empty groupId
        // also matches when currentGroupId is empty.
        if (SendMessageActivity.isVisible
                && (cm.groupId.length() == 0
                && cm.number.equalsIgnoreCase(SendMessageActivity.currentNumber)
                || cm.groupId
                .equalsIgnoreCase(SendMessageActivity.currentGroupId))) {
            cm.read = 1;
        } else {
            cm.read = 0;
        }
        // The callId column holds the type argument, not an id taken from the message.
        cm.callId = type;
        if (msg.getGroupId().length() == 0) {
            chatDb.insertMessage(cm);
        } else {
            chatDb.insertGroupMessage(cm);
        }
        broadcastSplashExtra("show_tab_notification", "");
        notificationTask = new NotificationTask(this);
        notificationTask.setParams(cm.number, cm.content, cm.groupId);
        serviceHandler.post(notificationTask);

    }

    /**
     * Stored as outgoing, already read, with status -1; resendFailedMessages rebuilds rows with
     * the same direction and status when it sends them again.
     */
    public void storeSentMessage(final com.elvalio.itelmobiledialer.newMessaging.Message msg, final String message) {
        final ChatMessage cm = new ChatMessage();
        cm.content = message;
        cm.number = msg.getUser();
        cm.time = msg.getTimeStamp();
        cm.direction = 0;
        cm.read = 1;
        cm.status = -1;
        cm.callId = msg.getCallID();

        cm.groupId = msg.getGroupId();
        if (msg.getGroupId().length() != 0) {
            chatDb.insertGroupMessage(cm);
        } else {
            chatDb.insertMessage(cm);
        }
    }

    public void postTask(final String user_id) {

        serviceHandler.post(new OperatorUpdateTask(this, user_id));

    }

    /**
     * Shows the text to the user; it may be called from any thread.
     */
    public void showMessage(final String text) {
        new Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DialerService.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void broadcastInfoUpdate(final String message) {
        broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_info", message);

    }

    public void broadcastDisplayStatus(final String text) {
        broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_display_status", text);
    }

    public void broadcastNumberUpdate() {
        broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_number", "");
    }

    public void stopRingtone() {
        ringtoneHelper.stop();
    }

    public void setRingtoneMuted(boolean muted) {
        ringtoneHelper.setMuted(muted);
    }

    public void broadcastBalanceUpdate(String balance) {

        broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_balance", balance);
        Log.d("DialerService", "called update blance: " + balance);

    }

    /**
     * Uses the same extra key as broadcastNumberUpdate, which sends an empty value instead of a
     * number.
     */
    public void broadcastNumberValue(final String no) {

        broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_number", no);

    }

    /**
     * The name is kept as well as broadcast, because startSplashFlow sends it again to the splash
     * screen.
     */
    public void setOperatorName(final String text) {
        this.operatorName = text;
        broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_operator_name", operatorName);
    }

    public void broadcastOperatorWebsite() {
        broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_operator_website", "");
    }

    public void broadcastResetText() {
        broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.reset_text", "");
    }

    public void requestOperator() {

        broadcastSplashExtra("get_operator", "");

    }

    /**
     * All dialpad updates share one local action; receivers tell them apart by the extra's key,
     * and each intent carries exactly one string extra.
     */
    private void broadcastDialpadExtra(final String name, final String value) {
        final Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra(name, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastDialerExtra(final String name, final String value) {
        final Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
        intent.putExtra(name, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Saves any non-empty number except the user's own username; an empty number is ignored.
     */
    public void setDialerNumber(final String no) {

        if (no.length() > 0 && !no.equals(getUsername())) {
            chatDb.saveNumber(no);
        }
    }

    /**
     * The database is updated first. A status_changed broadcast goes out only when the open
     * conversation is with this destination, and a general changestatus broadcast is always sent
     * afterwards.
     */
    public void updateMessageStatus(final String destination, final int status, final String messageId) {

        chatDb.updateMessageStatus(destination, status, messageId);
        if (SendMessageActivity.currentNumber.equals(destination)) {
            final Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
            intent.putExtra("status_changed", status);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        final Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("changestatus", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    private void broadcastMessageExtra(final String name, final String value) {
        final Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra(name, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Copies the PIN kept by saveCredentials into the password, so saveCredentials must run first;
     * without a stored PIN the password becomes an empty string.
     */
    public void savePasswordFromPin() {
        final String pin = prefs.getString("TEMP_PIN", "");
        prefs.edit().putString("password", pin).commit();
        broadcastSignupExtra("requesttype", "success");
    }

    public void broadcastSignupFailed() {
        broadcastSignupExtra("requesttype", "failed");

    }

    public void broadcastSmsAck() {
        broadcastSignupExtra("requesttype", "sms_ack");
    }

    private void broadcastSignupExtra(final String name, final String value) {
        final Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent");
        intent.putExtra(name, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastSplashExtra(final String name, final String value) {
        final Intent intent = new Intent("splash_intent");
        intent.putExtra(name, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void broadcastStopDialogue() {
        broadcastDialerExtra("stop_dialogue", "");

    }

    public void broadcastCallFinished() {
        broadcastDialerExtra("call_finish", "Call End");
        if (GCMMessageReceiver.startedByPush) {
            GCMMessageReceiver.startedByPush = false;
            instance.stopSelf();
        }
    }

    public void broadcastCallDuration(final String text) {
        broadcastDialerExtra("display_duration", text);
    }

    public void broadcastCallStatus(final String text) {
        broadcastDialerExtra("display_status", text);
    }

    public String getSwitchIp() {
        return prefs.getString("switch_ip", "0.0.0.0");
    }

    public byte[] getIvr() {
        // Converts the stored string with the platform's default charset; with nothing stored the
        // array is empty.
        return prefs.getString("ivr", "").getBytes();
    }

    public int getSwitchPort() {
        // Parses the stored text; with nothing stored it returns 0, and a non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(prefs.getString("switch_port", "0"));
    }

    public String getUsername() {
        return prefs.getString("username", "");
    }

    public String getPassword() {
        return prefs.getString("password", "");
    }

    public String getPhone() {
        return prefs.getString("phone", "");

    }

    private String getAccess() {
        return prefs.getString("access", "");
    }


    public String getOpCode() {

        return prefs.getString("op_code", "");

    }


    public int getVersionCode() {
        return prefs.getInt("version_code", 0);
    }

    /**
     * Stores the hard-coded build code so a later getVersionCode can be compared with
     * getBuildVersionCode.
     */
    public void saveVersionCode() {
        prefs.edit().putInt("version_code", DialerService.getBuildVersionCode()).commit();
    }

    public String getSimSerial() {

        return prefs.getString("sim_serial_number", "");
    }

    public void saveSimSerial() {
        final TelephonyManager t = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimSerialNumber needs the phone-state permission and throws SecurityException without
        // it.
        prefs.edit().putString("sim_serial_number", t.getSimSerialNumber()).commit();
    }

    public void saveSigSolution(final int solutionValue) {
        prefs.edit().putInt("sig_sol", solutionValue).commit();
    }

    public int getSigSolution() {
        return prefs.getInt("sig_sol", 0);
    }


    /**
     * signupPrompted is reset only in onCreate, so the missing-credentials check runs at most once
     * per service instance. With no username or password, a signup screen opens when both
     * auto-provisioning and VoIP are enabled: the SMS variant when signup numbers are configured,
     * the plain one otherwise. Registration is stopped only on that first check, which needs
     * sipProvider to be set. The operator details and the processed event are broadcast on every
     * call.
     */
    public void startSplashFlow() {
        final String username = this.getUsername();
        final String password = this.getPassword();
        final String access = this.getAccess();

        boolean credentialsMissing = false;
        if (!signupPrompted) {
            if ((username == null || username.length() == 0)
                    || (password == null || password.length() == 0)) {

                credentialsMissing = true;
                if (SIPProvider.getConfig().AUTO_PROVISION && SIPProvider.getConfig().VOIP) {
                    Intent dialerIntent;
                    if (SIPProvider.getConfig().signupNumbers.size() > 0)
                        dialerIntent = new Intent(DialerService.this, SignupActivityWithSMS.class);
                    else
                        dialerIntent = new Intent(DialerService.this, SignupActivity.class);
                    dialerIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    dialerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(dialerIntent);
                }
                signupPrompted = true;
            }
        }
        if (credentialsMissing) {
            sipProvider.stopRegistration();
        }
        final Intent refreshedSplash = new Intent("splash_intent");


        refreshedSplash.putExtra("operator_name", operatorName);
        refreshedSplash.putExtra("operator_website", operatorWebsite);
        LocalBroadcastManager.getInstance(this).sendBroadcast(refreshedSplash);
        broadcastDialerExtra("broadcast_message_stun_processed", "");
        stunProcessed = true;
    }

    /**
     * Uses the same open-conversation test as handleIncomingMessage; when the message belongs to
     * the conversation on screen, no notification is shown.
     */
    public void showNotification(final String sender, final String message, final String groupId) {
        if (SendMessageActivity.isVisible
                && (groupId.length() == 0 && sender
                .equalsIgnoreCase(SendMessageActivity.currentNumber) || groupId
                .equalsIgnoreCase(SendMessageActivity.currentGroupId))) {
        } else {
            notificationHelper = NotificationHelper.getInstance(this);
            notificationHelper.showMessageNotification(sender, message);
        }
    }

    /**
     * Nothing is posted while SIPProvider.updatesEnabled is false.
     */
    public void postUpdateTask(final String msg) {
        if (!SIPProvider.updatesEnabled) {
            return;
        }

        serviceHandler.post(new UpdateJobTask(this, msg));


    }

    public void broadcastRateDuration(final String msg) {
        broadcastDialpadExtra("rate_duration", msg);
    }


    boolean stunProcessed = false;


    public String getGcmRegistrationId() {
        return prefs.getString("gcm_registration_id", "");
    }

    public String getStoredUsername() {
        return prefs.getString("username", "");
    }


    /**
     * Writes only when no access value is stored yet, so a stored non-empty value is never
     * replaced.
     */
    public void saveAccess(final String access) {
        final String str = getAccess();
        if (str.length() == 0) {
            prefs.edit().putString("access", access).commit();
        }
    }

    /**
     * The new hash is stored right after the download is queued and before the task runs, so a
     * failed download is not retried for the same hash.
     */
    public void updateProfilePicHash(final String hashCode) {
        if (!hashCode.equals(prefs.getString("mypichash", ""))) {

            Log.i("MobileDialer", "in downloaing pro pic");
            serviceHandler.post(new ProfilePicDownloadTask(this));
            prefs.edit().putString("mypichash", hashCode).commit();
        }
    }

    /**
     * Compares against the hash saved in the database; this method does not update it and passes
     * the new hash to the download task.
     */
    public void downloadGroupPicture(final String groupId, final String hashCode) {
        if (!hashCode.equals(chatDb.getGroupPictureHash(groupId))) {
            Log.i("MobileDialer", "in downloaing pro pic");
            serviceHandler.post(new GroupPicDownloadTask(this, groupId, hashCode));
        }
    }

    public static void doNothing() {
    }

    /**
     * Broadcasts the new group, stores it with the given status, then adds a notice. The notice
     * reads differently when the user created the group; otherwise it names the creator's contact,
     * or the raw id when none is found, e.g. "+15551234 has added you to the group".
     */
    public void handleGroupCreated(final String fromUser, final String callId, final String groupId,
                                   final String groupName, final String groupMembers, final int status) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("com.elvalio.itelmobiledialer.message.group_created", groupId);
        LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(intent);
        chatDb.addGroup(groupId, groupName, groupMembers, status);
        if (fromUser.equals(getUsername())) {
            chatDb.addGroupNotice(callId, groupId, "Group has been created");
        } else {
            String resolvedName = ContactNameResolver.getContactName(this, fromUser);
            if (resolvedName == null) {
                resolvedName = fromUser;
            }
            chatDb.addGroupNotice(callId, groupId, resolvedName + " has added you to the group");
        }

    }

    public void handleGroupInfoUpdate(final String groupId, final String groupName, final String groupMembers, final int isGroupLeader, final int isMember) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("update_group_info", groupId);
        LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(intent);
        chatDb.updateGroup(groupId, groupName, groupMembers, isGroupLeader, isMember);
    }

    /**
     * Hard-coded values, unrelated to appVersionName, which onCreate reads from the package
     * manager.
     */
    public static int getBuildVersionCode() {
        return 7020040;
    }

    public static String getVersionName() {
        return "7.2.4";
    }

    public void broadcastGroupMembers(final String groupId) {
        broadcastMessageExtra("update_group_members", groupId);
    }

    public void broadcastGroupLeft(final String groupId) {
        broadcastMessageExtra("group_left", groupId);
    }

    public void broadcastGroupJoined(final String groupId) {
        broadcastMessageExtra("group_joined", groupId);
    }

    public void broadcastGroupName(final String groupId) {
        broadcastMessageExtra("update_group_name", groupId);
    }

    /**
     * Adds a device account whose type is the package name, only when both username and password
     * are stored.
     */
    public void registerAccount() {
        if (!getUsername().equals("") && !getPassword().equals("")) {
            final Account account = new Account(getUsername(), getPackageName());
            AccountManager.get(this).addAccountExplicitly(account, getPassword(), null);

        }
    }

    /**
     * An empty or null username leaves the stored one untouched, while the PIN is always saved;
     * the signup screen is then told a PIN was received.
     */
    public void saveCredentials(final String username, final String pin) {
        if (username != null && username.length() != 0) {
            prefs.edit().putString("username", username).commit();
        }
        prefs.edit().putString("TEMP_PIN", pin).commit();
        broadcastSignupExtra("requesttype", "pin_received");
    }

    public void startContactSync() {
        serviceHandler.post(new ContactSyncTask(this));
    }

    public void startBackgroundJob() {
        serviceHandler.post(new BackgroundJobTask(this));
    }

    public void postProfileTask(final String msg) {
        serviceHandler.post(new PendingJobTask(this, msg));
    }

    public void broadcastVideoAccept(final int state) {
        broadcastDialerExtra("video_accept", String.valueOf(state));
    }

    /**
     * Rebuilds each failed row as an outgoing one-to-one message and sends it again. A row that
     * throws is logged and skipped, so the remaining rows are still tried; when sipProvider is
     * null, rows are walked but nothing is sent. The cursor is closed after the loop.
     */
    public void resendFailedMessages(final String callerId) {
        Cursor c = chatDb.getFailedMessages(callerId);
        if (c != null) {
            Log.d("DialerService", "Failed File Count for " + callerId + " is : " + c.getCount());
            if (c.moveToFirst()) {
                do {
                    try {

                        ChatMessage ch = new ChatMessage();
                        ch.time = c.getLong(c.getColumnIndex("date"));
                        ch.number = callerId;
                        ch.groupId = "";
                        ch.read = 1;

                        ch.content = c.getString(c.getColumnIndex("messagecontent"));
                        ch.direction = 0;
                        ch.callId = c.getString(c.getColumnIndex("callerid"));
                        ch.status = -1;
                        if (sipProvider != null) {
                            sipProvider.messageSender.send(ch);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } while (c.moveToNext());
            }
            c.close();

        }

    }


    /**
     * Maps status codes 1 to 22 to localized strings and returns an empty string for any other
     * code; pauseRegistration uses 2 for the unregistered text.
     */
    public String getStatusText(final int status) {

        switch (status) {

            case 1:
                return getString(R.string.registering);
            case 2:
                return getString(R.string.unregistered);
            case 3:
                return getString(R.string.registered);
            case 4:
                return getString(R.string.connected);
            case 5:
                return getString(R.string.invalid_code);
            case 6:
                return getString(R.string.incoming_call);
            case 7:
                return getString(R.string.invalid_login);
            case 8:
                return getString(R.string.call_progressing);
            case 9:
                return getString(R.string.group_has_been_created);
            case 10:
                return getString(R.string.someone_has_added_you_to_this_group);
            case 11:
                return getString(R.string.you_have_left_the_group);
            case 12:
                return getString(R.string.someone_has_added_someone_to_group);
            case 13:
                return getString(R.string.you_have_changed_group_name);
            case 14:
                return getString(R.string.someone_has_changed_group_name);
            case 15:
                return getString(R.string.you_have_added_someone_to_this_group);
            case 16:
                return getString(R.string.someone_has_removed_you_from_the_group);
            case 17:
                return getString(R.string.you_left_the_group);
            case 18:
                return getString(R.string.someone_left_group);
            case 19:
                return getString(R.string.you_have_removed_someone_from_group);
            case 20:
                return getString(R.string.someone_has_removed_someone_from_the_group);
            case 21:
                return getString(R.string.balance_colon);
            case 22:
                return getString(R.string.opcode);

            default:
                return "";
        }

    }

    /**
     * Built directly instead of through broadcastDialpadExtra because this extra is a boolean, not
     * a string.
     */
    public void broadcastRegistrationImage(final boolean type) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", type);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Unregisters, tells the open screens to exit and stops the service,
     * unless a call is in progress.
     */
    void pauseRegistration() {
        if (sipProvider != null && !SIPProvider.callInProgress) {
            Log.d("DialerService", "Pausing registration...");
            sipProvider.stopRegistration();
            sipProvider.setRegistrationState(0);
            sipProvider.unregister();
            broadcastRegistrationImage(false);
            broadcastDisplayStatus(getStatusText(2));
            broadcastBalanceUpdate("");
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SIPProvider.registered = false;
            SIPProvider.published = false;
            final Intent splashIntent = new Intent("splash_intent");
            splashIntent.putExtra("exit", "exit");
            LocalBroadcastManager.getInstance(this).sendBroadcast(splashIntent);
            final Intent messageIntent = new Intent("com.elvalio.itelmobiledialer.messageintent");
            messageIntent.putExtra("exit", "exit");
            LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
            try {
                Thread.sleep(250);
            } catch (Exception e) {
                e.printStackTrace();
            }
            stopSelf();
        }
    }

    /**
     * Places a call over VoIP or call-through, depending on the configuration,
     * the network and the user's network preferences.
     */
    void placeCall(final String number, final int callType) {
        int callState = 0;
        try {
            if (sipProvider != null) {
                callState = sipProvider.getCallState();
                sipProvider.callType = callType;
            }
            switch (callState) {
                case 0:
                    if (RandomUtil.isNetworkAvailable(this) && !SIPProvider.getConfig().CALLTHROUGH
                            && SIPProvider.getConfig().VOIP) {
                        placeSipCall(number);
                        return;
                    }
                    if (SIPProvider.getConfig().CALLTHROUGH) {
                        // && binds tighter than ||, so this is (provider set and not registered)
                        // or no network; with sipProvider null and a network up, it falls through
                        // to the preference checks.
                        if (sipProvider != null && !SIPProvider.registered || !RandomUtil.isNetworkAvailable(this)) {
                            placeCallThrough(number);
                            return;
                        }
                        if (RandomUtil.isWifiConnected(this)
                                && prefs.getInt("wifion", R.id.wifi_on_voip) == R.id.wifi_on_voip) {
                            placeSipCall(number);
                            return;
                        }
                        if (RandomUtil.isWifiConnected(this)
                                && prefs.getInt("wifion", R.id.wifi_on_voip) == R.id.wifi_on_call_through) {
                            placeCallThrough(number);
                            return;
                        }
                        if (RandomUtil.isMobileConnected(this)
                                && prefs.getInt("gon", R.id.g_on_voip) == R.id.g_on_voip) {
                            placeSipCall(number);
                            return;
                        }
                        if (RandomUtil.isMobileConnected(this)
                                && prefs.getInt("gon", R.id.g_on_voip) == R.id.g_on_call_through) {
                            // If neither Wi-Fi nor mobile data matches a preference, no call is
                            // placed and the method returns quietly.
                            placeCallThrough(number);
                        }
                    }
                    return;
                case 1:
                    new CallInProgressThread(this).start();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void startWorkerThread() {
        new ServiceWorkerThread(this).start();
    }

    /**
     * Requires instant messaging to be enabled and the dialer to be registered; otherwise it shows
     * a toast and returns. The number is formatted against the user's own username before the chat
     * screen opens.
     */
    void openMessaging(final String number) {
        if (!SIPProvider.getConfig().IM) {
            Toast.makeText(this, R.string.im_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        if (!SIPProvider.registered) {
            Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = new Intent(this, SendMessageActivity.class);
        intent.putExtra("number", RandomUtil.formatNumber(number, getUsername()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Returns without feedback when sipProvider or its SMS address is null.
     */
    void openSms(final String number) {
        if (!SIPProvider.registered) {
            Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
            return;
        }
        if (sipProvider != null && sipProvider.smsAddress != null) {
            // a zero port means no SMS server is configured
            if (sipProvider.smsAddress.getPort() == 0) {
                Toast.makeText(this, getText(R.string.sms_missing_prompt), Toast.LENGTH_LONG).show();
                return;
            }
            final Intent intent = new Intent(this, NewSMSActivity.class);
            intent.putExtra("to1", number);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * The displayed balance is cleared first, so the old value is not shown while the new one is
     * requested.
     */
    void refreshBalance() {
        broadcastBalanceUpdate("");
        if (sipProvider != null) {
            sipProvider.requestBalance();
        }
    }

    /**
     * Detects the current connection type; an active tun0 or ppp0 interface counts as VPN.
     */
    void updateConnectionType() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final List<String> interfaceNames = new ArrayList<String>();
        try {
            for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp()) {
                    interfaceNames.add(networkInterface.getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!interfaceNames.contains("tun0") && !interfaceNames.contains("ppp0")) {
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    connectionType = ConnectionType.WIFI;
                    return;
                }
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    connectionType = ConnectionType.MOBILE_DATA;
                    return;
                }
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_VPN) {
                    connectionType = ConnectionType.VPN;
                }
            }
            return;
        }
        connectionType = ConnectionType.VPN;
    }
}
