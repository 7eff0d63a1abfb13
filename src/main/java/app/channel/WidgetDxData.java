/*
 * Immutable record of twenty values: four ints, three floats, one boolean and twelve strings, each
 * set once by the constructor. equals, hashCode and toString each walk every field in declaration
 * order. A field that is added or removed must change the constructor and all three methods
 * together to keep equality and hashing consistent.
 */
package app.channel;

/**
 * Values shown by the DX widget.
 */

public final class WidgetDxData
{
    public final int sfi;
    public final int sn;
    public final float kp;
    public final int aIndex;
    public final String xray;
    public final String hfGlobal;
    /**
     * Kept as text, unlike BandState.color, which is an int.
     */
    public final String hfColor;
    public final float muf;
    public final boolean mufEstimated;
    public final String mufSource;
    public final String mufStation;
    public final int mufDistanceKm;
    public final float fof2;
    public final String weather;
    public final String bestBands;
    public final String condition;
    public final String alert;
    public final String noise;
    public final String updatedUtc;
    public final String bandSummary;

    /**
     * Arguments are assigned in parameter order; neighbours of the same type, such as sfi and sn
     * or xray, hfGlobal and hfColor, still compile if a caller swaps them.
     */
    public WidgetDxData(int sfi, int sn, float kp, int aIndex,
                 String xray, String hfGlobal, String hfColor,
                 float muf, boolean mufEstimated, String mufSource, String mufStation, int mufDistanceKm,
                 float fof2,
                 String weather, String bestBands, String condition, String alert,
                 String noise, String updatedUtc, String bandSummary)
    {
        this.sfi = sfi;
        this.sn = sn;
        this.kp = kp;
        this.aIndex = aIndex;
        this.xray = xray;
        this.hfGlobal = hfGlobal;
        this.hfColor = hfColor;
        this.muf = muf;
        this.mufEstimated = mufEstimated;
        this.mufSource = mufSource;
        this.mufStation = mufStation;
        this.mufDistanceKm = mufDistanceKm;
        this.fof2 = fof2;
        this.weather = weather;
        this.bestBands = bestBands;
        this.condition = condition;
        this.alert = alert;
        this.noise = noise;
        this.updatedUtc = updatedUtc;
        this.bandSummary = bandSummary;
    }


    /**
     * Returns true at once for the same reference and false for anything that is not a
     * WidgetDxData; otherwise it stops at the first field that differs.
     */
    public boolean equals(Object that) {
        if (this != that) {
            if (that instanceof WidgetDxData) {
                WidgetDxData other = (WidgetDxData)that;
                if (this.sfi != other.sfi) {
                    return false;
                } else if (this.sn != other.sn) {
                    return false;
                } else if (Float.compare(this.kp, other.kp) != 0) {
                    return false;
                } else if (this.aIndex != other.aIndex) {
                    return false;
                } else if (!this.xray.equals(other.xray)) {
                    return false;
                } else if (!this.hfGlobal.equals(other.hfGlobal)) {
                    return false;
                } else if (!this.hfColor.equals(other.hfColor)) {
                    return false;
                } else if (Float.compare(this.muf, other.muf) != 0) {
                    return false;
                } else if (this.mufEstimated != other.mufEstimated) {
                    return false;
                } else if (!this.mufSource.equals(other.mufSource)) {
                    return false;
                } else if (!this.mufStation.equals(other.mufStation)) {
                    return false;
                } else if (this.mufDistanceKm != other.mufDistanceKm) {
                    return false;
                } else if (Float.compare(this.fof2, other.fof2) != 0) {
                    return false;
                } else if (!this.weather.equals(other.weather)) {
                    return false;
                } else if (!this.bestBands.equals(other.bestBands)) {
                    return false;
                } else if (!this.condition.equals(other.condition)) {
                    return false;
                } else if (!this.alert.equals(other.alert)) {
                    return false;
                } else if (!this.noise.equals(other.noise)) {
                    return false;
                } else if (!this.updatedUtc.equals(other.updatedUtc)) {
                    return false;
                } else {
                    // Reached only after the other nineteen fields match, so bandSummary alone
                    // decides the result.
                    return this.bandSummary.equals(other.bandSummary);
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Prints each field as name=value in declaration order, with string values unquoted.
     */
    public String toString() {
        return "WidgetDxData(sfi=" + this.sfi + ", sn=" + this.sn + ", kp=" + this.kp + ", aIndex=" + this.aIndex + ", xray=" + this.xray + ", hfGlobal=" + this.hfGlobal + ", hfColor=" + this.hfColor + ", muf=" + this.muf + ", mufEstimated=" + this.mufEstimated + ", mufSource=" + this.mufSource + ", mufStation=" + this.mufStation + ", mufDistanceKm=" + this.mufDistanceKm + ", fof2=" + this.fof2 + ", weather=" + this.weather + ", bestBands=" + this.bestBands + ", condition=" + this.condition + ", alert=" + this.alert + ", noise=" + this.noise + ", updatedUtc=" + this.updatedUtc + ", bandSummary=" + this.bandSummary + ")";
    }

    /**
     * Starts from sfi and folds each later field in as result*31 + field hash, over the same
     * fields equals compares, so equal objects give equal hashes; int overflow wraps without
     * error.
     */
    public int hashCode() {
        int result = Integer.hashCode(this.sfi);
        // For example sfi 100 and sn 50 give 100*31 + 50 = 3150 before kp is folded in.
        result = result * 31 + Integer.hashCode(this.sn);
        // Float.hashCode works on the float's bit pattern, so 0.0f and -0.0f hash differently,
        // just as Float.compare tells them apart.
        result = result * 31 + Float.hashCode(this.kp);
        result = result * 31 + Integer.hashCode(this.aIndex);
        result = result * 31 + this.xray.hashCode();
        result = result * 31 + this.hfGlobal.hashCode();
        result = result * 31 + this.hfColor.hashCode();
        result = result * 31 + Float.hashCode(this.muf);
        result = result * 31 + Boolean.hashCode(this.mufEstimated);
        result = result * 31 + this.mufSource.hashCode();
        result = result * 31 + this.mufStation.hashCode();
        result = result * 31 + Integer.hashCode(this.mufDistanceKm);
        result = result * 31 + Float.hashCode(this.fof2);
        result = result * 31 + this.weather.hashCode();
        result = result * 31 + this.bestBands.hashCode();
        result = result * 31 + this.condition.hashCode();
        result = result * 31 + this.alert.hashCode();
        result = result * 31 + this.noise.hashCode();
        result = result * 31 + this.updatedUtc.hashCode();
        result = result * 31 + this.bandSummary.hashCode();
        return result;
    }
}
