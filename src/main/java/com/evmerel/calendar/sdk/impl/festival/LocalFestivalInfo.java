/*
 * Plain holder for a festival name, an integer flag, and start and end dates as ints; each setter
 * stores its value unchanged and each getter returns it, with no checks or derived values.
 */
package com.evmerel.calendar.sdk.impl.festival;

public class LocalFestivalInfo {

    private int dateStart;
    private int dateEnd;
    private String name;

    private int flag;

    public String getName() {
        return name;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFlag() {
        return flag;
    }

    public void setDateStart(int dateStart) {
        this.dateStart = dateStart;
    }

    public int getDateStart() {
        return this.dateStart;
    }

    public void setDateEnd(int dateEnd) {
        this.dateEnd = dateEnd;
    }

    public int getDateEnd() {
        return this.dateEnd;
    }

}
