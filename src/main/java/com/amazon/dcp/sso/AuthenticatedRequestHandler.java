/*
 * Produces authentication material for outgoing requests and signs raw byte buffers with the
 * device's account credentials, for callers that reach it over Binder. Each Transport method
 * checks the caller with SecurityHelpers.checkCaller and then hands off to the outer class, which
 * applies its own package rules: the endpoint blacklist for request signing and the package
 * allowlist for corpus signing. Before any signing, the outer methods call
 * ensureCredentialsSynchronouslyPopulated and read the outcome from an AtomicReference that the
 * success or failure callback fills. A null directed id selects the anonymous credentials store,
 * and a non-null one that doesAccountExist rejects gets an error result. Results come back as
 * ReturnValueOrError, either carrying a Bundle or a numeric code with a message.
 */
package com.amazon.dcp.sso;

import android.content.Context;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.accounts.RegisterAccountHelper;
import com.amazon.identity.auth.device.api.AuthenticationType;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.TokenManagement;
import com.amazon.identity.auth.device.credentials.AccountCredentials;
import com.amazon.identity.auth.device.credentials.AccountCredentialsHolder;
import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.framework.TrustedPackageManager;
import com.amazon.identity.auth.device.storage.AnonymousCredentialsStore;
import com.amazon.identity.auth.device.utils.BackwardsCompatiabilityHelper;
import com.amazon.identity.auth.device.utils.BundleUtils;
import com.amazon.identity.auth.device.utils.DebugHelpers;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.SecurityHelpers;
import com.amazon.identity.auth.device.utils.StringHelpers;
import com.amazon.identity.auth.device.utils.TimeUtil;
import com.amazon.identity.auth.request.AuthenticatedRequestHelpers;
import com.amazon.identity.kcpsdk.auth.RequestSigner;
import com.amazon.identity.kcpsdk.common.HttpVerb;
import com.amazon.identity.kcpsdk.common.WebRequest;
import com.amazon.identity.snds.api.ReturnValueOrError;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/**
 * A caller obtains the binder from getIBinder; the public methods can also be called directly
 * in-process, and those paths skip checkCaller.
 */
public class AuthenticatedRequestHandler
{

	private static final String TAG = AuthenticatedRequestHandler.class.getName();

	/**
	 * Consulted only by verifyRequestAndSignCorpus, and only when the call does not come from this
	 * process.
	 */
	private static final Set<String> PACKAGES_ALLOWED_TO_SIGN_CORPUS = new HashSet<String>();
	static
	{
		PACKAGES_ALLOWED_TO_SIGN_CORPUS.addAll(Arrays.asList(new String[] {
				"com.amazon.dcp",
				"com.amazon.sso",
				"com.amazon.tcomm",
				"com.amazon.tcomm.tests",
				"com.amazon.device.messaging",
				"com.amazon.device.ota",
				"com.amazon.device.settings",
				"com.amazon.device.sync",
				"com.amazon.map.sample.one",
		}));
	}

	/**
	 * Ties a URI pattern to the only packages that may get credentials for URIs it matches.
	 */
	private static final class BlackListInfo
	{
		public final Pattern uriRegex;
		private final Set<String> mPackagesThatOwnUris;

		/**
		 * The regex is compiled once, when ENDPOINT_BLACK_LIST is built, not on every request.
		 */
		public BlackListInfo(final String givenUriRegex, final String... packagesThatOwnUris)
		{
			uriRegex = Pattern.compile(givenUriRegex);

			mPackagesThatOwnUris = new HashSet<String>();
			mPackagesThatOwnUris.addAll(Arrays.asList(packagesThatOwnUris));
		}

		public boolean matchesUrl(final String uri)
		{
			// matches() must cover the whole URI string, so each pattern needs its leading and
			// trailing .* to match a segment anywhere in the URI.
			return uriRegex.matcher(uri).matches();
		}

		/**
		 * Every calling package must be an owner: for a caller sharing a UID across packages, one
		 * package outside the set is enough to refuse. An empty array passes, because containsAll
		 * of an empty list is true.
		 */
		public boolean isAllowedPackage(final String[] pkgList)
		{
			if (pkgList == null)
			{
				// An unknown caller package list counts as not allowed.
				return false;
			}
			else
			{
				return mPackagesThatOwnUris.containsAll(Arrays.asList(pkgList));
			}
		}
	}

	/**
	 * The entries are checked in order, and a URI matching several entries must satisfy the owner
	 * set of each one it matches. The lookahead in the second pattern keeps syncMetaData paths
	 * from matching it at all.
	 */
	private static final List<BlackListInfo> ENDPOINT_BLACK_LIST = Arrays.asList(new BlackListInfo[] {
			new BlackListInfo(".*/FirsProxy/.*", "com.amazon.sso"), // only SSO is allowed to talk to FIRS

			new BlackListInfo(".*/FionaTodoListProxy/(?!syncMetaData).*",
					"com.amazon.dcp", "com.amazon.device.messaging"), // only DCP and device messaging may talk to Fiona (syncMetaData is open)

			new BlackListInfo(".*/DeviceEventProxy/.*", "com.amazon.dcp"), // Only DCP is allowed to talk to Device Event Service

			new BlackListInfo(".*device-messaging-na\\..*", "com.amazon.dcp", "com.amazon.device.messaging"), // only DCP and device messaging may talk to device messaging endpoints
	});

	/**
	 * Two minutes, which is 120000 ms, passed to TokenManagement.getValue as the wait limit for
	 * the OAuth access token.
	 */
	private static final long OAUTH_TIMEOUT_LENGTH_MS = TimeUtil.fromMinutesTo(2,
			TimeUnit.MILLISECONDS);

	/**
	 * The Binder-facing stub. The account-name overloads map to their directed-id forms, which do
	 * the caller check.
	 */
	public class Transport extends IRequestAuthenticationMethod.Stub
	{
		private final TrustedPackageManager mTrustedPackageManager;

		Transport(final ServiceWrappingContext context)
		{
			mTrustedPackageManager = new TrustedPackageManager(context);
		}

		/**
		 * Both account fields null means the anonymous credentials path. If only one is null, the
		 * account lookup is still tried.
		 */
		@Override
		public ReturnValueOrError getAuthenticationParametersForRequest(String authenticationType,
				String androidAccountType, String androidAccountName, Uri serviceUri, String verb,
				Map headers, byte[] body) throws RemoteException
		{
			if ((androidAccountType == null) && (androidAccountName == null))
			{
				return getAuthenticationParametersForRequestByDirectedId(authenticationType, null,
						serviceUri, verb, headers, body);
			}
			else
			{
				final String directedId =
						BackwardsCompatiabilityHelper.getDirectedId(mContext, androidAccountType,
								androidAccountName);

				if (directedId == null)
				{
					MAPLog.e(
							TAG,
							"Could not get authentication parameters because given Android account cannot be found");
					// Reported with the same code that every missing-credentials case uses.
					return createNoCredentialsError("Could not get authentication parameters because given Android account cannot be found");
				}
				else
				{
					return getAuthenticationParametersForRequestByDirectedId(authenticationType,
							directedId, serviceUri, verb, headers, body);
				}
			}
		}

		@Override
		public ReturnValueOrError getAuthenticationParametersForRequestByDirectedId(
				String authenticationType, String directedId, Uri serviceUri, String verb,
				Map headers, byte[] body) throws RemoteException
		{
			try
			{
				DebugHelpers.printCallingPackage(mContext,
						"getAuthenticationParametersForRequestByDirectedId", null);

				String callingProcessName = getCallingProcessName();
				// The formatted string is not used or logged.
				String.format("%s wants to use device credentials to call %s",
						callingProcessName, serviceUri.getPath());

				// This check runs before any package blacklist or credentials work, so a rejected
				// caller reaches none of it.
				SecurityHelpers.checkCaller(mTrustedPackageManager);

				return AuthenticatedRequestHandler.this.getAuthenticationParametersForRequest(
						authenticationType, directedId, serviceUri, verb, headers, body);

			}
			catch (RuntimeException e)
			{
				// Logged here so the failure shows up in this process before the exception
				// propagates back through the Binder call.
				MAPLog.e(TAG,
						"Unhandled exception in AuthenticatedRequestHandler.Transport: ",
						e);
				throw e;
			}
		}

		@Override
		public ReturnValueOrError signCorpus(final String requestedAlgorithm,
				final String androidAccountType, final String androidAccountName,
				final byte[] corpus) throws RemoteException
		{
			// The same null-account rule as the request path, ending in the directed-id form.
			if ((androidAccountType == null) && (androidAccountName == null))
			{
				return signCorpusByDirectedId(requestedAlgorithm, null, corpus);
			}
			else
			{
				final String directedId =
						BackwardsCompatiabilityHelper.getDirectedId(mContext, androidAccountType,
								androidAccountName);

				if (directedId == null)
				{
					MAPLog.e(TAG,
							"Could not sign corpus because given Android account cannot be found");
					return createNoCredentialsError("Could not sign corpus because given Android account cannot be found");
				}
				else
				{
					return signCorpusByDirectedId(requestedAlgorithm, directedId, corpus);
				}
			}
		}

		@Override
		public ReturnValueOrError signCorpusByDirectedId(final String requestedAlgorithm,
				final String directedId, final byte[] corpus)
				throws RemoteException
		{
			DebugHelpers.printCallingPackage(mContext, "signCorpusByDirectedId", null);

			String callingProcessName = getCallingProcessName();
			MAPLog.i(TAG,
					String.format("%s wants to sign SSO to sign a corpus", callingProcessName));

			SecurityHelpers.checkCaller(mTrustedPackageManager);

			// On top of checkCaller, this also applies PACKAGES_ALLOWED_TO_SIGN_CORPUS.
			return verifyRequestAndSignCorpus(requestedAlgorithm, directedId, corpus);
		}

		@Override
		public String getAdpToken(String androidAccountType, String androidAccountName)
				throws RemoteException
		{
			if ((androidAccountType == null) && (androidAccountName == null))
			{
				return getAdpTokenByDirectedId(null);
			}
			else
			{
				String directedId =
						BackwardsCompatiabilityHelper.getDirectedId(mContext, androidAccountType,
								androidAccountName);

				if (directedId == null)
				{
					MAPLog.e(TAG,
							"Could not get ADP token because given Android account cannot be found");
					// Unlike the other overloads, an unknown account gives a plain null and not an
					// error object, because the result is a String.
					return null;
				}
				else
				{
					return getAdpTokenByDirectedId(directedId);
				}
			}
		}

		@Override
		public String getAdpTokenByDirectedId(final String directedId)
				throws RemoteException
		{
			DebugHelpers.printCallingPackage(mContext, "getAdpTokenByDirectedId", null);

			String callingProcessName = getCallingProcessName();
			MAPLog.i(TAG,
					String.format("%s is asking for an accounts ADP Token", callingProcessName));

			SecurityHelpers.checkCaller(mTrustedPackageManager);

			return AuthenticatedRequestHandler.this.getAdpToken(directedId);
		}

		/**
		 * Used only for log text. Falls back to the calling pid, formatted with Locale.US so the
		 * digits are ASCII, when no process name is found.
		 */
		private String getCallingProcessName()
		{
			String processName = SecurityHelpers.getCallingProcessName(mContext);

			if (processName == null)
			{
				processName = String.format(Locale.US, "Unknown (%d)",
						Binder.getCallingPid());
			}

			return processName;
		}

	}

	private final RegisterAccountHelper mRegHelper;
	private final AmazonAccountManager mAmznAcctMan;
	private final ServiceWrappingContext mContext;
	private final Transport mTransport;
	private final TokenManagement mTokenMan;

	/**
	 * The three services are looked up by name through the wrapping context and cast. The
	 * Transport is built after mContext is set, because its constructor receives that context.
	 */
	public AuthenticatedRequestHandler(final Context context)
	{
		mContext = ServiceWrappingContext.create(context);
		mRegHelper = (RegisterAccountHelper) mContext.getSystemService("dcp_account_register_helper");
		mAmznAcctMan = (AmazonAccountManager) mContext.getSystemService("dcp_amazon_account_man");
		mTokenMan = (TokenManagement) mContext.getSystemService("dcp_token_mangement");

		mTransport = new Transport(mContext);
	}

	public final IBinder getIBinder()
	{
		return mTransport.asBinder();
	}

	/**
	 * A call from this process skips the allowlist. Otherwise a null package list is refused, and
	 * any package list that isPkgsWhitelisted rejects gets code 3.
	 */
	public ReturnValueOrError verifyRequestAndSignCorpus(final String requestedAlgorithm,
			final String directedId, final byte[] corpus)
	{
		ReturnValueOrError retVal;

		final String[] pkgList = getPkgList(mContext);

		boolean permitted;

		if (isSelfCalling())
		{
			permitted = true;
		}
		else if (pkgList == null)
		{
			permitted = false;
		}
		else
		{
			permitted = SecurityHelpers.isPkgsWhitelisted(Arrays.asList(pkgList),
					PACKAGES_ALLOWED_TO_SIGN_CORPUS);

			if (!permitted)
			{
				MAPLog.e(
						TAG,
						String.format(
								"Packages %s are not allowed to sign corpuses because they have not been whitelisted",
								StringHelpers.join(",", pkgList)));
			}
		}

		if (!permitted)
		{
			retVal = new ReturnValueOrError(
					3,
					"Your package is not whitelisted to be able to sign corpuses");
		}
		else
		{
			// Starts as null, so if neither callback runs before
			// ensureCredentialsSynchronouslyPopulated returns, the method returns null.
			final AtomicReference<ReturnValueOrError> retValRef = new AtomicReference<ReturnValueOrError>(
					null);

			// Credentials must be populated before signCorpus reads them. The result is read right
			// after this call, which relies on the callback having run by then.
			mRegHelper.ensureCredentialsSynchronouslyPopulated(
					mContext, new RegisterAccountHelper.FetchCredentialsCallback()
					{

						@Override
						public void success()
						{
							final ReturnValueOrError val = signCorpus(requestedAlgorithm, directedId,
									corpus);

							retValRef.set(val);
						}

						@Override
						public void failure()
						{
							retValRef.set(new ReturnValueOrError(2,
									"SSO Could not fetch credentials"));
						}

					});

			retVal = retValRef.get();
		}

		return retVal;
	}

	/**
	 * Signs with no package check of its own. A null directedId signs with the anonymous
	 * credentials, and an id that doesAccountExist rejects returns code 2 without building a
	 * signer.
	 */
	public ReturnValueOrError signCorpus(final String requestedAlgorithm, final String directedId,
			final byte[] corpus)
	{
		final ReturnValueOrError retVal;

		if ((directedId != null) && (!mAmznAcctMan.doesAccountExist(directedId)))
		{
			retVal = new ReturnValueOrError(2,
					"SSO Currently does not have credentials because the account does not exist");
		}
		else
		{
			final RequestSigner curRequestSigner = constructRequestSigner(mContext, directedId);
			// Corpus signing never uses legacy authentication
			curRequestSigner.setUseLegacyAuthentication(false);

			MAPLog.i(
					TAG,
					"The caller of signCorpus passed in algorithm: "
							+ requestedAlgorithm);
			// The requested algorithm is ignored when it does not match the current key
			if (!curRequestSigner.getAdpAlgorithm().startsWith(requestedAlgorithm))
			{
				String.format(
						"The algorithm : %s passed in was ignored because it is imcompitable with current key. The actual algorithm is %s.",
						requestedAlgorithm, curRequestSigner.getAdpAlgorithm());
			}

			// On success, the bundle holds the ADP token under "token" and the Base64 signature of
			// the corpus under "digest".
			Bundle resultBundle = new Bundle();

			String accessToken = curRequestSigner.getAdpToken();
			String signature = curRequestSigner.signBufferAsBase64(corpus);

			// A signer whose credentials are incomplete yields null here, and that case becomes an
			// error rather than a half-filled bundle.
			if ((accessToken == null) || (signature == null))
			{

				retVal = new ReturnValueOrError(2,
						"The corpus could not properly be signed because there appears to be invalid credentials");
			}
			else
			{

				resultBundle.putString("token", accessToken);
				resultBundle.putString("digest", signature);

				retVal = new ReturnValueOrError(resultBundle);
			}
		}

		return retVal;
	}

	/**
	 * Returns the token of the resolved credentials, or null when population fails or neither
	 * callback ran. Unlike the signing paths, it does not check doesAccountExist first.
	 */
	public String getAdpToken(final String directedId)
	{

		final AtomicReference<String> retVal = new AtomicReference<String>(null);

		mRegHelper.ensureCredentialsSynchronouslyPopulated(mContext,
				new RegisterAccountHelper.FetchCredentialsCallback()
				{

					@Override
					public void success()
					{
						final AccountCredentials acctCreds = getCredentialsForAccount(mContext,
								directedId);

						retVal.set(acctCreds.getToken());

					}

					@Override
					public void failure()
					{
						MAPLog.e(TAG, "SSO could not populate credentials");
						retVal.set(null);
					}
				});

		return retVal.get();
	}

	/**
	 * Runs in three stages: the blacklist check (skipped for self calls), building a WebRequest
	 * from the arguments, and dispatching on authenticationType once credentials are populated.
	 */
	public ReturnValueOrError getAuthenticationParametersForRequest(final String authenticationType,
			final String directedId, final Uri serviceUri, final String verb, final Map headers,
			final byte[] body)
	{
		final boolean blackListed;

		if (!isSelfCalling())
		{
			final String serviceUriString = serviceUri.toString();

			// Checking black list
			String[] callingPackages = null;

			boolean wasFound = false;
			for (final BlackListInfo blacklistInfo : ENDPOINT_BLACK_LIST)
			{
				if (blacklistInfo.matchesUrl(serviceUriString))
				{
					if (callingPackages == null)
					{
						callingPackages = getPkgList(mContext);
					}

					// The first matched entry that refuses the caller ends the loop, since one
					// refusal is enough to block the request.
					if (!blacklistInfo.isAllowedPackage(callingPackages))
					{
						MAPLog.e(
								TAG,
								String.format(
										"Endpoint %s is not a valid request for Device Credentials because it conflicts with the black list filter %s",
										serviceUriString, blacklistInfo.uriRegex.pattern()));
						wasFound = true;
						break;
					}
				}
			}

			blackListed = wasFound;
		}
		else
		{
			blackListed = false;
		}

		ReturnValueOrError retVal;

		if (blackListed)
		{
			// Uses code 3, the same code as a corpus-signing refusal.
			retVal = new ReturnValueOrError(
					3,
					"Request is black listed for making with device credentials");
		}
		else
		{
			// The request is rebuilt here so the signer can hash its URL, verb, headers and body.
			final WebRequest wr = new WebRequest();

			wr.setUrl(serviceUri.toString());
			wr.setVerb(HttpVerb.parse(verb));

			for (Object headerKey : headers.keySet())
			{
				final String key = headerKey.toString();
				final Object val = headers.get(key);

				// Headers with a null value are left off the request and so do not take part in
				// the signature.
				if (val != null)
				{
					wr.setHeader(key, val.toString());
				}
			}

			wr.setBody(body);

			// Checked after the WebRequest is built, so an unknown account still costs the header
			// copy but never reaches credentials population.
			if ((directedId != null) && (!mAmznAcctMan.doesAccountExist(directedId)))
			{
				retVal = new ReturnValueOrError(2,
						"SSO Currently does not have credentials because the account does not exist");
			}
			else
			{

				final AtomicReference<ReturnValueOrError> retValRef = new AtomicReference<ReturnValueOrError>(
						null);

				mRegHelper.ensureCredentialsSynchronouslyPopulated(
						mContext, new RegisterAccountHelper.FetchCredentialsCallback()
						{

							@Override
							public void success()
							{
								// Dispatch mapping: ADPAuthenticator signs with legacy
								// authentication off, DeviceAuthenticator with it on, and OAuth
								// returns an access token header in place of a signature.
								final AuthenticationType authType = AuthenticationType
										.parse(authenticationType);

								final ReturnValueOrError val;

								if (AuthenticationType.ADPAuthenticator == authType)
								{
									val = doNormalAmazonSigning(wr, directedId, false);
								}
								else if (AuthenticationType.DeviceAuthenticator == authType)
								{
									val = doNormalAmazonSigning(wr, directedId, true);
								}
								else if (AuthenticationType.OAuth == authType)
								{
									val = getOAuthParameters(directedId);
								}
								else if ("BustedIdentityADPAuthenticator".equals(authenticationType)) {
									val = doNormalAmazonSigning(wr, directedId, false, true);
								}
								else
								{
									// Any other value gives code 4, naming the parsed type in the
									// message.
									val =
											new ReturnValueOrError(
													4,
													String.format(
															"%s is not a recognized auth type",
															authType));
								}

								retValRef.set(val);
							}

							@Override
							public void failure()
							{
								retValRef.set(new ReturnValueOrError(2,
										"SSO Could not fetch credentials"));
							}
						});

				retVal = retValRef.get();
			}
		}

		return retVal;
	}

	/**
	 * Keeps the busted-identity flag off for the usual ADP and device signing paths.
	 */
	private ReturnValueOrError doNormalAmazonSigning(final WebRequest webRequest,
			final String directedId, final boolean useDeviceTypeAuth)
	{
		return doNormalAmazonSigning(webRequest, directedId, useDeviceTypeAuth, false);
	}

	/**
	 * Both flags are set before getAdpSignature, since they decide how the signature is computed.
	 */
	private ReturnValueOrError doNormalAmazonSigning(final WebRequest webRequest,
			final String directedId, final boolean useDeviceTypeAuth, final boolean busted)
	{
		ReturnValueOrError retVal;
		final RequestSigner curRequestSigner = constructRequestSigner(mContext, directedId);

		curRequestSigner.setUseLegacyAuthentication(useDeviceTypeAuth);
		curRequestSigner.setUseBustedIdentityBehavior(busted);

		final String adpSignature = curRequestSigner.getAdpSignature(webRequest);
		final String adpToken = curRequestSigner.getAdpToken();

		// Both the signature and the token must be present; if either is missing, no headers are
		// returned.
		if ((adpSignature == null) || (adpToken == null))
		{
			retVal = new ReturnValueOrError(2,
					"SSO Currently does not have credentials");
		}
		else
		{
			Bundle resultBundle = new Bundle();
			AuthenticatedRequestHelpers.setHeaderInBundle(resultBundle,
					curRequestSigner.getAdpSignatureHeaderName(),
					adpSignature);
			AuthenticatedRequestHelpers.setHeaderInBundle(resultBundle,
					curRequestSigner.getAdpTokenHeaderName(), adpToken);

			// The algorithm header is added only when the signer names one.
			final String adpAlgoHeaderName = curRequestSigner.getAdpAlgorithmHeaderName();

			if (adpAlgoHeaderName != null)
			{
				AuthenticatedRequestHelpers.setHeaderInBundle(resultBundle,
						adpAlgoHeaderName, curRequestSigner.getAdpAlgorithm());
			}
			retVal = new ReturnValueOrError(resultBundle);
		}

		return retVal;
	}

	/**
	 * Fetches the stored OAuth access token, waiting up to OAUTH_TIMEOUT_LENGTH_MS. Every checked
	 * failure becomes a code 2 result with the exception type in its message.
	 */
	private ReturnValueOrError getOAuthParameters(final String directedId)
	{
		ReturnValueOrError retVal;
		Bundle resultBundle = new Bundle();

		try
		{

			String accessToken =
					mTokenMan.getValue(directedId, "com.amazon.dcp.sso.token.oauth.amazon.access_token",
							null, OAUTH_TIMEOUT_LENGTH_MS);

			if (accessToken == null)
			{
				retVal = createNoCredentialsError("No Access Token was found");
			}
			else
			{
				// The token goes into the bundle as a header value, so the caller can attach it to
				// its request.
				AuthenticatedRequestHelpers.setHeaderInBundle(resultBundle,
						"x-amz-access-token",
						accessToken);

				retVal = new ReturnValueOrError(resultBundle);
			}

		}
		catch (NumberFormatException ex)
		{
			retVal =
					createNoCredentialsError(String.format("Invalid 'expire at' token: %s",
							ex.getMessage()));
		}
		catch (MAPCallbackErrorException ex)
		{
			// The error bundle is flattened into the message text, because ReturnValueOrError
			// carries a code and a string here.
			Bundle errorBundle = ex.getErrorBundle();
			retVal =
					createNoCredentialsError("CallbackErrorException: "
							+ BundleUtils.toString(errorBundle));
		}
		catch (InterruptedException ex)
		{
			retVal =
					createNoCredentialsError(String.format("InterruptedException: %s",
							ex.getMessage()));
		}
		catch (ExecutionException ex)
		{
			retVal =
					createNoCredentialsError(String.format("ExecutionException: %s",
							ex.getMessage()));
		}
		catch (TimeoutException ex)
		{
			retVal =
					createNoCredentialsError(String.format("TimeoutException: %s",
							ex.getMessage()));
		}
		// Rethrown only when the account exists; otherwise reported as missing credentials
		catch (IllegalArgumentException ex)
		{
			if (mAmznAcctMan.doesAccountExist(directedId))
			{
				MAPLog.e(TAG,
						"Uncaught IllegalArgument exception in authenticated request handler",
						ex);

				throw ex;
			}
			else
			{
				retVal =
						createNoCredentialsError("SSO Currently does not have credentials because the account likely does not exist");
			}
		}
		catch (RuntimeException ex)
		{
			MAPLog.e(TAG,
					"Uncaught runtime exception in authenticated request handler",
					ex);

			throw ex;
		}

		return retVal;
	}

	/**
	 * Shared by every path that reports absent or unreachable credentials, so they all use code 2.
	 */
	private ReturnValueOrError createNoCredentialsError(final String errorMessage)
	{
		return new ReturnValueOrError(2, errorMessage);
	}

	/**
	 * Because it is protected, a subclass can supply a different signer for the same credentials
	 * lookup.
	 */
	protected RequestSigner constructRequestSigner(final Context context,
			final String directedId)
	{
		final AccountCredentials acctCreds = getCredentialsForAccount(context, directedId);
		return new RequestSigner(acctCreds);
	}

	private AccountCredentials getCredentialsForAccount(final Context context, final String directedId)
	{
		final AccountCredentials acctCreds;

		// A null id stands for the anonymous credentials, which come from
		// AnonymousCredentialsStore rather than the per-account holder.
		if (directedId == null)
		{
			acctCreds = new AnonymousCredentialsStore(context).getCredentials();
		}
		else
		{
			acctCreds = AccountCredentialsHolder.getCredentialsForAccount(context, directedId);
		}

		return acctCreds;
	}

	/**
	 * Protected, like getPkgList, so a subclass can change the identity checks used by the
	 * blacklist and allowlist.
	 */
	protected boolean isSelfCalling()
	{
		return SecurityHelpers.isSelfCalling();
	}

	/**
	 * May return null. Every caller here treats null as an unknown caller and refuses it wherever
	 * packages are checked.
	 */
	protected String[] getPkgList(final Context context)
	{
		return SecurityHelpers.getCallingPackages(context);
	}
}
