package com.ixtefen.gmsdkunity.features;

import com.ixtefen.gmsdkunity.LoginDelegate;
import com.ixtefen.sdk.android.login.facebook.model.FacebookLoginParams;
import com.ixtefen.sdk.android.login.facebook.model.FacebookPermission;
import com.ixtefen.sdk.android.login.model.LoginParams;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Facebook login methods
 */
public class FacebookLogin {
    /**
     * Facebook login with the permissions Unity asks for, each given by its FacebookPermission
     * index; indexes out of range are ignored. No permissions mean the default ones.
     */
    public static LoginParams getLoginParams(LoginDelegate.CompatibleLoginParams params) {
        Set<FacebookPermission> permissions = new LinkedHashSet<>();
        if (params != null && params.androidFacebookPermissions != null) {
            FacebookPermission[] values = FacebookPermission.values();
            for (Integer index : params.androidFacebookPermissions) {
                if (index != null && index >= 0 && index < values.length) {
                    permissions.add(values[index]);
                }
            }
        }
        return new FacebookLoginParams(permissions);
    }
}
