/*
 * Base model for API responses, read by Gson and passed as a Parcelable, carrying version, error
 * and message strings. Subclasses add their own payload fields.
 */
package com.fenvodex.bt.json

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

open class ApiData(
		@SerializedName("apiVersion")
		@JvmField var apiVersion: String? = null,
		@SerializedName("error")
		@JvmField var error: String? = null,
		@SerializedName("message")
		@JvmField var message: String? = null
) : Parcelable {

	/**
	 * A missing error or the SUCCESS code "0" counts as success. Any other error value is a
	 * failure.
	 */
	fun isSuccess(): Boolean {
		return error == null || SUCCESS == error
	}

	/**
	 * Parses apiVersion as a Float and falls back to 0f when it is null or cannot be parsed. For
	 * example, "2.1" gives 2.1f and "v2" gives 0f.
	 */
	val version: Float
		get() = try {
			apiVersion?.toFloat()
		} catch (e: Exception) {
			null
		} ?: 0f

	/**
	 * Reads the three strings in the same order that writeToParcel writes them, and the two orders
	 * must stay matched.
	 */
	constructor(source: Parcel) : this(
			source.readString(),
			source.readString(),
			source.readString()
	)

	override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
		writeString(apiVersion)
		writeString(error)
		writeString(message)
	}

	override fun describeContents() = 0

	/**
	 * Requires the exact same runtime class, so a subclass instance never equals a plain ApiData.
	 * Only the three base fields are compared.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false

		other as ApiData

		if (apiVersion != other.apiVersion) return false
		if (error != other.error) return false
		if (message != other.message) return false

		return true
	}

	/**
	 * Combines the three field hashes using 31 as the multiplier, with null counting as 0.
	 */
	override fun hashCode(): Int {
		var result = (apiVersion?.hashCode() ?: 0) * 31
		result = (result + (error?.hashCode() ?: 0)) * 31
		result = result + (message?.hashCode() ?: 0)
		return result
	}

	companion object {
		@JvmField
		val CREATOR = object : Parcelable.Creator<ApiData> {
			override fun createFromParcel(source: Parcel): ApiData = ApiData(source)
			override fun newArray(size: Int): Array<ApiData?> = arrayOfNulls(size)
		}

		const val SUCCESS = "0"
	}
}
