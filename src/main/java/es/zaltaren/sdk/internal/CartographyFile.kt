/*
 * Parcelable holder for a cartography file's paths, name, building config and resource mode, so it
 * can be passed through Android Parcels. writeToParcel and the private Parcel constructor must
 * keep the same field order, because the parcel is read back sequentially.
 */
package es.zaltaren.sdk.internal

import android.os.Parcel
import android.os.Parcelable

internal class CartographyFile : Parcelable {
    val path: String?
    var extraPaths: Array<String>?

    val name: String?
    val resource: BuildingConfig?
    val mode: ResourceMode

    constructor(
        path: String?,
        extraPaths: Array<String>?,
        name: String?,
        resource: BuildingConfig?,
        mode: ResourceMode
    ) {
        this.path = path
        this.extraPaths = extraPaths
        this.name = name
        this.resource = resource
        this.mode = mode
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
        dest.writeStringArray(extraPaths)
        dest.writeString(name)
        dest.writeParcelable(resource, flags)
        // The mode is stored as its ordinal, so reordering ResourceMode's constants would change
        // what an existing parcel decodes to. Reading indexes values() directly and throws for an
        // out-of-range number.
        dest.writeInt(mode.ordinal)
    }

    private constructor(parcel: Parcel) {
        path = parcel.readString()
        extraPaths = parcel.createStringArray()
        name = parcel.readString()
        // Uses BuildingConfig's class loader so the nested parcelable can be instantiated.
        resource = parcel.readParcelable(BuildingConfig::class.java.classLoader)
        mode = ResourceMode.values()[parcel.readInt()]
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CartographyFile> = object : Parcelable.Creator<CartographyFile> {
            override fun createFromParcel(source: Parcel): CartographyFile {
                return CartographyFile(source)
            }

            override fun newArray(size: Int): Array<CartographyFile?> {
                return arrayOfNulls(size)
            }
        }
    }
}
