/*
 * Holds one CPU reading: load fraction plus idle and total times.
 */
package unnamed;

public final class CpuTimeSample {
    public float loadFraction = 0.0f;
    public long idleTime = 0;
    public long totalTime = 0;
}
