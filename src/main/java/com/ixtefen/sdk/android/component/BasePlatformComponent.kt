package com.ixtefen.sdk.android.component

/**
 * A base abstract class for platform components.
 *
 * This class provides a base implementation for matching and comparing platform components.
 */
abstract class BasePlatformComponent : PlatformComponent {

    /**
     * Retrieves an array of supported platform types.
     *
     * @return IntArray representing supported platform types.
     */
    abstract val supportPlatformTypes: IntArray

    /**
     * Checks if the platform type matches any of the supported platform types.
     *
     * @param platformType The platform type to match.
     * @return True if the platform type matches, false otherwise.
     */
    override fun match(platformType: Int): Boolean {
        // An empty supported-types array matches no platform type.
        return supportPlatformTypes.any { it == platformType }
    }

    /**
     * Compares this BasePlatformComponent with another object for equality.
     *
     * @param other The object to compare with this BasePlatformComponent.
     * @return True if the objects are equal, false otherwise.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is BasePlatformComponent) return false

        // Equal only when the concrete classes match and the types agree in the same order, so a
        // subclass with equal types still differs.
        return javaClass == other.javaClass &&
                supportPlatformTypes.contentEquals(other.supportPlatformTypes)
    }

    /**
     * Computes the hash code for this BasePlatformComponent.
     *
     * @return The hash code value as an integer.
     */
    override fun hashCode(): Int {
        // Built from the same class and array contents as equals, so equal components hash alike.
        var result = javaClass.hashCode()
        result = 31 * result + supportPlatformTypes.contentHashCode()
        return result
    }
}
