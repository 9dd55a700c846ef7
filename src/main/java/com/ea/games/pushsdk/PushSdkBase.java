/*
 * Stores the init callback that subclasses report to; registration returns this so a chained
 * initApp can follow.
 */
package com.ea.games.pushsdk;

public abstract class PushSdkBase implements PushSdkInterface {

    protected SdkCallback<VoidParam> mInitCB;

    @Override
    public PushSdkInterface registerPushInitCallback(SdkCallback<VoidParam> cb) {
        mInitCB = cb;
        return this;
    }

}
