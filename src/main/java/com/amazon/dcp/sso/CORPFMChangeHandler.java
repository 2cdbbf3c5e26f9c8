/*
 * Keeps an account's COR/PFM values current by handing every request to CorPfmLogic. Bound clients
 * use Transport, which answers synchronously: it resolves the account to a directed id, checks the
 * caller and returns a Bundle. Intents reach onStartCommand, which wraps each action in a Runnable
 * and queues it on a shared executor, so the work never runs inline. The nested listeners do none
 * of the work themselves: each one points an intent at this service and starts it. Commands that
 * were built from a downloaded Message report the outcome back through callbackMessaging.
 */
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.dcp.messaging.Message;
import com.amazon.dcp.messaging.MessagingHelper;
import com.amazon.dcp.messaging.Response;
import com.amazon.identity.auth.attributes.CORPFMResponse;
import com.amazon.identity.auth.attributes.CorPfmLogic;
import com.amazon.identity.auth.device.framework.AmazonIntentService;
import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.framework.Tracer;
import com.amazon.identity.auth.device.framework.Value;
import com.amazon.identity.auth.device.utils.AccountConstants;
import com.amazon.identity.auth.device.utils.BackwardsCompatiabilityHelper;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.SecurityHelpers;
import com.amazon.identity.snds.api.ReturnValueOrError;

import java.util.concurrent.ExecutorService;

public class CORPFMChangeHandler extends Service  {
    private static final String TAG = CORPFMChangeHandler.class.getName();
    private CorPfmLogic mCorPfmLogic;
    /**
     * Created around this service when the object is constructed; every system-service lookup,
     * directed-id resolution and caller check below goes through it.
     */
    private Context mContext = ServiceWrappingContext.create(this);
    /**
     * Stays null until onCreate fetches it from the "dcp_single_threaded_executor" system service;
     * every command that onStartCommand builds is queued here.
     */
    private ExecutorService mCorPfmQueue;
    private Transport mTransport = new Transport();

    /**
     * The binder returned from onBind. The account-name variants first resolve a directed id and
     * then delegate to the directed-id variants. The two pairs differ only in the CorPfmLogic
     * call: fetchCorPfmIfNotSet for fetch, fetchCorPfm for refetch.
     */
    public class Transport extends ICorPfmFetcher.Stub {

        @Override
        public ReturnValueOrError fetchCorPfm(String accountType,
                String accountName) throws RemoteException {
            final String directedId = BackwardsCompatiabilityHelper.getDirectedId(mContext, accountType, accountName);
            // A null directed id means no matching account. toResponse(null) then returns a Bundle
            // with neither key, so the client gets an empty reply instead of an exception.
            if (null == directedId) {
                MAPLog.e(TAG, "Could not refetch CorPfm because the given Android Account cannot be found");
                return toResponse(null);
            }

            return fetchCorPfmByDirectedId(directedId);
        }

        @Override
        public ReturnValueOrError fetchCorPfmByDirectedId(String directedId) throws RemoteException {
            final Tracer tracer = Tracer.getNewTracer("CORPFMChangeHandler:fetchCorPfmByDirectedId");
            try {
                // Runs before any lookup, so a caller it rejects never starts a fetch. If it
                // throws a RuntimeException, the catch logs and rethrows it, and finally still
                // closes the tracer.
                SecurityHelpers.checkCaller(mContext);
                final CORPFMResponse corPfm = mCorPfmLogic.fetchCorPfmIfNotSet(directedId, tracer);
                return toResponse(corPfm);
            } catch (final RuntimeException ex) {
                MAPLog.e(TAG, "Internal Error in COR/PFM handler", ex);
                throw ex;
            } finally {
                tracer.finishTrace();
            }
        }

        @Override
        public ReturnValueOrError refetchCorPfm(String accountType, String accountName) throws RemoteException {
            final String directedId = BackwardsCompatiabilityHelper.getDirectedId(mContext, accountType, accountName);
            if (null == directedId) {
                MAPLog.e(TAG, "Could not refetch CorPfm because the given Android Account cannot be found");
                return toResponse(null);
            }

            return refetchCorPfmByDirectedId(directedId);
        }

        @Override
        public ReturnValueOrError refetchCorPfmByDirectedId(String directedId) throws RemoteException {
            final Tracer tracer = Tracer.getNewTracer("CORPFMChangeHandler:refetchCorPfmByDirectedId");
            try {
                SecurityHelpers.checkCaller(mContext);
                // Always fetches, even when values are already stored; this is the only difference
                // from fetchCorPfmByDirectedId.
                final CORPFMResponse corPfm = mCorPfmLogic.fetchCorPfm(directedId, tracer);
                return toResponse(corPfm);
            } catch (final RuntimeException ex) {
                MAPLog.e(TAG, "Internal Error in COR/PFM handler", ex);
                throw ex;
            } finally {
                tracer.finishTrace();
            }
        }

        /**
         * Both keys are present only when corPfm is non-null, and they carry values only when the
         * confidence is CUSTOMER_PROVIDED. Example: a response with confidence CUSTOMER_PROVIDED
         * and COR "X" gives cor.key="X". The same response with any other confidence gives
         * cor.key=null and pfm.key=null.
         */
        private ReturnValueOrError toResponse(final CORPFMResponse corPfm) {
            final Bundle response = new Bundle();
            if (corPfm != null) {
                String cor = null;
                String pfm = null;
                if (corPfm.getComputationConfidenceValue() == CORPFMResponse.ComputationConfidenceValue.CUSTOMER_PROVIDED) {
                    cor = corPfm.getCOR();
                    pfm = corPfm.getPFM();
                }
                response.putString("cor.key", cor);
                response.putString("pfm.key", pfm);
            }
            return new ReturnValueOrError(response);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onStartCommand dereferences mCorPfmQueue, so this assignment must happen first; the
        // service lifecycle calls onCreate before any start command.
        mCorPfmQueue = (ExecutorService)mContext.getSystemService("dcp_single_threaded_executor");
        mCorPfmLogic = CorPfmLogic.getInstance(mContext);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Only this action receives the binder. A bind with any other action gets null, and the
        // client is given no interface.
        if ("com.amazon.dcp.sso.action.FETCH_COR_PFM".equals(intent.getAction())) {
            return mTransport.asBinder();
        }
        else {
            return null;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Under START_STICKY the system can restart the service with a null intent; that case
        // queues nothing.
        if (intent != null) {
            // Built for every action, but only the DOWNLOAD.CPFM branch uses it. There the command
            // takes its directed id from the message's account id and later answers that message.
            final Message message = Message.constructMessageFromIntent(intent);
            final String action = intent.getAction();
            if ("com.amazon.dcp.messaging.topic.V1.DOWNLOAD.CPFM".equals(action)) {
                mCorPfmQueue.execute(new FetchCorPfmCommand(message));
            }
            else if ("com.amazon.dcp.sso.action.FETCH_CHANGED_COR_PFM".equals(action)) {
                // Null when the intent has neither a directed id nor both an account name and
                // type. The queued command then logs and stops.
                final String directedId = getDirectedIdFromIntent(intent);
                mCorPfmQueue.execute(new FetchCorPfmCommand(directedId));
            }
            //Sent by AmazonAccountAddedListener
            else if ("com.amazon.dcp.sso.action.FETCH_COR_PFM_IF_NOT_POPULATED".equals(action)) {
                final String directedId = getDirectedIdFromIntent(intent);
                mCorPfmQueue.execute(new FetchCorPfmIfNotPopulatedCommand(directedId));
            }
            //This will be through the internal listening of the account removed intent
            else if ("com.amazon.dcp.sso.action.NOTIFY_IF_NO_AMAZON_ACCOUNT".equals(action)) {
                mCorPfmQueue.execute(new RefreshDeviceDefaultCorPfmCommand());
            }
            else if ("com.amazon.dcp.sso.action.SET_COR_PFM".equals(action)) {
                mCorPfmQueue.execute(new SetCorPfmCommand(intent));
            }
            else {
                MAPLog.e(TAG, "Cannot handle unknown intent " + intent.getAction());
            }
        }
        // Asks the system to recreate the service after it is killed, which is why the null-intent
        // check above is needed.
        return START_STICKY;
    }

    /**
     * An absent extra leaves its Value null, while a present extra, even one holding a null
     * string, becomes a Value. The two cases therefore reach setCORPFM as different arguments.
     */
    public void setCORPFMFromIntent(final Intent intent) {
        String directedId = intent.getStringExtra("cor.pfm.directedid");
        if (null == directedId) {
            // Fallback when there is no directed-id extra: the Account parcelable is resolved
            // through BackwardsCompatiabilityHelper, and a null result is caught by the check
            // below.
            final Account account = intent.getParcelableExtra("cor.pfm.account");
            directedId = BackwardsCompatiabilityHelper.getDirectedId(mContext, account);
        }

        if (null == directedId) {
            MAPLog.e(TAG, "Cannot set COR/PFM to a null account");
        }
        else {
            Value<String> cor = null;
            if (intent.hasExtra("com.amazon.dcp.sso.property.account.cor")) {
                cor = new Value<String>(intent.getStringExtra("com.amazon.dcp.sso.property.account.cor"));
            }

            Value<String> pfm = null;
            if (intent.hasExtra("com.amazon.dcp.sso.property.account.pfm")) {
                pfm = new Value<String>(intent.getStringExtra("com.amazon.dcp.sso.property.account.pfm"));
            }
            mCorPfmLogic.setCORPFM(directedId, cor, pfm);
        }
    }

    /**
     * Prefers the explicit directed-id extra. Otherwise it builds an Account only when both name
     * and type are present, and returns null when neither route yields an id.
     */
    private String getDirectedIdFromIntent(final Intent intent) {
        String directedId = intent.getStringExtra("com.amazon.dcp.sso.extra.account.directed_id");
        if (directedId == null) {
            final String accountName = intent.getStringExtra("com.amazon.dcp.sso.extra.account.name");
            final String accountType = intent.getStringExtra("com.amazon.dcp.sso.extra.account.type");
            if (accountName != null && accountType != null) {
                final Account account = new Account(accountName, accountType);
                directedId = BackwardsCompatiabilityHelper.getDirectedId(mContext, account);
            }
        }
        return directedId;
    }

    /**
     * Callback messaging.
     *
     * @param message The message to respond to with the cor pfm result.
     * @param corPfm The CORPFM result, or NULL if it failed.
     */
    public void callbackMessaging(final Message message, final CORPFMResponse corPfm) {
        // Commands built from a directed id carry no message, so there is nothing to answer.
        if (message == null) {
            return;
        }
        Response response;

        // A null result covers a failed fetch, a missing directed id and a fetch that threw,
        // because FetchCorPfmCommand passes its initial null in every one of those cases.
        if (corPfm == null) {
            MAPLog.e(TAG, "Notifying todo that fetching COR/PFM was unsuccessful.");
            response = new Response(message.getId(), 200, "COR/PFM was not changed");
        }
        else {
            response = new Response(message.getId(), 1, "Changed COR/PFM");
        }
        MessagingHelper.respondTo(this, response);
    }

    private class SetCorPfmCommand implements Runnable {
        private final Intent mIntent;

        public SetCorPfmCommand(final Intent intent) {
            mIntent = intent;
        }

        @Override
        public void run() {
            setCORPFMFromIntent(mIntent);
        }
    }

    /**
     * Queued for the NOTIFY_IF_NO_AMAZON_ACCOUNT action, which AmazonAccountRemovedListener sets.
     * It refreshes the values stored under the anonymous account constant.
     */
    private class RefreshDeviceDefaultCorPfmCommand implements Runnable {
        @Override
        public void run() {
            final Tracer tracer = Tracer.getNewTracer("CORPFMChangeHandler:refreshDeviceDefaultCorPfm");
            try {
                //Always fetch, even if already set
                mCorPfmLogic.fetchCorPfm(AccountConstants.AmazonAccountInformation.ANONYMOUS_ACCOUNT, tracer);
            } finally {
                tracer.finishTrace();
            }
        }
    }

    private class FetchCorPfmCommand implements Runnable {
        private final Message mMessage;
        private final String mDirectedId;

        public FetchCorPfmCommand(final String directedId) {
            mDirectedId = directedId;
            mMessage = null;
        }

        /**
         * Takes the directed id from the message's account id. A message without one leads to the
         * null-id branch in run, which still sends a reply.
         */
        public FetchCorPfmCommand(final Message message) {
            mDirectedId = message.getAccountId();
            mMessage = message;
        }

        @Override
        public void run() {
            final Tracer tracer = Tracer.getNewTracer("CORPFMChangeHandler:fetchCorPfm");
            CORPFMResponse corpfm = null;
            try {
                if (null == mDirectedId) {
                    MAPLog.e(TAG, "Cannot run command " + FetchCorPfmCommand.class.getSimpleName() + " because we got no directed Id");
                    return;
                }

                corpfm = mCorPfmLogic.fetchCorPfm(mDirectedId, tracer);
            } finally {
                // Runs in finally, so the message is answered even after the early return or an
                // exception from fetchCorPfm; in those cases corpfm is still null.
                tracer.finishTrace();
                callbackMessaging(mMessage, corpfm);
            }
        }
    }

    private class FetchCorPfmIfNotPopulatedCommand implements Runnable {
        private final String mDirectedId;

        public FetchCorPfmIfNotPopulatedCommand(final String directedId) {
            mDirectedId = directedId;
        }

        @Override
        public void run() {
            // The check comes before the tracer is created, so the early return leaves nothing to
            // close.
            if (null == mDirectedId) {
                MAPLog.e(TAG, "Cannot run command " + FetchCorPfmIfNotPopulatedCommand.class.getSimpleName() + " because we got no directed Id");
                return;
            }

            final Tracer tracer = Tracer.getNewTracer("CORPFMChangeHandler:fetchCorPfmIfNotPopulated");
            try {
                mCorPfmLogic.fetchCorPfmIfNotSet(mDirectedId, tracer);
            } finally {
                tracer.finishTrace();
            }
        }
    }

    /**
     * Forwards a server change notification by pointing the same intent at CORPFMChangeHandler.
     * Its action and extras are kept, so onStartCommand can choose the branch and rebuild the
     * Message from them.
     */
    public static class ServerCORPFMChangedListener extends AmazonIntentService {

        public ServerCORPFMChangedListener() {
            super(ServerCORPFMChangedListener.class.getName());    
        }
        
        @Override 
        protected void protectedOnHandleIntent(Intent intent) {
            MAPLog.i(ServerCORPFMChangedListener.class.getName(), "Server notified device that COR/PFM changed");
            intent.setClassName(this, CORPFMChangeHandler.class.getName());
            this.startService(intent);
        }
         
    }

    public static class AmazonAccountRemovedListener extends BroadcastReceiver {
        public AmazonAccountRemovedListener() {
        }

        @Override
        public void onReceive(final Context ctx, final Intent intent) {
            MAPLog.i(AmazonAccountRemovedListener.class.getName(), "Received amazon account removed notification: Fetching default COR / PFM details.");
            // Overwrites the received action so that onStartCommand queues
            // RefreshDeviceDefaultCorPfmCommand, which reads no extras.
            intent.setAction("com.amazon.dcp.sso.action.NOTIFY_IF_NO_AMAZON_ACCOUNT");
            intent.setClassName(ctx, CORPFMChangeHandler.class.getName());
            ctx.startService(intent);
        }
    }

    public static class AmazonAccountAddedListener extends BroadcastReceiver {
        public AmazonAccountAddedListener() {
        }

        @Override
        public void onReceive(final Context ctx, final Intent intent) {
            MAPLog.i(AmazonAccountAddedListener.class.getName(), "Received amazon account added notification: Fetching COR / PFM details.");
            // A new intent carrying copies of the broadcast's extras, from which
            // getDirectedIdFromIntent can read a directed id or an account name and type.
            final Intent fetchCorPfmIntent = new Intent("com.amazon.dcp.sso.action.FETCH_COR_PFM_IF_NOT_POPULATED");
            fetchCorPfmIntent.putExtras(intent);
            fetchCorPfmIntent.setClassName(ctx, CORPFMChangeHandler.class.getName());
            ctx.startService(fetchCorPfmIntent);
        }

    }
 }
