/*
 * Sorts BandState objects highest score first by comparing the second argument's score with the
 * first's, so ties give 0.
 */
package app.channel;

import java.util.Comparator;

// Orders band states by descending score
public final class BandScoreComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        Integer secondScore = ((BandState)o2).score;
        Integer firstScore = ((BandState)o1).score;
        return secondScore.compareTo(firstScore);
    }
}
