/*
 * Holds a list of spam keyword items from JSON and lets it pass through a Parcel. Each Item writes
 * only its keyword string. The outer list is written and read as a typed list through
 * Item.CREATOR, so the read and write sides must stay in step.
 */
package com.fenvodex.bt.json

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class SpamData(
        @SerializedName("spams")
        @JvmField
        var spams: ArrayList<Item>? = null ) : ApiData(), Parcelable {

    /**
     * Reads back what writeToParcel wrote; a list written as null comes back as null.
     */
    constructor(source: Parcel) : this(
            source.createTypedArrayList(Item.CREATOR)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeTypedList(spams)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Item(
            @SerializedName("keyword")
            @JvmField
            var keyword: String? = null
    ) : Parcelable {
        /**
         * Must read fields in the same order that Item.writeToParcel writes them.
         */
        constructor(source: Parcel) : this(
                source.readString()
        )

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(keyword)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Item> = object : Parcelable.Creator<Item> {
                override fun createFromParcel(source: Parcel): Item = Item(source)
                override fun newArray(size: Int): Array<Item?> = arrayOfNulls(size)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SpamData> = object : Parcelable.Creator<SpamData> {
            override fun createFromParcel(source: Parcel): SpamData = SpamData(source)
            override fun newArray(size: Int): Array<SpamData?> = arrayOfNulls(size)
        }
    }
}
