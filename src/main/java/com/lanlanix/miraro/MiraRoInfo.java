/*
 * Holds device telemetry (position, fix type, accelerometer and spin readings, laser and power
 * values) and makes it Parcelable so it can be passed in a Bundle or Intent. The Parcel
 * constructor reads the fields in exactly the order and types that writeToParcel writes them, so
 * adding or reordering a field means changing both together. Getters and setters back the public
 * fields, which MiraRoDevice fills from device messages.
 */
package com.lanlanix.miraro;

import android.os.Parcel;
import android.os.Parcelable;

public class MiraRoInfo implements Parcelable {
    /**
     * Signed decimal degrees as MiraRoDevice sets them: south latitudes and west longitudes are
     * negative, and both are 0 with no fix.
     */
    public double latitude;
    public double longitude;
    public double altitude;
    /**
     * Taken from GGA field 11 by MiraRoDevice.
     */
    public double altitudeErr;
    public int gpsNum;
    /**
     * GGA fix quality, or -1 when the sentence has empty fields.
     */
    public int rtkType;
    public int accuracyFlat;
    public int accuracyAlt;
    /**
     * First three GCC values, updated whenever GCC is present.
     */
    public long accelerationX;
    public long accelerationY;
    public long accelerationZ;
    /**
     * Updated only when the GCC list has six values.
     */
    public long spinX;
    public long spinY;
    public long spinZ;
    /**
     * These three come from the STA list and, like gpsNum and the accuracy fields from LOC, change
     * only when there is a fix.
     */
    public int laserDistance;
    public int accelerationLaser;
    public int power;

    public MiraRoInfo() {
    }

    /**
     * Must mirror writeToParcel field for field; a mismatch shifts every later read.
     */
    public MiraRoInfo(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
        altitudeErr = in.readDouble();
        gpsNum = in.readInt();
        rtkType = in.readInt();
        accuracyFlat = in.readInt();
        accuracyAlt = in.readInt();
        accelerationX = in.readLong();
        accelerationY = in.readLong();
        accelerationZ = in.readLong();
        spinX = in.readLong();
        spinY = in.readLong();
        spinZ = in.readLong();
        laserDistance = in.readInt();
        accelerationLaser = in.readInt();
        power = in.readInt();
    }

    /**
     * Required by the Parcelable contract to rebuild instances and typed arrays when unparcelling.
     */
    public static final Creator<MiraRoInfo> CREATOR = new Creator<MiraRoInfo>() {
        @Override
        public MiraRoInfo createFromParcel(Parcel in) {
            return new MiraRoInfo(in);
        }

        @Override
        public MiraRoInfo[] newArray(int size) {
            // Returns an array of nulls of the requested size.
            return new MiraRoInfo[size];
        }
    };

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getAltitudeErr() {
        return altitudeErr;
    }

    public void setAltitudeErr(double altitudeErr) {
        this.altitudeErr = altitudeErr;
    }

    public int getGpsNum() {
        return gpsNum;
    }

    public void setGpsNum(int gpsNum) {
        this.gpsNum = gpsNum;
    }

    public int getRtkType() {
        return rtkType;
    }

    public void setRtkType(int rtkType) {
        this.rtkType = rtkType;
    }

    public int getAccuracyFlat() {
        return accuracyFlat;
    }

    public void setAccuracyFlat(int accuracyFlat) {
        this.accuracyFlat = accuracyFlat;
    }

    public int getAccuracyAlt() {
        return accuracyAlt;
    }

    public void setAccuracyAlt(int accuracyAlt) {
        this.accuracyAlt = accuracyAlt;
    }

    public long getAccelerationX() {
        return accelerationX;
    }

    public void setAccelerationX(long accelerationX) {
        this.accelerationX = accelerationX;
    }

    public long getAccelerationY() {
        return accelerationY;
    }

    public void setAccelerationY(long accelerationY) {
        this.accelerationY = accelerationY;
    }

    public long getAccelerationZ() {
        return accelerationZ;
    }

    public void setAccelerationZ(long accelerationZ) {
        this.accelerationZ = accelerationZ;
    }

    public long getSpinX() {
        return spinX;
    }

    public void setSpinX(long spinX) {
        this.spinX = spinX;
    }

    public long getSpinY() {
        return spinY;
    }

    public void setSpinY(long spinY) {
        this.spinY = spinY;
    }

    public long getSpinZ() {
        return spinZ;
    }

    public void setSpinZ(long spinZ) {
        this.spinZ = spinZ;
    }

    public int getLaserDistance() {
        return laserDistance;
    }

    public void setLaserDistance(int laserDistance) {
        this.laserDistance = laserDistance;
    }

    public int getAccelerationLaser() {
        return accelerationLaser;
    }

    public void setAccelerationLaser(int accelerationLaser) {
        this.accelerationLaser = accelerationLaser;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    @Override
    public int describeContents() {
        // 0 declares that no file descriptors are among the written fields.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is four doubles, then four ints, six longs and three ints; the Parcel
        // constructor depends on it.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeDouble(altitudeErr);
        dest.writeInt(gpsNum);
        dest.writeInt(rtkType);
        dest.writeInt(accuracyFlat);
        dest.writeInt(accuracyAlt);
        dest.writeLong(accelerationX);
        dest.writeLong(accelerationY);
        dest.writeLong(accelerationZ);
        dest.writeLong(spinX);
        dest.writeLong(spinY);
        dest.writeLong(spinZ);
        dest.writeInt(laserDistance);
        dest.writeInt(accelerationLaser);
        dest.writeInt(power);
    }

    @Override
    public String toString() {
        // Lists every field, for logging and debugging.
        return "MiraRoInfo{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", altitude=" + altitude +
                ", altitudeErr=" + altitudeErr +
                ", gpsNum=" + gpsNum +
                ", rtkType=" + rtkType +
                ", accuracyFlat=" + accuracyFlat +
                ", accuracyAlt=" + accuracyAlt +
                ", accelerationX=" + accelerationX +
                ", accelerationY=" + accelerationY +
                ", accelerationZ=" + accelerationZ +
                ", spinX=" + spinX +
                ", spinY=" + spinY +
                ", spinZ=" + spinZ +
                ", laserDistance=" + laserDistance +
                ", accelerationLaser=" + accelerationLaser +
                ", power=" + power +
                '}';
    }
}
