/*
 * Chooses the confirmation question shown before permissions are requested, trying sources in a
 * fixed order. First comes a question supplied with the input. Next is a string resource whose
 * name is built from the sorted permission names, first for all requested permissions and then for
 * only the missing ones. Last, it asks the SSO service asynchronously to describe the missing
 * permissions and wraps the answer in a template. If no question can be produced, the activity
 * moves to the failed end step instead of showing a dialog.
 */
package com.amazon.identity.snds.activities.requestpermissions.actions;

import android.content.res.Resources;
import android.text.TextUtils;

import com.amazon.identity.snds.AsyncBoundCall;
import com.amazon.identity.snds.R;
import com.amazon.identity.snds.activities.requestpermissions.RequestPermissionsActivity;
import com.amazon.identity.snds.activities.requestpermissions.RequestPermissionsInput;
import com.amazon.identity.snds.activities.requestpermissions.RequestPermissionsStep;
import com.amazon.identity.snds.fb.FacebookSSOCalls;

import java.util.Collection;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.TreeSet;

public class NativeRequestPermissionsAction extends RequestPermissionsAction {
    NativeRequestPermissionsAction(RequestPermissionsActivity activity) {
        super(activity);
    }

    @Override
    public void complete() {
        final RequestPermissionsInput input = getActivity().getInput();

        // A question supplied with the input takes priority, and no resource lookup or service
        // call happens in that case.
        if (!TextUtils.isEmpty(input.getNiceQuestion())) {
            getActivity().showAlertDialog(input.getNiceQuestion());
            return;
        }

        // For example, requested permissions {"publish", "email"} look up the string resource
        // "fb_permissions_email_publish".
        String niceQuestion = findString(getNiceQuestionResourceKey(input.getPermissions()));
        if (TextUtils.isEmpty(niceQuestion)) {
            // Falls back to a key built from only the permissions still missing, which may match a
            // resource for a smaller set.
            niceQuestion = findString(getNiceQuestionResourceKey(getActivity().getMissingPermissions()));
        }

        if (!TextUtils.isEmpty(niceQuestion)) {
            getActivity().showAlertDialog(niceQuestion);
            return;
        }

        // Remote path, reached only when no resource matched: the service's description of the
        // missing permissions is fetched off the caller's thread, and the callback runs with the
        // result.
        final AsyncBoundCall.Call<String> call = FacebookSSOCalls.describePermissionsCall(getActivity().getMissingPermissions(),
                input.getWritePrivacy(), this.getActivity());
        AsyncBoundCall.create(getActivity(), call)
                      .exec(new AsyncBoundCall.Callback<String>() {
                @Override
                public void call(String description) {
                    // The service sends an empty description when the remote side reports an
                    // error, and the adapter returns null when the key is absent; both cases end
                    // the flow as failed.
                    if (TextUtils.isEmpty(description)) {
                        getActivity().exec(RequestPermissionsStep.END_FAILED);
                    } else {
                        final String nicerQuestion = getActivity().getString(R.string.fb_permissions_message, description);
                        getActivity().showAlertDialog(nicerQuestion);
                    }
                }
            });
    }

    /**
     * getIdentifier returns 0 when no resource has this name, so an unknown key gives null. Lookup
     * exceptions are swallowed, so callers only ever see a string or null.
     */
    private String findString(final String resourceName) {
        try {
            final int resourceId = getActivity().getResources()
                                                .getIdentifier(resourceName, "string",
                                                        getActivity().getPackageName());
            if (resourceId != 0) {
                return getActivity().getString(resourceId);
            }
        } catch (final MissingResourceException | Resources.NotFoundException e) {}
        return null;
    }

    /**
     * The TreeSet sorts and de-duplicates, so the input order never changes the key. An empty
     * collection gives "fb_permissions_".
     */
    private String getNiceQuestionResourceKey(final Collection<String> permissions) {
        final Set<String> sortedPermissions = new TreeSet<String>(permissions);
        return "fb_permissions_" + TextUtils.join("_", sortedPermissions);
    }
}
