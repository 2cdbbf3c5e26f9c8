/*
 * Bound service that lets other apps read and change the device name and device email of Amazon
 * accounts through the IAmazonAccountProperty binder. setProperty and setDeviceName both end in
 * the private setProperty, which renames the device asynchronously and reports back through a
 * response wrapper. The getters and setDeviceEmail work synchronously on the user data of the
 * device's primary account. AccountChangedReceiver, on a shared single-thread executor,
 * re-broadcasts the visible user's name and email and records the number of accounts. mContext and
 * mAmznAcctMan are set in onCreate through setContext and are read by every binder method, so the
 * service must be created before it is bound.
 */
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.accounts.RenameDevice;
import com.amazon.identity.auth.attributes.UserProperties;
import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.framework.Tracer;
import com.amazon.identity.auth.device.metrics.SSOMetrics;
import com.amazon.identity.auth.device.utils.BackwardsCompatiabilityHelper;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.ServiceHelper;
import com.amazon.identity.platform.metric.MetricsHelper;
import com.amazon.identity.platform.metric.PlatformMetricsTimer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AmazonAccountPropertyService extends Service {
  static final String TAG = AmazonAccountPropertyService.class.getName();
  /**
   * Static and single-threaded, so all receiver instances queue their work on one background
   * thread and it runs one task at a time in arrival order.
   */
  private static final ExecutorService THREAD_QUEUE = Executors.newSingleThreadExecutor();
  private ServiceWrappingContext mContext;
  private AmazonAccountManager mAmznAcctMan;
  /**
   * Each binder method wraps the caller's callback before reporting, so exceptions thrown by the
   * caller's implementation are logged instead of escaping.
   */
  private final IAmazonAccountProperty.Stub mAmazonAccountProperty = new IAmazonAccountProperty.Stub() {
    public void setProperty(IAmazonAccountPropertyResponse callback, String accountType,
        String accountName, String key, String value) throws RemoteException {
      Tracer trace = Tracer
          .getNewTracer("AccountPropertyService:SetProperty");
      AmazonAccountPropertyService.AmazonAccountPropertyResponseWrapper responseWrapper = new AmazonAccountPropertyService.AmazonAccountPropertyResponseWrapper(
          callback);
      // Any null argument is rejected before the account is resolved, with a general
      // InvalidRequest metric and ERROR_CODE_BAD_ARGUMENTS.
      if ((accountType == null) || (accountName == null) || (key == null) || (value == null)) {
        SSOMetrics.setAccountPropertiesFailure(
            SSOMetrics.AccountProperties.General,
            SSOMetrics.SetAccountPropertiesFailureReason.InvalidRequest);
        responseWrapper.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "Bad arguments.");
      } else {
        Account account = new Account(accountName, accountType);

        // The Account built from the given name and type is converted to a directed id, which is
        // what the rename path works with.
        String directedId = BackwardsCompatiabilityHelper
            .getDirectedId(AmazonAccountPropertyService.this.mContext,
                account);
        setProperty(responseWrapper, directedId, key, value, trace);
      }
    }

    // Only the device-name key is supported. The timer starts before the rename and is stopped in
    // both callbacks. Success and error both pass their bundle to onResult, so the caller tells
    // them apart by the bundle's contents. A RemoteException during delivery is logged, because it
    // arrives inside a callback after the binder call has returned and cannot be thrown to the
    // caller.
    private void setProperty(final AmazonAccountPropertyService.AmazonAccountPropertyResponseWrapper responseWrapper,
        String directedId, String key, String value, Tracer trace) throws RemoteException {
      if (key.equals("com.amazon.dcp.sso.property.devicename")) {
        final PlatformMetricsTimer renameTimer = SSOMetrics
            .setAccountPropertiesTimer(SSOMetrics.AccountProperties.DeviceName);
        renameTimer.start();
        // The callback is wrapped with the same tracer that was created for the incoming call, so
        // the rename is recorded under that call's trace name.
        new RenameDevice(AmazonAccountPropertyService.this).renameDevice(directedId,
            value, MetricsHelper.wrapCallback(trace,
                new Callback() {
                  public void onSuccess(Bundle result) {
                    renameTimer.stop();
                    try {
                      responseWrapper.onResult(result);
                    } catch (RemoteException e) {
                      MAPLog.e(AmazonAccountPropertyService.TAG, "Could not deliver rename result", e);
                    }
                  }

                  public void onError(Bundle result) {
                    renameTimer.stop();
                    try {
                      responseWrapper.onResult(result);
                    } catch (RemoteException e) {
                      MAPLog.e(AmazonAccountPropertyService.TAG, "Could not deliver rename result", e);
                    }
                  }
                }), trace);
      } else {
        // Every other key fails with ERROR_CODE_UNSUPPORTED_OPERATION.
        SSOMetrics.setAccountPropertiesFailure(
            SSOMetrics.AccountProperties.General,
            SSOMetrics.SetAccountPropertiesFailureReason.InvalidRequest);
        responseWrapper.onError(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "Unsupported key.");
      }
    }

    // Always targets the device's primary account: a null name gives bad arguments, a missing
    // primary account gives ERROR_CODE_BAD_REQUEST with a NoAmazonAccount metric, and otherwise
    // the call is passed on with the device-name key.
    public void setDeviceName(String newDeviceName,
        IAmazonAccountPropertyResponse callback) throws RemoteException {
      Tracer trace = Tracer
          .getNewTracer("AccountPropertyService:SetDeviceName");
      AmazonAccountPropertyService.AmazonAccountPropertyResponseWrapper responseWrapper = new AmazonAccountPropertyService.AmazonAccountPropertyResponseWrapper(
          callback);
      if (newDeviceName == null) {
        SSOMetrics.setAccountPropertiesFailure(
            SSOMetrics.AccountProperties.DeviceName,
            SSOMetrics.SetAccountPropertiesFailureReason.InvalidRequest);
        responseWrapper.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "Bad arguments.");
      } else {
        String directedId = AmazonAccountPropertyService.this.mAmznAcctMan
            .getDevicePrimaryAmazonAccount();
        if (directedId == null) {
          SSOMetrics.setAccountPropertiesFailure(
              SSOMetrics.AccountProperties.DeviceName,
              SSOMetrics.SetAccountPropertiesFailureReason.NoAmazonAccount);
          responseWrapper.onError(AccountManager.ERROR_CODE_BAD_REQUEST, "There is no amazon account");
        } else {
          setProperty(responseWrapper, directedId, "com.amazon.dcp.sso.property.devicename",
              newDeviceName, trace);
        }
      }
    }

    // Returns null both when there is no primary account and when that account has no stored name;
    // the caller cannot tell the two cases apart.
    public String getDeviceName() throws RemoteException {
      String result = null;
      String accountId = AmazonAccountPropertyService.this.mAmznAcctMan
          .getDevicePrimaryAmazonAccount();
      if (accountId == null) {
        MAPLog.e(AmazonAccountPropertyService.TAG,
            "Could not get device name because there is no amazon account");
      } else {
        result = AmazonAccountPropertyService.this.mAmznAcctMan.getUserData(
            accountId, "com.amazon.dcp.sso.property.devicename");
      }
      return result;
    }

    // Unlike setDeviceName, the value is not checked for null, no callback is involved, and a
    // missing primary account is only logged and counted, so the caller gets no signal that
    // nothing was stored.
    public void setDeviceEmail(String deviceEmail) throws RemoteException {
      String accountId = AmazonAccountPropertyService.this.mAmznAcctMan
          .getDevicePrimaryAmazonAccount();
      if (accountId == null) {
        MAPLog.e(AmazonAccountPropertyService.TAG,
            "Could not set the device email because there is no amazon account");
        SSOMetrics.renameDeviceFailure(6);
      } else {
        AmazonAccountPropertyService.this.mAmznAcctMan.setUserData(accountId,
            "com.amazon.dcp.sso.property.deviceemail", deviceEmail);

        // The broadcast carries only the email key, so listeners see just the property that
        // changed.
        Bundle extras = new Bundle();
        extras.putString("com.amazon.dcp.sso.property.deviceemail", deviceEmail);
        UserProperties.sendPropertyChangedBroadcast(AmazonAccountPropertyService.this,
            accountId, extras);

        SSOMetrics.setAccountPropertiesSuccess(SSOMetrics.AccountProperties.DeviceEmail);
      }
    }

    public String getDeviceEmail() throws RemoteException {
      String result = null;
      String accountId = AmazonAccountPropertyService.this.mAmznAcctMan
          .getDevicePrimaryAmazonAccount();
      if (accountId == null) {
        MAPLog.e(AmazonAccountPropertyService.TAG,
            "Could not get the device email because there is no amazon account");
      } else {
        result = AmazonAccountPropertyService.this.mAmznAcctMan.getUserData(
            accountId, "com.amazon.dcp.sso.property.deviceemail");
      }
      return result;
    }
  };

  /**
   * Every client gets the same stub instance.
   */
  public IBinder onBind(Intent intent) {
    MAPLog.i(TAG, "Has been bound to.");
    return this.mAmazonAccountProperty;
  }

  public void onCreate() {
    MAPLog.i(TAG, "Service has started.");
    setContext(this);
  }

  /**
   * Package-visible so another Context can be supplied; the account manager is looked up as a
   * system service under the name "dcp_amazon_account_man" from the wrapping context.
   */
  void setContext(Context context) {
    this.mContext = ServiceWrappingContext.create(context);
    this.mAmznAcctMan = ((AmazonAccountManager) this.mContext
        .getSystemService("dcp_amazon_account_man"));
  }

  public static class AccountChangedReceiver extends BroadcastReceiver {
    /**
     * The work is handed to the shared queue and onReceive returns at once, so account lookups and
     * broadcasts stay off the receiver thread.
     */
    public void onReceive(final Context context, final Intent intent) {
      AmazonAccountPropertyService.THREAD_QUEUE.execute(new Runnable() {
        public void run() {
          AmazonAccountPropertyService.AccountChangedReceiver
              .this.onReceiveImpl(context);
        }
      });
    }

    /**
     * The bundle always holds both keys, set to null when there is no visible toolbar user, and it
     * is sent through forceSendPropertyChangedBroadcast even when the user is null. The account
     * count is then recorded as state: for example, two accounts are recorded as the string "2".
     */
    public void onReceiveImpl(Context context) {
      AmazonAccountManager amznAcctMan = new AmazonAccountManager(context);
      String currentUser = UserProperties.getVisibleToolbarUser(context);
      Bundle bundle = new Bundle();
      if (currentUser == null) {
        bundle.putString("com.amazon.dcp.sso.property.devicename", null);
        bundle.putString("com.amazon.dcp.sso.property.deviceemail", null);
      } else {
        bundle.putString("com.amazon.dcp.sso.property.devicename",
            amznAcctMan.getUserData(currentUser,
                "com.amazon.dcp.sso.property.devicename"));
        bundle.putString("com.amazon.dcp.sso.property.deviceemail",
            amznAcctMan.getUserData(currentUser,
                "com.amazon.dcp.sso.property.deviceemail"));
      }
      UserProperties.forceSendPropertyChangedBroadcast(context, currentUser, bundle);
      SSOMetrics.stateChanged("com.amazon.dcp.sso.numAmazonAccounts", String
          .valueOf(new AmazonAccountManager(context).getAccounts().size()));
    }
  }

  /**
   * Catches only RuntimeException from the caller's onError and onResult and logs it with the
   * caller's package name; a RemoteException still reaches the method that called the wrapper.
   */
  private final class AmazonAccountPropertyResponseWrapper implements
      IAmazonAccountPropertyResponse {
    private final String mCallingPackageName;
    private final IAmazonAccountPropertyResponse mResponse;

    public AmazonAccountPropertyResponseWrapper(
        IAmazonAccountPropertyResponse response) {
      this.mResponse = response;
      // Resolved once, when the wrapper is created during the incoming binder call, so the name is
      // ready for log lines written later from asynchronous callbacks.
      this.mCallingPackageName = ServiceHelper
          .getPackageNameFromUID(AmazonAccountPropertyService.this);
    }

    /**
     * The wrapper is only called from within this service and is never handed out as a binder.
     */
    public IBinder asBinder() {
      return null;
    }

    public void onError(int errorCode, String errorMessage) throws RemoteException {
      try {
        this.mResponse.onError(errorCode, errorMessage);
      } catch (RuntimeException e) {
        MAPLog.e(AmazonAccountPropertyService.TAG, this.mCallingPackageName
            + " caused the following exception in its onError implementation", e);
      }
    }

    public void onResult(Bundle result) throws RemoteException {
      try {
        this.mResponse.onResult(result);
      } catch (RuntimeException e) {
        MAPLog.e(AmazonAccountPropertyService.TAG, this.mCallingPackageName
            + " caused the following exception in its onResult implementation", e);
      }
    }
  }
}
