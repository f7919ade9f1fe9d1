/*
 * Rebuilds KalenderEvent objects from a Parcel for Android's Parcelable mechanism. The raw-typed
 * interface methods delegate to typed helpers that call the parcel constructor or allocate an
 * array.
 */
package com.garrania.rmsfulda;

import android.os.Parcel;
import android.os.Parcelable;

final class KalenderEventCreator implements Parcelable.Creator {
    public KalenderEvent fromParcel(Parcel source)
    {
        return new KalenderEvent(source);
    }

    public KalenderEvent[] newEventArray(int size)
    {
        return new KalenderEvent[size];
    }

    @Override
    public Object createFromParcel(Parcel source)
    {
        return fromParcel(source);
    }

    @Override
    public Object[] newArray(int size)
    {
        return newEventArray(size);
    }
}
