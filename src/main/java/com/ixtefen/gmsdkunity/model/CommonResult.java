/*
 * Gson model that adds a typed payload, read from the JSON key data, to BaseResult's fields.
 */
package com.ixtefen.gmsdkunity.model;

import com.google.gson.annotations.SerializedName;

public class CommonResult<T> extends BaseResult {

    @SerializedName("data")
    public T data;
}
