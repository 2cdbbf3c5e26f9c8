/*
 * Supplies the two AsyncBoundCall.Call implementations used to query link status and granted
 * permissions from bound services. Each call gives AsyncBoundCall the intent action to bind with.
 * Its makeCall, run there on a background task, wraps the binder in the matching AIDL stub,
 * invokes it with the directed ID and the network's value, and reads the answer out of the
 * returned Bundle. A RemoteException triggers a retry, and after three failed attempts makeCall
 * throws a RuntimeException instead of returning.
 */
package com.amazon.identity.snds;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.identity.snds.api.IHasPermissionsForDirectedId;
import com.amazon.identity.snds.api.IIsAccountLinked;
import com.amazon.identity.snds.api.SNDSConstants;

import java.util.List;

/** Collection of {@link AsyncBoundCall.Call}. */
public final class SNDSCalls {
	/** Creates a call to the link status service. */
	public static AsyncBoundCall.Call<Boolean> isAccountLinkedCall(
			final String directedId,
			final SNDSConstants.SocialNetworkType network) {
		return new IsAccountLinkedCall(directedId, network);
	}
	
	/** Creates a call to the has-permissions service. */
	public static AsyncBoundCall.Call<String[]> hasPermissionsCall(
	        final String directedId,
	        final SNDSConstants.SocialNetworkType network,
			final List<String> permissions) {
		return new HasPermissionsCall(directedId, network, permissions);
	}
	
	private static final class IsAccountLinkedCall implements AsyncBoundCall.Call<Boolean> {
		private final String mDirectedId;
        private final SNDSConstants.SocialNetworkType mNetwork;

		private IsAccountLinkedCall(final String directedId,
                                    final SNDSConstants.SocialNetworkType network) {
		    mDirectedId = directedId;
		    mNetwork = network;
		}

		@Override
		public String getAction() {
			// AsyncBoundCall binds with this action, limited to the caller's own package.
			return "com.amazon.dcp.snds.action.SNDS.link_status.get";
		}

		@Override
		public Boolean makeCall(final IBinder binder) {
			int retryCount = 0;
			// retryCount is incremented before each attempt, so the loop makes exactly three
			// attempts, counted 1, 2 and 3, before falling through to the throw.
			while (retryCount < 3) {
				retryCount++;
				try {
					// A response without an isLinked key reads as false instead of failing.
					return IIsAccountLinked.Stub.asInterface(binder)
								.isAccountLinked(mDirectedId, mNetwork.value())
								.getResponse()
								.getBoolean("isLinked", false);
				} catch (final RemoteException e) {}
			}
			throw new RuntimeException("SNDSLinkStatusService could not be reached.");
		}
	}
	
	private static final class HasPermissionsCall implements AsyncBoundCall.Call<String[]> {
	    private final String mDirectedId;
        private final SNDSConstants.SocialNetworkType mNetwork;
		private final List<String> mPermissions;

		private HasPermissionsCall(final String directedId,
								   final SNDSConstants.SocialNetworkType network,
		                           final List<String> permissions) {
		    mDirectedId = directedId;
		    mNetwork = network;
		    mPermissions = permissions;
		}
		
		@Override
		public String[] makeCall(final IBinder binder) {
			int retryCount = 0;
			// Uses the same three-attempt loop as IsAccountLinkedCall; only RemoteException is
			// retried.
			while (retryCount < 3) {
				retryCount++;
				try {
					final Bundle response =
						IHasPermissionsForDirectedId.Stub.asInterface(binder)
							.hasPermissions(mDirectedId, mNetwork.value(), mPermissions)
							.getResponse();
					
					final boolean hasPermissions =
					        response.getBoolean("hasPermissions", false);
					
					// A null result means every requested permission is held. Otherwise the
					// missingPermissions array is returned, and Bundle gives null for it if that
					// key is absent.
					return hasPermissions ? null :
					    response.getStringArray("missingPermissions");
				} catch (final RemoteException e) {}
			}
			throw new RuntimeException("SNDSLinkStatusService could not be reached.");
		}
		
		@Override
		public String getAction() {
			return "com.amazon.identity.snds.action.SNDS.has_permissions_directedId";
		}
	}
}
