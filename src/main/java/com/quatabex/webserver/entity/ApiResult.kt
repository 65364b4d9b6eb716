/*
 * Wraps an API response as a success flag, numeric code, message and optional data payload, with
 * fastjson annotations fixing the JSON field names. The companion factories build the common
 * shapes: a success always gets code 200 and a fixed message, and a failure gets code 500 unless a
 * code is passed in.
 */
package com.quatabex.webserver.entity

import android.os.Parcel
import android.os.Parcelable
import com.alibaba.fastjson.annotation.JSONField

class ApiResult(
        @JSONField(name = "succeed")
        var succeed: Boolean = false,
        @JSONField(name = "code")
        var code: Int = 0,
        @JSONField(name = "message")
        var message: String? = null,
        @JSONField(name = "data")
        var data: Any? = null) : Parcelable {

    companion object {
        /**
         * Rebuilds instances through the protected Parcel constructor, so the order it reads
         * fields in must match the order writeToParcel writes them.
         */
        @JvmField val CREATOR: Parcelable.Creator<ApiResult> = object : Parcelable.Creator<ApiResult> {
            override fun createFromParcel(`in`: Parcel): ApiResult {
                return ApiResult(`in`)
            }

            override fun newArray(size: Int): Array<ApiResult?> {
                return arrayOfNulls(size)
            }
        }

        fun succeed(data: Any?): ApiResult {
            return ApiResult(true, 200, "成功", data)
        }

        fun failed(code: Int, msg: String?): ApiResult {
            return ApiResult(false, code, msg, null)
        }

        fun failed(msg: String?, data: Any?): ApiResult {
            return ApiResult(false, 500, msg, data)
        }

        /**
         * Delegates with null data, so the result carries code 500.
         */
        fun failed(s: String?): ApiResult {
            return failed(s, null)
        }
    }

    // Only succeed, code and message travel through the parcel; data is not parceled.
    protected constructor(`in`: Parcel) : this() {
        succeed = `in`.readByte().toInt() != 0
        code = `in`.readInt()
        message = `in`.readString()
    }

    /**
     * Writes a byte flag, then an int, then a string; changing this order without changing the
     * constructor's reads would misread the fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByte((if (succeed) 1 else 0).toByte())
        dest.writeInt(code)
        dest.writeString(message)
    }

    override fun describeContents(): Int {
        return 0
    }
}
