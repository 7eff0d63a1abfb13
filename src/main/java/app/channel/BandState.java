/*
 * Immutable value holding a band name, a score and an int color; BandScoreComparator orders these
 * by score and ValueFormatter mode 1 prints them.
 */
package app.channel;

import checks.ObjectEquality;

public final class BandState
{
    public final String band;
    public final int score;
    public final int color;

    public BandState(String band, int score, int color)
    {
        this.band = band;
        this.score = score;
        this.color = color;
    }

    /**
     * Equal only when band, score and color all match; because the class is final, instanceof
     * admits no subclass.
     */
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        } else if (!(that instanceof BandState)) {
            return false;
        } else {
            BandState other = (BandState)that;
            // band goes through ObjectEquality.areEqual while score and color compare directly.
            if (!ObjectEquality.areEqual(this.band, other.band)) {
                return false;
            } else if (this.score != other.score) {
                return false;
            } else {
                return this.color == other.color;
            }
        }
    }

    public String toString() {
        return "BandState(band=" + this.band + ", score=" + this.score + ", color=" + this.color + ")";
    }

    public int hashCode() {
        // Combines the same three fields equals checks as (band hash*31 + score)*31 + color; band
        // hash 10, score 3 and color 5 give (310+3)*31+5 = 9708.
        return ((this.band.hashCode() * 31 + Integer.hashCode(this.score)) * 31 + Integer.hashCode(this.color));
    }
}
