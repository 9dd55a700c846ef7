/*
 * Combines the reader, writer and deleter contracts into one storage type.
 */
package com.ixtefen.sdk.android.storage

interface Storage : StorageReader, StorageWriter, StorageDeleter
