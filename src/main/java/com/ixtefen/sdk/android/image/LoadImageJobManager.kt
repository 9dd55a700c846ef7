/*
 * Stores, reads and clears an ImageView's current load Job in a view tag under one fixed id, so
 * each view holds at most one job.
 */
package com.ixtefen.sdk.android.image

import android.widget.ImageView
import com.ixtefen.sdk.android.R
import kotlinx.coroutines.Job

object LoadImageJobManager {
    fun setJob(
        imageView: ImageView,
        job: Job,
    ) {
        imageView.setTag(R.id.msdk_tag_id_for_load_image_job, job)
    }

    fun clearJob(imageView: ImageView) {
        imageView.setTag(R.id.msdk_tag_id_for_load_image_job, null)
    }

    fun getJob(imageView: ImageView): Job? =
        imageView.getTag(R.id.msdk_tag_id_for_load_image_job) as? Job
}
