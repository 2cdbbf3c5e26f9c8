package com.amazon.dcp.sso;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.dcp.messaging.MessagingContract;
import com.amazon.dcp.messaging.MessagingHelper;
import com.amazon.dcp.messaging.Response;
import com.amazon.dcp.messaging.TodoV1Message;
import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.RegistrationType;
import com.amazon.identity.auth.device.framework.AmazonIntentService;
import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.platform.setting.PlatformSettings;

import java.util.EnumSet;

public class AccountCredentialsMessageHandler extends AmazonIntentService {
  /**
   * Topic built from type CRED and action DOWNLOAD; items on it are either account renames or ODAC
   * credential downloads.
   */
  public static final String UPDATE_CREDS_TOPIC = MessagingContract
      .convertTypeActionToTopic("CRED", "DOWNLOAD");
  /**
   * Topic built from type NAMS and action GET; items on it cover deregistration, alias (email)
   * changes and other credential updates.
   */
  public static final String MANAGE_CREDS_TOPIC = MessagingContract
      .convertTypeActionToTopic("NAMS", "GET");
  private static final String TAG = AccountCredentialsMessageHandler.class.getName();
  private ServiceWrappingContext mContext;
  private MAPAccountManager mMapAcctMan;
  private CustomerAttributeStore mCustomerAttributeStore;

  public AccountCredentialsMessageHandler() {
    super("AccountCredentialsMessageHandler");
  }

  public void onCreate() {
    super.onCreate();
    setContext(this);
  }

  /**
   * Package-visible so another Context can be supplied; the wrapper is built from the application
   * context, and all three fields are used by the handlers below.
   */
  void setContext(Context context) {
    mContext = ServiceWrappingContext.create(context.getApplicationContext());
    mMapAcctMan = new MAPAccountManager(mContext);
    mCustomerAttributeStore = CustomerAttributeStore.getInstance(mContext);
  }

  /**
   * Routing order matters: under the manage topic the text value "Deregister" is tested before the
   * "key" attribute, so an item that has both is deregistered. Under the download topic any key
   * other than "AccountRenamed", including a missing one, is treated as an ODAC credential.
   */
  protected void protectedOnHandleIntent(Intent intent) {
    MAPLog.i(TAG, "Processing Account Credentials type todo item");
    TodoV1Message todoItem = TodoV1Message.constructMessageFromIntent(intent);
    // No Response is sent here, because there is no parsed item whose id could be answered.
    if (todoItem == null) {
      MAPLog.e(TAG, "Failed to construct TODO message from intent %s",
          intent.getAction());
    } else if (UPDATE_CREDS_TOPIC.equals(todoItem.getTopic())) {
      MAPLog.i(TAG, "UPDATE CREDS TODO");
      if ("AccountRenamed".equals(todoItem.getAttribute("key"))) {
        MAPLog.i(TAG, "Processing account rename TODO item");
        processAccountRenamedMessage(todoItem);
      } else {
        MAPLog.i(TAG, "Processing ODAC credential TODO item");
        processOdacCredentialMessage(todoItem);
      }
    } else if (MANAGE_CREDS_TOPIC.equals(todoItem.getTopic())) {
      MAPLog.i(TAG, "MANAGE CREDS TODO");
      if ("Deregister".equals(todoItem.getTextValue())) {
        MAPLog.i(TAG, "Processing Deregister device TODO message");
        processDeregisterMessage(todoItem);
      } else if ("AliasChange".equals(todoItem.getAttribute("key"))) {
        MAPLog.i(TAG, "Processing device email changed TODO message");
        processEmailAddressChangedMessage(todoItem);
      } else {
        processUpdateCredentialsMessage(todoItem);
      }
    } else {
      MAPLog
          .w(
              TAG,
              "Processing Account Credentials type todo item failed because unrecognized topic was given. Attribute key is %s",
              todoItem.getAttribute("key"));
      // Unknown topics are still answered, with status 101, so the item gets a response.
      doCompletionCallback(todoItem, 101, "Unrecognized topic");
    }
  }

  /**
   * The item is acknowledged with status 1 before any check, so it is answered even when it is
   * ignored or when deregistration later fails; the callback below only logs the outcome.
   */
  protected void processDeregisterMessage(TodoV1Message todoItem) {
    String directedId = todoItem.getAccountId();
    doCompletionCallback(todoItem, 1, "Removing deregister item");
    if (directedId == null) {
      MAPLog.w(TAG, "Ignore deregister TODO message because directedId is null");
    } else if (!this.mMapAcctMan.isAccountRegistered(directedId)) {
      MAPLog
          .w(TAG,
              "Could not deregister because account cannot be found or is already deregistered");
    } else if (PlatformSettings.getInstance(this.mContext).getSettingBoolean(
        "ignore.server.side.deregister", false)) {
      MAPLog.w(TAG, "Ignore Server Side deregister. Returning skipped");
    } else {
      this.mMapAcctMan.deregisterAccount(directedId, new Callback() {
        public void onSuccess(Bundle result) {
          // A result without "booleanResult" is read as false and logged as a failure.
          if (result.getBoolean("booleanResult", false)) {
            MAPLog.i(TAG, "Deregister item was successful");
          } else {
            MAPLog.e(TAG, "Deregister item was unsuccessful");
          }
        }

        public void onError(Bundle result) {
          MAPLog.e(TAG, "Deregister item was unsuccessful");
        }
      });
    }
  }

  /**
   * Nothing is changed on the device; the item is only answered with status 2.
   */
  protected void processUpdateCredentialsMessage(TodoV1Message todoItem) {
    MAPLog.i(TAG, "Account Credentials type todo item is an Update Credentials message");
    doCompletionCallback(todoItem, 2, "Skipped Update Credentials message");
  }

  protected void processAccountRenamedMessage(TodoV1Message todoItem) {
    processCustomerAttributeChangedMessage(todoItem,
        "com.amazon.dcp.sso.property.devicename");
  }

  protected void processEmailAddressChangedMessage(TodoV1Message todoItem) {
    processCustomerAttributeChangedMessage(todoItem,
        "com.amazon.dcp.sso.property.deviceemail");
  }

  /**
   * Shared by the rename and email paths: the attribute named by keyChanged is re-read with
   * ForceRefresh, passing the item's "url" attribute as the request URL, and the response is sent
   * later by the callback from getCallback.
   */
  private void processCustomerAttributeChangedMessage(TodoV1Message todoItem,
      String keyChanged) {
    MAPLog.i(TAG, "Account Credentials type todo item is notifying of a change to key %s",
        keyChanged);
    String directedId = todoItem.getAccountId();
    // Without an account id there is nothing to refresh, so the item is answered with status 200
    // at once.
    if (directedId == null) {
      String errorMessage = String
          .format(
              "Could not get updated customer attributed (%s) because no account exists to rename",
              keyChanged);
      MAPLog.e(TAG, errorMessage);
      doCompletionCallback(todoItem, 200, errorMessage);
    } else {
      Bundle info = new Bundle();
      info.putString("com.amazon.dcp.sso.AddAccount.options.URL",
          todoItem.getAttribute("url"));
      this.mCustomerAttributeStore.getAttribute(directedId, keyChanged,
          getCallback(todoItem), info,
          EnumSet.of(CustomerAttributeStore.GetAttributeOptions.ForceRefresh));
    }
  }

  /**
   * Three cases: an id that is already registered is answered with status 1; a missing id on a
   * device that is already registered is also answered with 1; anything else starts registration
   * using the item's URL, and the response waits for the registration callback.
   */
  protected void processOdacCredentialMessage(TodoV1Message todoItem) {
    MAPLog.i(TAG, "Account Credentials type todo item is an ODAC message");
    String directedId = todoItem.getAccountId();
    if ((directedId != null) && (this.mMapAcctMan.isAccountRegistered(directedId))) {
      MAPLog.i(TAG,
          "The account has already been registered on the device. Acknowlege as success.");
      doCompletionCallback(todoItem, 1, "Account added");
    } else if ((directedId == null) && (this.mMapAcctMan.isDeviceRegistered())) {
      MAPLog
          .i(TAG,
              "The TODO does not contain directedId and the device is already registered. Assuming the account was already registered successfully");
      doCompletionCallback(todoItem, 1, "Account added");
    } else {
      Bundle options = new Bundle();
      options.putString("com.amazon.dcp.sso.AddAccount.options.URL",
          todoItem.getAttribute("url"));
      // The account is added as a secondary account rather than as the device's primary one.
      options.putBoolean("com.amazon.dcp.sso.AddAccount.options.AddAsSecondary", true);
      this.mMapAcctMan.registerAccount(RegistrationType.WITH_EXPLICIT_URL,
          options, getCallback(todoItem));
    }
  }

  private void doCompletionCallback(TodoV1Message todoItem, int statusCode,
      String responseDescription) {
    MAPLog.i(TAG, "Response: " + todoItem.getTopic() + " status: " + statusCode
        + " descrp: " + responseDescription);
    Response response = new Response(todoItem.getId(), statusCode, responseDescription);
    MessagingHelper.respondTo(this, response);
  }

  /**
   * Success is counted only when the result holds both "authAccount" and "accountType"; a success
   * bundle missing either one, and every error, answers with status 200 and "AddAccount failed".
   */
  private Callback getCallback(final TodoV1Message todoItem) {
    return new Callback() {
      public void onSuccess(Bundle result) {
        boolean accountCreated = (result.containsKey("authAccount"))
            && (result.containsKey("accountType"));
        if (accountCreated) {
          AccountCredentialsMessageHandler.this.doCompletionCallback(todoItem, 1,
              "Account added");
        } else {
          MAPLog.e(AccountCredentialsMessageHandler.TAG,
              "Got callback success but the registration does not seem to be successful.");
          AccountCredentialsMessageHandler.this.doCompletionCallback(todoItem, 200,
              "AddAccount failed");
        }
      }

      public void onError(Bundle result) {
        AccountCredentialsMessageHandler.this.doCompletionCallback(todoItem, 200,
            "AddAccount failed");
      }
    };
  }
}
