package com.ixtefen.sdk.android.privacy

import android.content.Context
import android.content.SharedPreferences
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.component.ComponentLoader
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Utility class to manage privacy policy agreement status.
 */
object PrivacyPolicyManager {

    // Initialize lazily by checking the IPrivacyPolicyInitializer component count at runtime.
    private val hasInitializer by lazy {
        // Counted once, on the first isAgreed call, and cached for the life of the process;
        // components registered later are not seen.
        ComponentLoader.getComponents(IPrivacyPolicyInitializer::class).count() > 0
    }

    private const val KEY_STATUS = "status"

    /**
     * Re-read through MSDK.application on every access, so this works only once MSDK.application
     * is set.
     */
    private val sharedPreference: SharedPreferences
        get() = MSDK.application
            .getSharedPreferences("privacy_policy", Context.MODE_PRIVATE)

    /**
     * Copy-on-write lets a listener remove itself inside onAgreed or onRejected, as whenAgreed
     * does, while setStatus is iterating. Adding the same listener twice keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<OnConsentListener>()

    /**
     * Add an [OnConsentListener] to listen to any change to the user's agreement status.
     */
    @JvmStatic
    fun addOnConsentListener(listener: OnConsentListener) {
        listeners.add(listener)
    }

    /**
     * Remove an [OnConsentListener].
     */
    @JvmStatic
    fun removeOnConsentListener(listener: OnConsentListener) {
        listeners.remove(listener)
    }

    @PrivacyPolicyStatus
    @JvmStatic
    fun getStatus(): Int {
        // With nothing stored yet, this returns UNKNOWN.
        return sharedPreference.getInt(KEY_STATUS, PrivacyPolicyStatus.UNKNOWN)
    }

    /**
     * Set the agreement status.
     */
    @JvmStatic
    fun setStatus(@PrivacyPolicyStatus status: Int) {
        // Main.immediate runs inline when called on the main thread and is posted otherwise. A
        // call from another thread can return before the status is stored, so an immediate
        // getStatus may still read the old value.
        GlobalScope.launch(Dispatchers.Main.immediate) {
            sharedPreference.edit().run {
                putInt(KEY_STATUS, status)
                // apply updates the in-memory value at once and writes to disk later.
                apply()
            }
            listeners.forEach {
                // UNKNOWN and PENDING are stored, but no listener is notified.
                when (status) {
                    PrivacyPolicyStatus.AGREED -> it.onAgreed()
                    PrivacyPolicyStatus.REJECTED -> it.onRejected()
                }
            }
        }
    }

    /**
     * Helper method to check whether the user has agreed. Returns true if either of the following holds:
     * 1. No SDK module in the current application requires agreement
     * 2. The user's consent status has been set to [PrivacyPolicyStatus.AGREED]
     */
    @JvmStatic
    fun isAgreed(): Boolean {
        // With no IPrivacyPolicyInitializer component this returns true even when the stored
        // status is REJECTED.
        return getStatus() == PrivacyPolicyStatus.AGREED || !hasInitializer
    }

    /**
     * Interface to get notified when the user's consent status is updated.
     */
    interface OnConsentListener {
        /**
         * Triggered when the status has been last set to [PrivacyPolicyStatus.AGREED].
         */
        fun onAgreed()

        /**
         * Triggered when the status has been last set to [PrivacyPolicyStatus.REJECTED].
         */
        fun onRejected()
    }
}
