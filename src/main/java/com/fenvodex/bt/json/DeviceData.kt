/*
 * Response model holding a list of devices, each with only a name, read by Gson and passed as a
 * Parcelable. Only the devices list goes into the parcel. The inherited ApiData fields are not
 * written, so they come back null after unparcelling.
 */
package com.fenvodex.bt.json

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class DeviceData @JvmOverloads constructor(
    @SerializedName("devices")
    @JvmField var devices: ArrayList<Item>? = ArrayList()
) : ApiData() {

    /**
     * Rebuilds the list through DeviceData.Item.CREATOR, matching writeTypedList in writeToParcel.
     * A null list that was written comes back as null.
     */
    constructor(source: Parcel) : this(
        source.createTypedArrayList(DeviceData.Item.CREATOR)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeTypedList(devices)
    }

    override fun describeContents() = 0

    class Item @JvmOverloads constructor(
        @SerializedName("name")
        @JvmField var name: String? = null
    ) : Parcelable {

        constructor(source: Parcel) : this(
            source.readString()
        )

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
            writeString(name)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<DeviceData.Item> = object : Parcelable.Creator<DeviceData.Item> {
                override fun createFromParcel(source: Parcel): DeviceData.Item = DeviceData.Item(source)
                override fun newArray(size: Int): Array<DeviceData.Item?> = arrayOfNulls(size)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DeviceData> {
            override fun createFromParcel(source: Parcel): DeviceData = DeviceData(source)
            override fun newArray(size: Int): Array<DeviceData?> = arrayOfNulls(size)
        }
    }
}
