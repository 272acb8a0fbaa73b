/*
 * Holds an event record that is read from and written to Firebase Realtime Database nodes with
 * capitalized keys such as "ID", "Date" and "QuantityPlayers". The property annotations map each
 * field to its key, while firebaseID carries no key annotation. IgnoreExtraProperties lets extra
 * keys in the node be skipped instead of failing. The Parcelable members let an Event be passed
 * between Android components.
 */
package br.com.pelrivo.model.firebase

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
data class Event (

    @get:PropertyName("ID")
    @set:PropertyName("ID")
    var id : Int,
    @get:PropertyName("Date")
    @set:PropertyName("Date")
    var date : String,
    @get:PropertyName("Name")
    @set:PropertyName("Name")
    var name : String,
    @get:PropertyName("Format")
    @set:PropertyName("Format")
    var format : String,
    @get:PropertyName("URL")
    @set:PropertyName("URL")
    var url : String,
    @get:PropertyName("Popularity")
    @set:PropertyName("Popularity")
    var popularity : Int,
    @get:PropertyName("QuantityPlayers")
    @set:PropertyName("QuantityPlayers")
    var quantityPlayers : Int,
    var firebaseID : String

) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them: an int, four strings, two ints,
     * then a string. If one order changes without the other, every later field shifts. A null
     * string read back becomes an empty string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()?: "",
        parcel.readString()?: "",
        parcel.readString()?: "",
        parcel.readString()?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()?: "")

    // default contrutor is needed for firebase
    constructor() : this(0, "", "", "", "", 0, 0, "")

    /**
     * The write order here must stay in step with the Parcel constructor above.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(date)
        parcel.writeString(name)
        parcel.writeString(format)
        parcel.writeString(url)
        parcel.writeInt(popularity)
        parcel.writeInt(quantityPlayers)
        parcel.writeString(firebaseID)

    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the creator through this companion's CREATOR name; newArray returns a
     * null-filled array for the framework to fill.
     */
    companion object CREATOR : Parcelable.Creator<Event> {
        override fun createFromParcel(parcel: Parcel): Event {
            return Event(parcel)
        }

        override fun newArray(size: Int): Array<Event?> {
            return arrayOfNulls(size)
        }
    }

}
