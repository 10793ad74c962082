/*
 * Holds one threshold rule that is checked against a speed-test TestResult. A Check is created
 * through the nested Builder and cannot be changed afterwards. apply returns true when the result
 * breaches the rule. Latency values and failed attempts breach when they are above the threshold,
 * while successful attempts and download speeds breach when they are below it. Equality and
 * hashing use all five fields.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result.Parameter;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result.TestResult;

public class Check {
  public enum SeverityLevel {
    WARNING, ERROR
  }

  /**
   * The type picks both which value apply reads and which direction of comparison counts as a
   * breach.
   */
  public enum Type {
    MAX_MS, AVG_MS, MIN_MS, SUCCESSFUL_ATTEMPTS, FAILED_ATTEMPTS,
    MIN_CHUNK_DOWNLOAD_SPEED, AVG_CHUNK_DOWNLOAD_SPEED,
    MIN_FILE_DOWNLOAD_SPEED, AVG_FILE_DOWNLOAD_SPEED
  }

  private final Type type;
  private final int priority;
  private final SeverityLevel level;
  private final String title;
  private final long threshold;

  /**
   * build does no checking, so any field that is never set keeps its Java default: null for type,
   * level and title, and 0 for priority and threshold.
   */
  public static class Builder {
    private Type type;
    private int priority;
    private SeverityLevel level;
    private String title;
    private long threshold;

    public Builder type(Type type) {
      this.type = type;
      return this;
    }

    public Builder priority(int priority) {
      this.priority = priority;
      return this;
    }

    public Builder level(SeverityLevel level) {
      this.level = level;
      return this;
    }

    public Builder title(String title) {
      this.title = title;
      return this;
    }

    public Builder threshold(long threshold) {
      this.threshold = threshold;
      return this;
    }

    public Check build() {
      return new Check(this);
    }
  }

  private Check(Builder builder) {
    this.type = builder.type;
    this.priority = builder.priority;
    this.level = builder.level;
    this.title = builder.title;
    this.threshold = builder.threshold;
  }

  public Type getType() {
    return type;
  }

  public int getPriority() {
    return priority;
  }

  public SeverityLevel getLevel() {
    return level;
  }

  public String getTitle() {
    return title;
  }

  public long getThreshold() {
    return threshold;
  }

  /**
   * Both comparisons are strict. With AVG_MS and a threshold of 200, an average of 250 ms gives
   * true and 200 ms gives false. With SUCCESSFUL_ATTEMPTS and a threshold of 3, two successes give
   * true.
   */
  public boolean apply(TestResult result) {
    switch (this.type) {
      case MIN_MS:
        return result.getMeasurement(Parameter.MIN_MS) > this.threshold;
      case AVG_MS:
        return result.getMeasurement(Parameter.AVG_MS) > this.threshold;
      case MAX_MS:
        return result.getMeasurement(Parameter.MAX_MS) > this.threshold;
      case SUCCESSFUL_ATTEMPTS:
        return result.getSuccessfulAttempts() < this.threshold;
      case FAILED_ATTEMPTS:
        return result.getFailedAttempts() > this.threshold;
      case MIN_CHUNK_DOWNLOAD_SPEED:
        return result.getMeasurement(Parameter.MIN_CHUNK_DOWNLOAD_SPEED) < this.threshold;
      case AVG_CHUNK_DOWNLOAD_SPEED:
        return result.getMeasurement(Parameter.AVG_CHUNK_DOWNLOAD_SPEED) < this.threshold;
      case MIN_FILE_DOWNLOAD_SPEED:
        return result.getMeasurement(Parameter.MIN_FILE_DOWNLOAD_SPEED) < this.threshold;
      case AVG_FILE_DOWNLOAD_SPEED:
        return result.getMeasurement(Parameter.AVG_FILE_DOWNLOAD_SPEED) < this.threshold;
    }
    // The compiler needs a return after the switch statement. Every current Type has a case, so
    // this line is reached only if a new constant is added without one.
    return false;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Check check = (Check) o;

    if (priority != check.priority) return false;
    if (threshold != check.threshold) return false;
    if (type != check.type) return false;
    if (level != check.level) return false;
    // title is dereferenced here, so equals needs a non-null title on this instance.
    return title.equals(check.title);
  }

  @Override
  public int hashCode() {
    int result = type.hashCode();
    result = 31 * result + priority;
    result = 31 * result + level.hashCode();
    result = 31 * result + title.hashCode();
    // Folds the 64-bit threshold into 32 bits by XORing its high and low halves, the same way
    // Long.hashCode does.
    result = 31 * result + (int) (threshold ^ (threshold >>> 32));
    return result;
  }

  @Override
  public String toString() {
    return "Check{" +
        "type=" + type +
        ", priority=" + priority +
        ", level=" + level +
        ", title='" + title + '\'' +
        ", threshold=" + threshold +
        '}';
  }
}
