/*
 * Carries one snapshot of menstrual-cycle state across Android process boundaries as a Parcelable:
 * the current status, day counters within the cycle, period and ovulation lengths, two timestamps,
 * and a daily status with its value. The Parcel constructor and writeToParcel list the fields in
 * the same order with the same widths, because a Parcel holds no field names. CREATOR wraps that
 * constructor for the framework. Getters and setters only read and write fields, and nothing
 * checks ranges or relations between the values.
 */
package com.vivo.effectengine.data.updater.health;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The only constructor is protected and takes a Parcel, so code outside this package and its
 * subclasses gets instances only through CREATOR.
 */
public class MenstruationInfoModel implements Parcelable {
    /**
     * Fields are package-private, so code in this package can change them without the setters.
     */
    int type;//当前状态
    int dayiy;//当前日期是周期第几天
    int periodDayiy;//月经期第几天
    int ovulatoryDayiy;//排卵日是第几天
    int ovulatoryStartDayiy;//排卵期第几天
    int auntFloDays;//月经期天数
    int ovulatoryDays;// 排卵期总天数
    int cycleDays;//周期天数
    long nextPeriodStartTime;//下次月经期开始时间;时间戳
    long periodStartTime;//月经期开始时间;时间戳

    int dailyType;//当天状态
    int dailyOfValue;//当天状态值

    /**
     * Reads eight ints, then two longs, then two ints, in exactly the order writeToParcel writes
     * them. A long takes 8 bytes and an int 4, so swapping a read type or reordering one line here
     * shifts every value after it.
     */
    protected MenstruationInfoModel(Parcel in) {
        type = in.readInt();
        dayiy = in.readInt();
        periodDayiy = in.readInt();
        ovulatoryDayiy = in.readInt();
        ovulatoryStartDayiy = in.readInt();
        auntFloDays = in.readInt();
        ovulatoryDays = in.readInt();
        cycleDays = in.readInt();
        nextPeriodStartTime = in.readLong();
        periodStartTime = in.readLong();
        dailyType = in.readInt();
        dailyOfValue = in.readInt();
    }


    /**
     * The framework finds this factory by the public static field name CREATOR; renaming it or
     * making it non-static breaks unparcelling.
     */
    public static final Creator<MenstruationInfoModel> CREATOR = new Creator<MenstruationInfoModel>() {
        @Override
        public MenstruationInfoModel createFromParcel(Parcel in) {
            return new MenstruationInfoModel(in);
        }

        @Override
        public MenstruationInfoModel[] newArray(int size) {
            return new MenstruationInfoModel[size];
        }
    };

    public int getAuntFloDays() {
        return auntFloDays;
    }

    public int getCycleDays() {
        return cycleDays;
    }

    public int getDailyOfValue() {
        return dailyOfValue;
    }

    public int getDailyType() {
        return dailyType;
    }

    public int getDayiy() {
        return dayiy;
    }

    public long getNextPeriodStartTime() {
        return nextPeriodStartTime;
    }

    public int getOvulatoryDayiy() {
        return ovulatoryDayiy;
    }

    public int getOvulatoryDays() {
        return ovulatoryDays;
    }

    public int getOvulatoryStartDayiy() {
        return ovulatoryStartDayiy;
    }

    public int getPeriodDayiy() {
        return periodDayiy;
    }

    public long getPeriodStartTime() {
        return periodStartTime;
    }

    public int getType() {
        return type;
    }

    public void setAuntFloDays(int auntFloDays) {
        this.auntFloDays = auntFloDays;
    }

    public void setCycleDays(int cycleDays) {
        this.cycleDays = cycleDays;
    }

    public void setDailyOfValue(int dailyOfValue) {
        this.dailyOfValue = dailyOfValue;
    }

    public void setDailyType(int dailyType) {
        this.dailyType = dailyType;
    }

    public void setDayiy(int dayiy) {
        this.dayiy = dayiy;
    }

    public void setNextPeriodStartTime(long nextPeriodStartTime) {
        this.nextPeriodStartTime = nextPeriodStartTime;
    }

    public void setOvulatoryDayiy(int ovulatoryDayiy) {
        this.ovulatoryDayiy = ovulatoryDayiy;
    }

    public void setOvulatoryDays(int ovulatoryDays) {
        this.ovulatoryDays = ovulatoryDays;
    }

    public void setOvulatoryStartDayiy(int ovulatoryStartDayiy) {
        this.ovulatoryStartDayiy = ovulatoryStartDayiy;
    }

    public void setPeriodDayiy(int periodDayiy) {
        this.periodDayiy = periodDayiy;
    }

    public void setPeriodStartTime(long periodStartTime) {
        this.periodStartTime = periodStartTime;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added, removed or moved here must be changed in the same place in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(dayiy);
        dest.writeInt(periodDayiy);
        dest.writeInt(ovulatoryDayiy);
        dest.writeInt(ovulatoryStartDayiy);
        dest.writeInt(auntFloDays);
        dest.writeInt(ovulatoryDays);
        dest.writeInt(cycleDays);
        dest.writeLong(nextPeriodStartTime);
        dest.writeLong(periodStartTime);
        dest.writeInt(dailyType);
        dest.writeInt(dailyOfValue);
    }
}
