/*
 * Validates the launching intent of RequestPermissionsActivity and unpacks it into an immutable
 * value object. The static create method is the only way to build one. It rejects a wrong action,
 * an empty account ID or an unknown network type with IllegalArgumentException, splits the
 * permission CSV into a list and reads the optional extras. RequestPermissionsActivity calls
 * create first in onCreate, before super.onCreate, so the theme extra can select the light dialog
 * style in time.
 */
package com.amazon.identity.snds.activities.requestpermissions;

import android.content.Intent;
import android.text.TextUtils;

import com.amazon.identity.snds.api.SNDSConstants.SocialNetworkType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Input values for {@link RequestPermissionsActivity}. */
public final class RequestPermissionsInput {

  /**
   * This is the only action create accepts; any other action, null included, makes it throw.
   */
  private static final String ANDROID_INTENT_ACTION_SNDS_REQUEST_PERMISSIONS =
      "com.amazon.identity.snds.action.SNDS.request_permissions";
  private static final String EXTRA_ACCOUNT_DIRECTED_ID = "SNDS.account.directedID";
  private static final String EXTRA_NETWORK_TYPE = "SNDS.type";
  private static final String EXTRA_REQUESTED_PERMISSIONS_CSV = "SNDS.permissions.csv";
  /**
   * These are optional string extras; create stores null for any that is absent.
   */
  private static final String EXTRA_NICE_QUESTION = "SNDS.nice.question";
  private static final String EXTRA_WRITE_PRIVACY = "SNDS.write.privacy";
  private static final String EXTRA_THEME = "SNDS.theme";
  private static final String EXTRA_FORCE_VALIDATE_TOKEN = "SNDS.validate_token.force";
  private static final String EXTRA_SUPER_FULLSCREEN = "SNDS.super_fullscreen";

  private final List<String> mPermissions;
  private final SocialNetworkType mNetwork;
  private final String mDirectedId;
  private final String mNiceQuestion;
  private final String mWritePrivacy;
  private final String mTheme;
  private final boolean mForceValidateToken;
  private final boolean mIsSuperFullscreen;

  private RequestPermissionsInput(List<String> permissions,
      SocialNetworkType network, String directedId, String niceQuestion, String writePrivacy,
      String theme, boolean forceValidateToken, boolean isSuperFullscreen) {
    // A read-only view over the list built in create, so callers of getPermissions cannot add or
    // remove entries.
    mPermissions = Collections.unmodifiableList(permissions);
    mNetwork = network;
    mDirectedId = directedId;
    mNiceQuestion = niceQuestion;
    mWritePrivacy = writePrivacy;
    mTheme = theme;
    mForceValidateToken = forceValidateToken;
    mIsSuperFullscreen = isSuperFullscreen;
  }

  public static RequestPermissionsInput create(Intent intent) {
    if (!ANDROID_INTENT_ACTION_SNDS_REQUEST_PERMISSIONS.equals(intent.getAction())) {
      throw new IllegalArgumentException("Incorrect activity "
          + ANDROID_INTENT_ACTION_SNDS_REQUEST_PERMISSIONS + " received action "
          + intent.getAction());
    }

    final String directedId = intent.getStringExtra(EXTRA_ACCOUNT_DIRECTED_ID);
    if (TextUtils.isEmpty(directedId)) {
      throw new IllegalArgumentException(ANDROID_INTENT_ACTION_SNDS_REQUEST_PERMISSIONS
          + " requires a non-empty ID.");
    }

    // A missing type extra reaches fromValue as -1, and any value that fromValue maps to null is
    // rejected below.
    final SocialNetworkType network =
        SocialNetworkType.fromValue(intent.getIntExtra(EXTRA_NETWORK_TYPE, -1));
    if (network == null) {
      throw new IllegalArgumentException(ANDROID_INTENT_ACTION_SNDS_REQUEST_PERMISSIONS
          + " requires a valid social network.");
    }

    // The CSV is split on commas only, with no trimming. For example, "email,publish" gives
    // [email, publish], "a, b" gives "a" and " b" with a leading space, and because String.split
    // drops trailing empty pieces, "a," gives [a]. A null or empty extra leaves the list empty
    // instead of failing.
    final String permsCSV = intent.getStringExtra(EXTRA_REQUESTED_PERMISSIONS_CSV);
    final List<String> permissions = new ArrayList<String>();
    if (!TextUtils.isEmpty(permsCSV)) {
      Collections.addAll(permissions, permsCSV.split(","));
    }

    final String niceQuestion = intent.getStringExtra(EXTRA_NICE_QUESTION);
    final String writePrivacy = intent.getStringExtra(EXTRA_WRITE_PRIVACY);
    final String theme = intent.getStringExtra(EXTRA_THEME);

    // Both flags default to false when their extra is absent.
    final boolean forceValidateToken = intent.getBooleanExtra(EXTRA_FORCE_VALIDATE_TOKEN, false);
    final boolean isSuperFullscreen = intent.getBooleanExtra(EXTRA_SUPER_FULLSCREEN, false);

    return new RequestPermissionsInput(permissions, network, directedId, niceQuestion,
        writePrivacy, theme, forceValidateToken, isSuperFullscreen);
  }

  public List<String> getPermissions() {
    return mPermissions;
  }

  public SocialNetworkType getNetwork() {
    return mNetwork;
  }

  public String getDirectedId() {
    return mDirectedId;
  }

  public String getNiceQuestion() {
    return mNiceQuestion;
  }

  public String getWritePrivacy() {
    return mWritePrivacy;
  }

  public String getTheme() {
    return mTheme;
  }

  public boolean getForceValidateToken() {
    return mForceValidateToken;
  }

  public boolean isSuperFullscreen() {
    return mIsSuperFullscreen;
  }
}
