package com.ixtefen.gmsdkunity.features;

import com.ixtefen.gmsdkunity.LoginDelegate;
import com.ixtefen.sdk.android.login.model.LoginParams;
import com.ixtefen.sdk.android.login.vk.model.VKLoginParams;
import com.ixtefen.sdk.android.login.vk.model.VKPermission;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * VK login methods
 */
public class VKLogin {
    /**
     * VK login with the permissions Unity asks for, each given by its VKPermission index; indexes
     * out of range are ignored. No permissions mean the default scopes.
     */
    public static LoginParams getLoginParams(LoginDelegate.CompatibleLoginParams params) {
        Set<VKPermission> permissions = new LinkedHashSet<>();
        if (params != null && params.androidVkPermissions != null) {
            VKPermission[] values = VKPermission.values();
            for (Integer index : params.androidVkPermissions) {
                if (index != null && index >= 0 && index < values.length) {
                    permissions.add(values[index]);
                }
            }
        }
        return new VKLoginParams(permissions);
    }
}
