/*
 * Round-trips a MiraRoInfo with every field set through a Parcel and compares the two by toString,
 * so a field that toString leaves out is not checked.
 */
package com.lanlanix.miraro;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiraRoInfoTest {

    @Test
    public void parcelKeepsEveryField() {
        // Every value is nonzero, so a field that is dropped on the way would show as zero in the
        // copy's text.
        MiraRoInfo info = new MiraRoInfo();
        info.latitude = 31.2;
        info.longitude = 121.5;
        info.altitude = 15.3;
        info.altitudeErr = 8.2;
        info.gpsNum = 12;
        info.rtkType = 4;
        info.accuracyFlat = 3;
        info.accuracyAlt = 5;
        info.accelerationX = 1;
        info.accelerationY = -2;
        info.accelerationZ = 3;
        info.spinX = 4;
        info.spinY = 5;
        info.spinZ = 6;
        info.laserDistance = 1234;
        info.accelerationLaser = 7;
        info.power = 85;

        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // writeToParcel leaves the position at the end of the data; createFromParcel must read
        // from the start.
        parcel.setDataPosition(0);
        MiraRoInfo copy = MiraRoInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(info.toString(), copy.toString());
    }
}
