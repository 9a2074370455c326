/*
 * Response model holding a list of banner items, each with name, link, banner, detail and
 * description strings, read by Gson and passed as a Parcelable. Only the banners list goes into
 * the parcel. The inherited apiVersion, error and message are neither written nor read, so they
 * come back null after unparcelling.
 */
package com.fenvodex.bt.json

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class BannerData @JvmOverloads constructor(
  @SerializedName("banners")
  @JvmField var banners: ArrayList<Item>? = ArrayList()
) : ApiData() {

  /**
   * createTypedArrayList reads the list that writeTypedList wrote and builds each element through
   * Item.CREATOR. A null list that was written comes back as null.
   */
  constructor(source: Parcel) : this(
    source.createTypedArrayList(Item.CREATOR)
  )

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeTypedList(banners)
  }

  override fun describeContents() = 0

  class Item constructor(
    @SerializedName("name")
    @JvmField var name: String? = null,
    @SerializedName("link")
    @JvmField var link: String? = null,
    @SerializedName("banner")
    @JvmField var banner: String? = null,
    @SerializedName("detail")
    @JvmField var detail: String? = null,
    @SerializedName("description")
    @JvmField var description: String? = null
  ) : Parcelable {
    /**
     * Reads the five strings in the same field order that writeToParcel writes them.
     */
    constructor(source: Parcel) : this(source.readString(), source.readString(), source.readString(), source.readString(), source.readString())

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
      writeString(name)
      writeString(link)
      writeString(banner)
      writeString(detail)
      writeString(description)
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
    val CREATOR = object : Parcelable.Creator<BannerData> {
      override fun createFromParcel(source: Parcel): BannerData = BannerData(source)
      override fun newArray(size: Int): Array<BannerData?> = arrayOfNulls(size)
    }
  }
}
