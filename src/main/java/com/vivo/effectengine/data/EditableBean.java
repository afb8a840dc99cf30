/*
 * Serializable data object holding three key strings, a name, a current count, a start time, a
 * data value and integer settings for type, frequency and lunar. It has no logic beyond getters,
 * setters and toString. The @Keep annotation stops code shrinking from removing or renaming the
 * class, which keeps reflection-based uses that depend on its field names working.
 */
package com.vivo.effectengine.data;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class EditableBean implements Serializable {
    private String nameKey, countDownKey, name;
    private String currNumKey;
    private long currNum;
    private long startTime;

    /**
     * data and type are set to 0 explicitly; the other numbers also default to 0, and the strings
     * default to null until they are set.
     */
    private long data = 0;

    private int type = 0;
    private int frequency;
    private int lunar;

    public String getCountDownKey() {
        return countDownKey;
    }

    public long getCurrNum() {
        return currNum;
    }

    public String getCurrNumKey() {
        return currNumKey;
    }

    public long getData() {
        return data;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getLunar() {
        return lunar;
    }

    public String getName() {
        return name;
    }

    public String getNameKey() {
        return nameKey;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getType() {
        return type;
    }


    public void setCountDownKey(String countDownKey) {
        this.countDownKey = countDownKey;
    }

    public void setCurrNum(long currNum) {
        this.currNum = currNum;
    }

    public void setCurrNumKey(String currNumKey) {
        this.currNumKey = currNumKey;
    }

    public void setData(long data) {
        this.data = data;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setLunar(int lunar) {
        this.lunar = lunar;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameKey(String nameKey) {
        this.nameKey = nameKey;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Leaves out currNumKey and currNum, so two beans that differ only in those fields print the
     * same text.
     */
    @Override
    public String toString() {
        return "EditableBean{" +
                "nameKey='" + nameKey + '\'' +
                ", " +
                "countDownKey='" + countDownKey + '\'' +
                ", name='" + name + '\'' +
                ", data=" + data +
                ", frequency=" + frequency +
                ", type=" + type +
                ", lunar=" + lunar +
                ", startTime=" + startTime +
                '}';
    }
}
