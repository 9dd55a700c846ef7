package com.ixtefen.sdk.android.lifecycle

import androidx.lifecycle.Lifecycle

// observer by ActivityLifecycleCompat
class InitializedActivityLifecycleOwner : ActivityLifecycleOwner(Lifecycle.State.INITIALIZED)
