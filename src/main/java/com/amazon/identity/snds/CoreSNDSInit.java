package com.amazon.identity.snds;

import android.content.Context;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.ThreadUtils;
import com.amazon.identity.snds.messaging.ADMRegistration;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The initializer for SNDS.  This initializes the ADM registration, etc for Apps on the device. 
 * 
 * This initializer is singleton and thread safe.  There is one point of initialization for 
 * all the Apps running on the device.
 *
 */
public class CoreSNDSInit {
    
    /**
     * Get the singleton instance of the CoreSNDSInit object.  A call will always return the same CoreSNDSInit object.
     * @param context used to obtain the application context
     * @return the CoreSNDSInit object
     */
    public static synchronized CoreSNDSInit getInstance(Context context) {
        // The method is synchronized, so only one instance is ever created. The context passed on
        // later calls is ignored.
        if (sTheOneAndOnly == null) {
            sTheOneAndOnly = new CoreSNDSInit(context);
        }
        return sTheOneAndOnly;
    }
    
    /**
     * Initialize all the services required by SNDS and run in the background.  This will only
     * initialize the objects once.  Thus, additional calls to this API will be essentially not do 
     * anything for its life time.
     * 
     * This method will not block and this will also be thread safe.
     */
    public void initialize() {
        
        // getAndSet claims the first call atomically, and every later or concurrent caller sees
        // true. The flag is set before the background work runs, so a failed or unfinished run
        // still counts as initialized.
        if (mInitialized.getAndSet(true)) {
            MAPLog.i(TAG, "SNDS Components already initalized");
        } else {
            
            // The storage lookup, account lookup and ADM registration run off the caller's thread,
            // which keeps initialize from blocking.
            ThreadUtils.submitToBackgroundThread(new Runnable() {
                public void run() {
                    
                    SNDSLinkStatusStorage storage = new SNDSLinkStatusStorage(mContext);
                    
                    MAPAccountManager map = new MAPAccountManager(mContext);
                    
                    // The account the customer is currently signed in with.
                    String account = map.getAccount();

                    // ADM registration happens only when the signed-in account has a social
                    // network link. Otherwise nothing is registered for this lifetime.
                    if (storage.isLinkedToAnySocialNetwork(account)) {
                        ADMRegistration admRegistration = new ADMRegistration(mContext);
                        admRegistration.register();
                    } else {
                        MAPLog.i(TAG, "Customer is not linked to any social network.  Not registering with ADM.");
                    }
                }
            });
            
            
            // This is logged once the work is queued, which may be before it has run.
            MAPLog.i(TAG, "SNDSCore initialized.");
        }
    }
    
    //-----------------------------------Private methods and variables begin----------------------------------
    CoreSNDSInit(Context c) {
        // The application context is kept so the long-lived singleton holds no shorter-lived
        // context such as an Activity.
        mContext = c.getApplicationContext();
        mInitialized = new AtomicBoolean(false);  //initialize with false (not initialized)
    }

    private final AtomicBoolean mInitialized;
    private final Context mContext;
    
    
    private static CoreSNDSInit sTheOneAndOnly;

    private static final String TAG = CoreSNDSInit.class.getName();
}
