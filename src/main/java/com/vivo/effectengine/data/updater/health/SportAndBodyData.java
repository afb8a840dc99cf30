/*
 * Holds today's activity and body figures as a Parcelable: whether a device is bound, step count,
 * calorie, distance, intensity, climb, stand and weight readings, and the targets for several of
 * them. The Parcel constructor and writeToParcel mirror each other field by field with matching
 * primitive widths, and CREATOR builds instances through that constructor. All fields are private,
 * so the setters are the only way to change a value after unparcelling. No method validates or
 * relates the current values to their targets.
 */
package com.vivo.effectengine.data.updater.health;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The only constructor is protected and takes a Parcel, so instances outside this package and its
 * subclasses come from CREATOR.
 */
public class SportAndBodyData implements Parcelable {


    private boolean isBindDeices; /* 是否绑定设备 */
    private int todayStepCount; /* 今日步数 */
    private int stepTarget; /* 今日步数目标 */
    private float todayCalorie; /* 今日消耗 */
    private double calorieTarget; /* 今日消耗目标 */
    private float todayDistance; /* 今日距离 */
    /**
     * Stored as long, unlike the float and int readings around it, and read and written with
     * readLong and writeLong to match.
     */
    private long todayMediumHighIntensity;
    private long mediumHighIntensityTarget;
    /**
     * Has no matching target field, unlike the step, calorie, intensity, stand and weight figures.
     */
    private float currClimbData;
    private int currStandData;
    private int standTarget;
    private int currWeight;
    private int weightTarget;


    protected SportAndBodyData(Parcel in) {
        // A boolean travels as one byte, and any nonzero byte reads as true. writeToParcel only
        // ever writes 1 or 0.
        isBindDeices = in.readByte() != 0;
        todayStepCount = in.readInt();
        stepTarget = in.readInt();
        todayCalorie = in.readFloat();
        // calorieTarget is a double (8 bytes) while todayCalorie is a float (4 bytes). Reading it
        // with readFloat would misalign every later field.
        calorieTarget = in.readDouble();
        todayDistance = in.readFloat();
        todayMediumHighIntensity = in.readLong();
        mediumHighIntensityTarget = in.readLong();
        currClimbData = in.readFloat();
        currStandData = in.readInt();
        standTarget = in.readInt();
        currWeight = in.readInt();
        weightTarget = in.readInt();
    }

    public static final Creator<SportAndBodyData> CREATOR = new Creator<SportAndBodyData>() {
        @Override
        public SportAndBodyData createFromParcel(Parcel in) {
            return new SportAndBodyData(in);
        }

        @Override
        public SportAndBodyData[] newArray(int size) {
            return new SportAndBodyData[size];
        }
    };

    public double getCalorieTarget() {
        return calorieTarget;
    }

    public float getCurrClimbData() {
        return currClimbData;
    }

    public int getCurrStandData() {
        return currStandData;
    }

    public int getCurrWeight() {
        return currWeight;
    }

    public long getMediumHighIntensityTarget() {
        return mediumHighIntensityTarget;
    }

    public int getStandTarget() {
        return standTarget;
    }

    public int getStepTarget() {
        return stepTarget;
    }

    public float getTodayCalorie() {
        return todayCalorie;
    }

    public float getTodayDistance() {
        return todayDistance;
    }

    public long getTodayMediumHighIntensity() {
        return todayMediumHighIntensity;
    }

    public int getTodayStepCount() {
        return todayStepCount;
    }

    public int getWeightTarget() {
        return weightTarget;
    }

    /**
     * The getter and setter keep the field's spelling, so callers must use isBindDeices and
     * setBindDeices.
     */
    public boolean isBindDeices() {
        return isBindDeices;
    }

    public void setBindDeices(boolean bindDeices) {
        isBindDeices = bindDeices;
    }

    public void setCalorieTarget(double calorieTarget) {
        this.calorieTarget = calorieTarget;
    }

    public void setCurrClimbData(float currClimbData) {
        this.currClimbData = currClimbData;
    }

    public void setCurrStandData(int currStandData) {
        this.currStandData = currStandData;
    }

    public void setCurrWeight(int currWeight) {
        this.currWeight = currWeight;
    }

    public void setMediumHighIntensityTarget(long mediumHighIntensityTarget) {
        this.mediumHighIntensityTarget = mediumHighIntensityTarget;
    }

    public void setStandTarget(int standTarget) {
        this.standTarget = standTarget;
    }

    public void setStepTarget(int stepTarget) {
        this.stepTarget = stepTarget;
    }

    public void setTodayCalorie(float todayCalorie) {
        this.todayCalorie = todayCalorie;
    }

    public void setTodayDistance(float todayDistance) {
        this.todayDistance = todayDistance;
    }

    public void setTodayMediumHighIntensity(long todayMediumHighIntensity) {
        this.todayMediumHighIntensity = todayMediumHighIntensity;
    }

    public void setTodayStepCount(int todayStepCount) {
        this.todayStepCount = todayStepCount;
    }

    public void setWeightTarget(int weightTarget) {
        this.weightTarget = weightTarget;
    }

    /**
     * Writes the fields in the same order and with the same types the Parcel constructor reads
     * them. Change both together.
     */
    @Override
    public void writeToParcel(Parcel Dest, int flags) {
        Dest.writeByte((byte)(isBindDeices?1:0));
        Dest.writeInt(todayStepCount);
        Dest.writeInt(stepTarget);
        Dest.writeFloat(todayCalorie);
        Dest.writeDouble(calorieTarget);
        Dest.writeFloat(todayDistance);
        Dest.writeLong(todayMediumHighIntensity);
        Dest.writeLong(mediumHighIntensityTarget);
        Dest.writeFloat(currClimbData);
        Dest.writeInt(currStandData);
        Dest.writeInt(standTarget);
        Dest.writeInt(currWeight);
        Dest.writeInt(weightTarget);
    }

    /**
     * Returns 0 because the Parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
