/*
 * Wraps the SDK's user-identification manager for the game. Each request method logs its
 * arguments, calls the manager asynchronously and converts the outcome into a flat result object
 * posted through SdkUnity.sendToGame. The nested Compatible classes copy SDK models into plain
 * public fields, turning the verification status string into an int code and nullable ages into a
 * hasValue/value pair. The manager is built once, in the constructor, and only if a game activity
 * exists at that moment. Without it, every method logs and returns, and the game receives no
 * message at all.
 */
package com.ixtefen.gmsdkunity.features;

import com.ixtefen.gmsdkunity.MsgType;
import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.user.identification.AntiAddictionCallback;
import com.ixtefen.sdk.android.user.identification.UserIdentificationCallback;
import com.ixtefen.sdk.android.user.identification.UserIdentificationManager;
import com.ixtefen.sdk.android.user.identification.model.AgeRangeResult;
import com.ixtefen.sdk.android.user.identification.model.AntiAddictionInfo;
import com.ixtefen.sdk.android.user.identification.model.GameRequirement;
import com.ixtefen.sdk.android.user.identification.model.RegistrationFormResult;
import com.ixtefen.sdk.android.user.identification.model.UnifiedUserVerificationInfo;
import com.ixtefen.sdk.android.user.identification.model.UserIdentificationResult;
import com.ixtefen.sdk.android.user.identification.model.UserVerificationInfo;

import java.util.List;

public class UserIdentificationFeature {

    /**
     * Null when no activity was available at construction, and it is never created later.
     */
    private UserIdentificationManager userIdentificationManager;

    public UserIdentificationFeature() {
        if (SdkUnity.getGameActivity() != null) {
            userIdentificationManager = new UserIdentificationManager(SdkUnity.getGameActivity());
        }
    }

    /**
     * Only the age arguments are transformed. Each one below 0 becomes null, so (1, -1, 17) yields
     * AgeRangeResult(1, null, 17), while an age of 0 is kept as 0.
     */
    public void setFakeAgeRangeResult(int verificationStatus, int ageLower, int ageUpper) {
        SdkUnity.log("setFakeAgeRangeResult() called with: verificationStatus = [" + verificationStatus + "], ageLower = [" + ageLower + "], ageUpper = [" + ageUpper + "]");
        // Like every request method here, this returns after logging when there is no manager,
        // without notifying the game.
        if (userIdentificationManager == null) return;
        Integer ageLowerInt = ageLower >= 0 ? ageLower : null;
        Integer ageUpperInt = ageUpper >= 0 ? ageUpper : null;
        final AgeRangeResult ageRangeResult = new AgeRangeResult(verificationStatus, ageLowerInt, ageUpperInt);
        userIdentificationManager.setFakeAgeRangeResult(ageRangeResult);
    }

    public void requestIdentification(String locale, boolean forceFormDisplay) {
        SdkUnity.log("requestIdentification() called with: locale = [" + locale + "], forceFormDisplay = [" + forceFormDisplay + "]");
        if (userIdentificationManager == null) return;
        userIdentificationManager.requestIdentification(locale, forceFormDisplay, new UserIdentificationCallback() {
            @Override
            public void onFormShown() {
                // Form shown and form closed are reported with fixed plain strings rather than
                // result objects.
                SdkUnity.sendToGame(MsgType.OnUserIdentificationFormShown, "onFormShown");
            }

            @Override
            public void onFormClosed() {
                SdkUnity.sendToGame(MsgType.OnUserIdentificationFormClosed, "onFormClosed");
            }

            @Override
            public void onResult(Result<UserIdentificationResult> result) {
                // On failure data stays null and the error is set. On success the SDK result is
                // converted, and its form part and its verification part may each be absent.
                final CompatibleUserIdentificationResult identificationResult = new CompatibleUserIdentificationResult();
                if (result.isSuccess()) {
                    final UserIdentificationResult userIdentificationResult = result.unwrap();
                    identificationResult.data = new CompatibleUserIdentificationData(userIdentificationResult);
                } else {
                    identificationResult.setMSDKError(result.getErrorInfo());
                }
                SdkUnity.sendToGame(MsgType.OnUserIdentificationFormResult, identificationResult);
            }
        });
    }

    public void getUserVerificationInfo(String region) {
        SdkUnity.log("getUserVerificationInfo() called with: region = [" + region + "]");
        if (userIdentificationManager == null) return;
        // Reported as OnGetUserVerificationInfoResult. The status inside has already been mapped
        // to an int code by CompatibleUserVerificationInfo.
        userIdentificationManager.getUserVerificationInfo(region, result -> {
            GetUserVerificationResult verificationResult = new GetUserVerificationResult();
            if (result.isSuccess()) {
                verificationResult.data = new CompatibleUserVerificationInfo(result.unwrap());
            } else {
                verificationResult.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnGetUserVerificationInfoResult, verificationResult);
        });
    }

    public void getIdentificationFormRequirement(String region) {
        SdkUnity.log("getIdentificationFormRequirement() called with: region = [" + region + "]");
        if (userIdentificationManager == null) return;
        userIdentificationManager.getIdentificationFormRequirement(region, result -> {
            GetIdentificationFormRequirementResult formRequirementResult = new GetIdentificationFormRequirementResult();
            if (result.isSuccess()) {
                // The GameRequirement is forwarded as the SDK object itself, not flattened the way
                // CompatibleRegistrationFormInfo does it.
                formRequirementResult.data = result.unwrap();
            } else {
                formRequirementResult.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnGetIdentificationFormRequirement, formRequirementResult);
        });
    }

    public void getAntiAddictionInfo(String region) {
        SdkUnity.log("getAntiAddictionInfo() called with: region = [" + region + "]");
        if (userIdentificationManager == null) return;
        // Two separate outcomes are possible. onResult carries the info or the error, while
        // onTimeLimitReached posts its own message holding a fixed string and no result object.
        userIdentificationManager.getAntiAddictionInfo(region, new AntiAddictionCallback() {
            @Override
            public void onResult(Result<AntiAddictionInfo> result) {
                GetAntiAddictionInfoResult addictionInfoResult = new GetAntiAddictionInfoResult();
                if (result.isSuccess()) {
                    addictionInfoResult.data = result.unwrap();
                } else {
                    addictionInfoResult.setMSDKError(result.getErrorInfo());
                }
                SdkUnity.sendToGame(MsgType.OnGetAntiAddictionInfoResult, addictionInfoResult);
            }

            @Override
            public void onTimeLimitReached() {
                SdkUnity.sendToGame(MsgType.OnGetAntiAddictionInfoTimeLimitReached, "onTimeLimitReached");
            }
        });
    }

    public static class CompatibleUnifiedUserVerificationInfo {
        public CompatibleUserVerificationInfo userVerificationInfo;
        public CompatibleAgeRangeData thirdPartyAgeGroup;

        public CompatibleUnifiedUserVerificationInfo(UnifiedUserVerificationInfo verificationInfo) {
            // userVerificationInfo stays null when the source has none. thirdPartyAgeGroup is
            // built without that check, so after construction it is never null here.
            if (verificationInfo.getUserVerificationInfo() != null) {
                userVerificationInfo = new CompatibleUserVerificationInfo(verificationInfo.getUserVerificationInfo());
            }
            thirdPartyAgeGroup = new CompatibleAgeRangeData(verificationInfo.getThirdPartyAgeGroup());
        }
    }

    public static class CompatibleUserVerificationInfo {
        public int status;
        public int verifySource;
        public String ageGroup;

        public CompatibleUserVerificationInfo(UserVerificationInfo verificationInfo) {
            this.ageGroup = verificationInfo.getAgeGroup();
            this.verifySource = verificationInfo.getVerifySource();
            // The SDK status string becomes an int code, e.g. "VERIFYING" gives 2 and an
            // unrecognised string gives 0.
            this.status = VerificationStatus.fromString(verificationInfo.getVerificationStatus()).code;
        }

        public enum VerificationStatus {
            UNKNOWN(0),
            VERIFIED_SUCCESS(1),
            VERIFYING(2),
            VERIFIED_FAILED(3),
            UNVERIFIED(4);

            public final int code;

            VerificationStatus(int value) {
                code = value;
            }

            /**
             * A linear scan that matches name() exactly and case-sensitively. "VERIFIED_FAILED"
             * returns code 3, while "verified_failed", any unknown string or null falls back to
             * UNKNOWN, since equals(null) is false.
             */
            public static CompatibleUserVerificationInfo.VerificationStatus fromString(String value) {
                for (CompatibleUserVerificationInfo.VerificationStatus status : CompatibleUserVerificationInfo.VerificationStatus.values()) {
                    if (status.name().equals(value)) {
                        return status;
                    }
                }
                return UNKNOWN;
            }
        }
    }

    /**
     * Each result envelope below adds one data field to BaseResult. On failure data stays null and
     * the error is set instead.
     */
    public static class GetIdentificationFormRequirementResult extends BaseResult {
        public GameRequirement data;
    }

    public static class GetUserVerificationResult extends BaseResult {
        public CompatibleUserVerificationInfo data;
    }

    public static class CompatibleAgeRangeResult extends BaseResult {
        public CompatibleAgeRangeData data;
    }

    public static class GetAntiAddictionInfoResult extends BaseResult {
        public AntiAddictionInfo data;
    }

    public static class CompatibleRegistrationFormResult extends BaseResult {
        public CompatibleRegistrationFormInfo data;
    }

    /**
     * Each age bound passes through NullableInt, so a missing bound stays distinguishable from 0.
     * The status int is copied unchanged.
     */
    public static class CompatibleAgeRangeData {
        public NullableInt ageLower;
        public NullableInt ageUpper;
        public int verificationStatus;

        public CompatibleAgeRangeData(AgeRangeResult rangeResult) {
            verificationStatus = rangeResult.getVerificationStatus();
            this.ageLower = new NullableInt(rangeResult.getAgeLower());
            this.ageUpper = new NullableInt(rangeResult.getAgeUpper());
        }
    }

    public static class CompatibleUserIdentificationResult extends BaseResult {
        public CompatibleUserIdentificationData data;
    }

    public static class CompatibleUserIdentificationData {
        public CompatibleRegistrationFormInfo formResult;
        public CompatibleUnifiedUserVerificationInfo verificationInfo;

        /**
         * Either part may be absent in the SDK result and then stays null here, so readers must
         * check both.
         */
        public CompatibleUserIdentificationData(UserIdentificationResult result) {
            if (result.getFormResult() != null) {
                this.formResult = new CompatibleRegistrationFormInfo(result.getFormResult());
            }
            if (result.getVerificationInfo() != null) {
                this.verificationInfo = new CompatibleUnifiedUserVerificationInfo(result.getVerificationInfo());
            }
        }
    }

    public static class CompatibleRegistrationFormInfo {
        public CompatibleBaseGameRequirement gameRequirement;
        public boolean wasFormDisplayed;
        public boolean hasUserIdentified;
        public boolean hasUserSkipped;

        /**
         * Copies the three flags, then flattens the game requirement field by field.
         * getGameRequirement() is dereferenced once per field, so it must return an object.
         */
        public CompatibleRegistrationFormInfo(RegistrationFormResult registrationFormResult) {
            this.hasUserSkipped = registrationFormResult.getHasUserSkipped();
            this.hasUserIdentified = registrationFormResult.getHasUserIdentified();
            this.wasFormDisplayed = registrationFormResult.getWasFormDisplayed();

            gameRequirement = new CompatibleBaseGameRequirement();
            this.gameRequirement.isRequired = registrationFormResult.getGameRequirement().isRequired();
            this.gameRequirement.gameMinimumAge = registrationFormResult.getGameRequirement().getGameMinimumAge();
            this.gameRequirement.govMinimumAge = registrationFormResult.getGameRequirement().getGovMinimumAge();
            this.gameRequirement.isSkippable = registrationFormResult.getGameRequirement().isSkippable();
            this.gameRequirement.verifyOrder = registrationFormResult.getGameRequirement().getVerifyOrder();
        }
    }

    /**
     * Plain-field copy of the SDK game requirement, filled only by CompatibleRegistrationFormInfo.
     */
    public static class CompatibleBaseGameRequirement {
        public boolean isRequired;
        public int gameMinimumAge;
        public int govMinimumAge;
        public boolean isSkippable;
        public List<String> verifyOrder;
    }

    /**
     * Encodes an optional int as two plain fields. null gives hasValue false and value 0, and 12
     * gives hasValue true and value 12, so a 0 means something only when hasValue is true.
     */
    public static class NullableInt {
        public boolean hasValue;
        public int value;

        public NullableInt(Integer value) {
            this.hasValue = value != null;
            // The Integer is unboxed only when hasValue is true, so a null input never reaches
            // unboxing.
            this.value = this.hasValue ? value : 0;
        }
    }
}
