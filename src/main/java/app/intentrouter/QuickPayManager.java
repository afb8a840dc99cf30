/*
 * Asks an external service package to start a function identified by an integer. getInstance
 * builds a new manager on every call and reads the installed service version. startFunction then
 * either binds and sends a Messenger message, or starts the service in the foreground with extras.
 * After binding, a handshake message carries a reply Messenger, and a reply with the same code
 * unbinds and releases. Both Messenger fields are static, so they are shared by every instance.
 */
package app.intentrouter;

import util.EffectEngineLog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class QuickPayManager {
    /**
     * Replying Messenger
     */
    private static volatile Messenger replyMessenger;
    /**
     * Service Messenger
     * All Method should only use It
     */
    private static volatile Messenger serviceMessenger;
    private static volatile QuickPayManager instance;
    /**
     * Set while a bind is pending or live. unbind passes it to unbindService and then clears it.
     */
    private volatile ServiceConnection connection = null;
    private Context context;
    /**
     * Stays 0 when the package lookup fails, which sends startFunction down the
     * startForegroundService path.
     */
    private int versionCode; // 版本号大于等于2000 适用bindService 否则适用无回调的startForegroundService
    /**
     * 收到Service信息的Handler
     */
    private volatile Handler handler = new ServiceMessageHandler();

    /**
     * Returns at once if a service Messenger already exists. Otherwise binds with
     * BIND_AUTO_CREATE. The callback runs only from onServiceConnected, so the requested function
     * is sent asynchronously once the bind completes. A false return or an exception from
     * bindService calls unbind.
     */
    private void connect(ConnectCallback connectCallback) {
        final ConnectCallback callback = connectCallback;
        if (serviceMessenger != null) {
            EffectEngineLog.logDebug("QuickpayManager", "Already connect to QuickPay.");
            return;
        }
        EffectEngineLog.logInfo("QuickpayManager", "ConnectService: ");
        Intent intent = new Intent();
        intent.setPackage("com.vivo.quickpay");
        intent.setClassName("com.vivo.quickpay", "com.vivo.quickpay.fingerkey.QuickPayService");
        if (context != null) {
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    EffectEngineLog.logError("QuickpayManager", "onServiceConnected: ," + service);
                    // Both Messengers are created here, so the service's reply is delivered to
                    // handler.
                    serviceMessenger = new Messenger(service);
                    replyMessenger = new Messenger(handler);

                    Message message = Message.obtain();
                    // The handshake code; ServiceMessageHandler unbinds when a reply carries the
                    // same code.
                    message.what = 2000;
                    message.replyTo = replyMessenger;
                    try {
                        serviceMessenger.send(message);
                    } catch (RemoteException e) {
                        EffectEngineLog.logError("QuickpayManager", "onServiceConnected, send msg exception, " + e);
                    }
                    if (callback != null) {
                        callback.onConnected();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    EffectEngineLog.logInfo("QuickpayManager", "onServiceDisconnected: ");
                    serviceMessenger = null;
                    replyMessenger = null;
                }
            };
            try {
                if (!this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    EffectEngineLog.logError("QuickpayManager", "bindService Fail, (No QuickPay Service / No Permission to Connect)");
                    unbind();
                }
            } catch (Exception e) {
                EffectEngineLog.logError("QuickpayManager", "bindService Fail, (No QuickPay Service / No Permission to Connect) " + e);
                unbind();
            }
        }
    }

    /**
     * versionCode is fixed at construction, so an updated service package is only seen through a
     * later getInstance.
     */
    private QuickPayManager(Context context) {
        this.context = context;
        this.versionCode = getVersionCode(context);
    }

    public static QuickPayManager getInstance(Context context) {
        instance = new QuickPayManager(context);
        return instance;
    }

    /**
     * Returns 0 when the package is not installed or the lookup throws.
     */
    private int getVersionCode(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo("com.vivo.quickpay", 0)
                    .versionCode;
        } catch (Exception e) {
            EffectEngineLog.logError("QuickpayManager", "getVersionCode error, " + e);
            return 0;
        }
    }

    /**
     * Drops handler and context, after which startFunction returns early, so a released manager
     * cannot be reused. When called from unbind, serviceMessenger is already null, so the nested
     * unbind is not entered.
     */
    private void release() {
        EffectEngineLog.logDebug("QuickpayManager", "release");
        if (serviceMessenger != null) {
            unbind();
            serviceMessenger = null;
        }
        handler = null;
        if (context != null) {
            context = null;
        }
    }

    /**
     * 发送指令给Quickpay
     */
    private void sendFunctionMessage(int functionId, boolean startDoubleApp) {
        EffectEngineLog.logDebug("QuickpayManager", "sendFunctionMessageToService() called with: functionId = [" + functionId + "], startDoubleApp = [" + startDoubleApp + "]");
        // Packs the action name, function id and double-app flag into a Bundle, with functionId as
        // an int. A RemoteException on send unbinds and releases.
        Bundle bundle = new Bundle();
        bundle.putString("actionName", "startServiceWithFunctionId");
        bundle.putInt("functionId", functionId);
        bundle.putBoolean("startDoubleApp", startDoubleApp);
        Message message = Message.obtain();
        message.setData(bundle);
        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            EffectEngineLog.logError("QuickpayManager", "sendFunctionMessageToService error, " + e);
            unbind();
        }
    }

    /**
     * Acts only while a service Messenger exists. It unbinds, clears the connection and both
     * Messengers, then releases, which also clears context and handler.
     */
    private void unbind() {
        EffectEngineLog.logInfo("QuickpayManager", "unBind: ");
        if (serviceMessenger != null) {
            if (context != null) {
                EffectEngineLog.logInfo("QuickpayManager", "unBindService: ");
                try {
                    this.context.unbindService(connection);
                } catch (Exception e) {
                    EffectEngineLog.logError("QuickpayManager", "unBind: Fail, Maybe have not Connnected to Remote Service." );
                }
            }
            connection = null;
            serviceMessenger = null;
            replyMessenger = null;
            release();
        }
    }

    /**
     * Synchronized on this instance only, while the static Messenger fields are visible to every
     * instance.
     */
    public synchronized void startFunction(final int functionId, final boolean startDoubleApp) {
        if (this.context == null) {
            EffectEngineLog.logError("QuickpayManager", "startFunction: Context is Null, Return.");
            return;
        }
        EffectEngineLog.logInfo("QuickpayManager", "startFunction: QuickPay Version Code.[" + versionCode + "]");
        // For example, version 2000 binds and sends a Message, while version 1999, or 0 from a
        // failed lookup, uses startForegroundService.
        if (versionCode >= 2000) {
            EffectEngineLog.logDebug("QuickpayManager", "startFunction: [bindService]");
            if (serviceMessenger == null) {
                connect(new ConnectCallback() {
                    @Override
                    public void onConnected() {
                        sendFunctionMessage(functionId, startDoubleApp);
                    }
                });
            } else {
                sendFunctionMessage(functionId, startDoubleApp);
            }
        } else {
            Intent intent = new Intent();
            intent.setPackage("com.vivo.quickpay");
            intent.setClassName("com.vivo.quickpay", "com.vivo.quickpay.fingerkey.QuickPayService");
            intent.putExtra("actionName", "startServiceWithFunctionId");
            // Here functionId is sent as a String extra, whereas the bind path puts it in the
            // Bundle as an int.
            intent.putExtra("functionId", String.valueOf(functionId));
            intent.putExtra("startDoubleApp", startDoubleApp);
            EffectEngineLog.logDebug("QuickpayManager", "startFunction: [startForeground]");
            this.context.startForegroundService(intent);
            // Releases right after starting the service, so this manager is spent after one call.
            release();
        }
    }

    /**
     * Handler's no-argument constructor ties it to the Looper of the thread that constructed the
     * manager.
     */
    class ServiceMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            EffectEngineLog.logError("QuickpayManager", "handleMessage: " + msg.what);
            if (msg.what == 2000) {
                unbind();
            }
        }
    }

    interface ConnectCallback {
        void onConnected();
    }
}
