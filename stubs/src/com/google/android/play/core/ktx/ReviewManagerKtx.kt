// Stands in for com.google.android.play:review-ktx, which the registry does not serve: its two
// suspend extensions, written over the served review library's Task API.
package com.google.android.play.core.ktx

import android.app.Activity
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import kotlinx.coroutines.tasks.await

/**
 * Asks Play for the information a review flow needs; the Task's failure is thrown.
 */
suspend fun ReviewManager.requestReview(): ReviewInfo = requestReviewFlow().await()

/**
 * Shows the review flow and returns once it has ended; the Task's failure is thrown.
 */
suspend fun ReviewManager.launchReview(activity: Activity, reviewInfo: ReviewInfo) {
    launchReviewFlow(activity, reviewInfo).await()
}
