/*
 * Accumulates the peak and the sum of squares over fixed 2048-sample blocks of 16-bit audio.
 */
package app.channel;

/** 累计样本的峰值与 RMS，输出为 dB（相对 32768，无样本时为 -120）。 */
public final class AudioLevelMeter {
  public int peak;
  public double sumSquares;
  public long sampleCount;

  /** 每次累计 2048 个样本。 */
  public final void accumulate(final short[] samples) {
    // samples needs at least 2048 entries, or this throws ArrayIndexOutOfBoundsException; entries
    // past 2048 are ignored.
    for (int i = 0; i < 2048; i++) {
      final int s = samples[i];
      final int abs = s < 0 ? -s : s;
      if (abs > peak) peak = abs;
      sumSquares += (double) s * s;
    }
    sampleCount += 2048;
  }

  public final String formatLevels() {
    final double peakDb =
        peak <= 0 ? -120.0 : 20 * Math.log10(peak / 32768.0);
    final double rmsDb;
    if (sampleCount == 0) {
      rmsDb = -120.0;
    } else {
      final double rms = Math.sqrt(sumSquares / sampleCount);
      rmsDb = rms <= 0 ? -120.0 : 20 * Math.log10(rms / 32768.0);
    }
    return String.format("peak=%.1f/rms=%.1f", peakDb, rmsDb);
  }
}
