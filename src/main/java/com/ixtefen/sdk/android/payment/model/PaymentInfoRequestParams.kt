/*
 * Carries the parameters of a payment-info request and is Parcelable, so it can be passed between
 * Android components. The constructor is private: instances come only from Builder.build or from
 * CREATOR reading a parcel. build turns the single rebateId into rebateIds, filterNonRebateOptions
 * and requireRebateCardsInfo, and it normalizes the region. writeToParcel and createFromParcel
 * must handle the fields in the same order, so a new field has to be added to both.
 */
package com.ixtefen.sdk.android.payment.model

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.model.LocaleRegion
import com.ixtefen.sdk.android.utils.LocaleUtils
import java.util.Locale

class PaymentInfoRequestParams private constructor(
    override val serverId: Long,
    override val roleId: Long,
    override val locale: Locale,
    override val localizeProductPrice: Boolean,
    override val itemIds: List<String>,
    override val appItemIds: List<String>,
    override val rebateIds: List<String>,
    override val region: String,
    override val isOfferPersonalized: Boolean,
    override val topupLimit: Int?,
    override val filterNonRebateOptions: Boolean,
    override val requireRebateCardsInfo: Boolean
) : Parcelable,
    PaymentInfoRequestParamsSpec {

    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(serverId)
        dest.writeLong(roleId)
        // Locale is written as a Serializable, and createFromParcel casts it back to Locale.
        dest.writeSerializable(locale)
        // Booleans are written as 1 or 0 and read back as "not 0".
        dest.writeInt(if (localizeProductPrice) 1 else 0)
        dest.writeStringList(itemIds)
        dest.writeStringList(appItemIds)
        dest.writeStringList(rebateIds)
        dest.writeString(region)
        dest.writeInt(if (isOfferPersonalized) 1 else 0)
        // A nullable value is written as a presence flag followed by the value: null writes [0]
        // and 5 writes [1, 5]. The reader checks the flag before it reads the value.
        topupLimit.let {
            if (it == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(it)
            }
        }
        dest.writeInt(if (filterNonRebateOptions) 1 else 0)
        dest.writeInt(if (requireRebateCardsInfo) 1 else 0)
    }

    /**
     * Android looks up a Parcelable's creator through the static field CREATOR, which is why the
     * companion has that name.
     */
    companion object CREATOR : Parcelable.Creator<PaymentInfoRequestParams> {
        override fun createFromParcel(parcel: Parcel): PaymentInfoRequestParams {
            return PaymentInfoRequestParams(
                parcel.readLong(), // serverId
                parcel.readLong(), // roleId
                parcel.readSerializable() as Locale, // locale
                parcel.readInt() != 0, // localizeProductPrice
                parcel.createStringArrayList()!!, // itemIds
                parcel.createStringArrayList()!!, // appItemIds
                parcel.createStringArrayList()!!, // rebateIds
                parcel.readString()!!, // region
                parcel.readInt() != 0, // isOfferPersonalized
                parcel.readInt().let { if (it == 0) null else parcel.readInt() }, // topupLimit
                parcel.readInt() != 0, // filterNonRebateOptions
                parcel.readInt() != 0, // requireRebateCardsInfo
            )
        }

        override fun newArray(size: Int): Array<PaymentInfoRequestParams?> = arrayOfNulls(size)
    }

    class Builder {
        var serverId: Long = 0L
        var roleId: Long = 0L
        /**
         * The default locale is read from LocaleUtils when the Builder is created, not when build
         * runs.
         */
        var locale: Locale = LocaleUtils.getLocale()
        var localizeProductPrice: Boolean = false
        var itemIds: List<String> = emptyList()
        var appItemIds: List<String> = emptyList()
        /**
         * 0 means no rebate and -1 asks for rebate card info. Any other value is used as the only
         * rebate id when rebateIds is empty.
         */
        var rebateId: Long = 0L
        var rebateIds: List<String> = emptyList()
        var region: String = ""
        var isOfferPersonalized = false
        var topupLimit: Int? = null

        fun build(): PaymentInfoRequestParams {
            // For example, an empty rebateIds with rebateId 42 gives ["42"], while rebateId 0 or
            // -1 gives an empty list. A non-empty rebateIds is used as given.
            val rebateIdsCopy = if (this.rebateIds.isEmpty() && this.rebateId != 0L && this.rebateId != -1L) {
                listOf(this.rebateId.toString())
            } else {
                this.rebateIds
            }
            // The region is normalized and then uppercased with Locale.ROOT, so the result does
            // not depend on the device locale. filterNonRebateOptions is true only when there are
            // no rebate ids and rebateId is 0. With rebateId -1, filterNonRebateOptions is false
            // and requireRebateCardsInfo is true.
            return PaymentInfoRequestParams(
                serverId = this.serverId,
                roleId = this.roleId,
                locale = this.locale,
                localizeProductPrice = this.localizeProductPrice,
                itemIds = this.itemIds,
                appItemIds = this.appItemIds,
                // Support both plural or singular value
                rebateIds = rebateIdsCopy,
                region = LocaleRegion.normalizedRegion(this.region).uppercase(Locale.ROOT),
                isOfferPersonalized = this.isOfferPersonalized,
                topupLimit = this.topupLimit,
                filterNonRebateOptions = rebateIdsCopy.isEmpty() && this.rebateId == 0L,
                requireRebateCardsInfo = this.rebateId == -1L,
            )
        }
    }
}
