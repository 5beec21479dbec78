package com.welviro.slnkvqo;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ServiceManager;

/**
 * Keeps the wifi_slnk service created and, up to Android 10, registered with
 * the system service manager. Messages sent to this service are passed on to
 * the handler of the wifi_slnk service.
 */

public class CheckStickyService extends Service {

  class StickyMessageHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      // Checked before every message so that slnkService is non-null and registered when the
      // message is dispatched.
      ensureServiceRegistered();
      VQOapp.slnkService.eventHandler.dispatchMessage(msg);

    }
  }

    final Messenger messenger = new Messenger(new StickyMessageHandler());

  public void ensureServiceRegistered() {
    if (VQOapp.slnkService == null) {
      VQOapp.logDebug("SlnkVQOChkSrv", "creating wifi_slnk");
      VQOapp.slnkService = new SlnkVqoServiceImpl(getApplicationContext());
    }

    // Registration with ServiceManager only happens up to Android 10. Later versions only create
    // the service object.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
      IBinder ib = ServiceManager.checkService("wifi_slnk");
      // Re-added when nothing is registered, or when the registered binder is not the current
      // slnkService object.
      if (ib == null || VQOapp.slnkService != ib) {
        VQOapp.logInfo("SlnkVQOChkSrv", "adding wifi_slnk to system services");
        ServiceManager.addService("wifi_slnk", VQOapp.slnkService);
      }
    }
  }

  /** onBind/startCommand are to ensure the Service is registered. */
  @Override
  public IBinder onBind(Intent intent) {
    ensureServiceRegistered();
    return messenger.getBinder();

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    VQOapp.logDebug("SlnkVQOChkSrv", "onStartCommand");
    ensureServiceRegistered();
    // START_STICKY makes the system restart the service after it is killed, which runs the
    // registration check again.
    return START_STICKY;
  }
  /** onCreate is here for setup. */
  @Override
  public void onCreate() {
    ensureServiceRegistered();

  }

}
