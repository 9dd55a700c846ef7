package com.ixtefen.sdk.android.log

/**
 * Marks data that LogMetadataFactory can build for logs and reports.
 */
interface LogMetadata
