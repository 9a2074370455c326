/*
 * Response model for one sound with id, data and title strings. As a data class, it gets equals,
 * hashCode, toString and copy generated over these three fields.
 */
package com.fenvodex.bt.json

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SoundData constructor(
  @SerializedName("id")
  @JvmField var id: String? = null,
  @SerializedName("data")
  @JvmField var data: String? = null,
  @SerializedName("title")
  @JvmField var title: String? = null
) : ApiData() {

  constructor(source: Parcel) : this(
    source.readString(),
    source.readString(),
    source.readString()
  )

  /**
   * Writes only these three fields, in the order the Parcel constructor reads them. The ApiData
   * fields are left out, so they are null on the reading side.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(id)
    dest.writeString(data)
    dest.writeString(title)
  }

  override fun describeContents() = 0

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<SoundData> {
      override fun createFromParcel(source: Parcel): SoundData = SoundData(source)
      override fun newArray(size: Int): Array<SoundData?> = arrayOfNulls(size)
    }
  }
}
