package com.zaltador.math.stats;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Running count, sum, sum of squares, min, max and last value of long samples, with mean and
 * sample standard deviation derived on demand. All state changes and getters are synchronized on
 * the instance.
 */
public class DescriptiveStatistics {

  public static final String DEFAULT_FORMAT = "0.###";
  public static final NumberFormat FORMATTER = new DecimalFormat(DEFAULT_FORMAT);

  private long min = Long.MAX_VALUE;
  private long max = Long.MIN_VALUE;
  private long sum = 0;
  private long count = 0;
  /**
   * Sum of squared values, kept so the deviation can be computed without storing samples. Once it
   * or a square overflows it is treated as overflow.
   */
  private long squares = 0;
  private long last = 0;

  public DescriptiveStatistics() {

  }

  public synchronized void reset() {

    sum = 0;
    squares = 0;
    count = 0;

    max = Long.MIN_VALUE;
    min = Long.MAX_VALUE;

    last = 0;
  }

  public synchronized void addValue(long value) {

    sum += value;
    // The square is taken in long arithmetic; a magnitude above about 3.04e9 wraps the product
    // itself, which the check below finds by dividing it back.
    long square = value * value;
    squares += square;

    // The starting MAX_VALUE and MIN_VALUE make the first sample become both min and max.
    min = (value < min) ? value : min;
    max = (value > max) ? value : max;
    
    last = value;

    ++count;
    
    // the square or the sum of squares overflowed; start over
    if ( squares < 0 || (value != 0 && square / value != value) ) {
      // Everything is cleared, including the sample just added, so counting starts again from
      // zero.
      reset();
    }
    
  }

  /**
   * Returns 0.0 when no values have been added, rather than dividing by zero.
   */
  public synchronized double getMean() {

    double mean = 0.0;

    if (count > 0) {
      mean = (double) sum / (double) count;
    }
    
    return mean;
  }

  public synchronized double getStdDev() {

    double stdDev = 0.0;

    if (count > 1) {
      // Sample (n-1) standard deviation from running sums. For values 2 and 4: sum 6, squares 20,
      // count 2, so (20 - 36/2) / 1 = 2, sqrt = 1.414. Fewer than two values give 0.0.
      stdDev = Math.sqrt((squares - (((double) sum * (double) sum) / (double) count)) / (count - 1));
    }
    
    return stdDev;
  }

  public synchronized long getCount() {
    return count;
  }

  public synchronized long getSum() {
    return sum;
  }

  public synchronized long getMax() {
    return max;
  }

  public synchronized long getMin() {
    return min;
  }

  public synchronized long getLast() {
    return last;
  }
  
  /**
   * Multi-line dump of the raw fields plus the formatted mean and deviation, using the "0.###"
   * pattern.
   */
  @Override
  public synchronized String toString() {

    final String sep = "\n, ";

    StringBuilder builder = new StringBuilder();
    builder.append("DescriptiveStatistics{");
    builder.append("sum=").append(sum).append(sep);
    builder.append("min=").append(min).append(sep);
    builder.append("max=").append(max).append(sep);
    builder.append("last=").append(last).append(sep);
    builder.append("squares=").append(squares).append(sep);
    builder.append("count=").append(count).append(sep);
    // the shared formatter is not thread-safe
    synchronized (FORMATTER) {
      builder.append("mean=").append(FORMATTER.format(getMean())).append(sep);
      builder.append("dev=").append(FORMATTER.format(getStdDev()));
    }
    builder.append("\n}");
    
    return builder.toString();
  }

}
