/*
 * Holds the outcome of a speed test: a status, counts of successful and failed attempts, and a map
 * from Parameter to measured value. Instances are made only through the nested Builder, whose
 * setters each return the builder so calls can be chained before build(). The result takes the
 * builder's map instance directly, and the getters only read it.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TestResult {

    private final Status status;
    private final long successfulAttempts;
    private final long failedAttempts;
    private final Map<Parameter, Long> measurements;


    private TestResult(@NonNull Builder builder) {
        status = builder.status;
        successfulAttempts = builder.successfulAttempts;
        failedAttempts = builder.failedAttempts;
        measurements = builder.measurements;
    }

    public Status getStatus() {
        return status;
    }

    public long getSuccessfulAttempts() {
        return successfulAttempts;
    }

    public long getFailedAttempts() {
        return failedAttempts;
    }

    /**
     * Ask only for parameters the builder set. A missing key gives null, and unboxing that null to
     * long throws NullPointerException.
     */
    public long getMeasurement(@NonNull Parameter parameter) {
        return measurements.get(parameter);
    }


    @Override
    @NonNull
    public String toString() {
        // Entries print in HashMap iteration order, so the order of measurements in the string is
        // not fixed.
        final String measurementsString = Arrays.toString(measurements.entrySet().toArray());
        return "TestResult{" +
                "status=" + status +
                ", successfulAttempts=" + successfulAttempts +
                ", failedAttempts=" + failedAttempts +
                ", measurements=" + measurementsString +
                '}';
    }

    /**
     * Fields not set before build() keep these defaults: NOT_STARTED status and zero attempt
     * counts.
     */
    public static class Builder {

        private Status status = Status.NOT_STARTED;
        private long successfulAttempts = 0L;
        private long failedAttempts = 0L;
        private final Map<Parameter, Long> measurements;


        public Builder() {
            measurements = new HashMap<>();
        }

        public Builder status(@NonNull Status status) {
            this.status = status;
            return this;
        }

        public Builder successfulAttempts(long successfulAttempts) {
            this.successfulAttempts = successfulAttempts;
            return this;
        }

        public Builder failedAttempts(long failedAttempts) {
            this.failedAttempts = failedAttempts;
            return this;
        }

        /**
         * A repeated parameter replaces the earlier value. A null value is stored as given and
         * fails later in getMeasurement.
         */
        public Builder measurement(@NonNull Parameter parameter, Long value) {
            measurements.put(parameter, value);
            return this;
        }

        public TestResult build() {
            return new TestResult(this);
        }
    }

    public enum Status {
        NOT_STARTED,
        COMPLETED,
        INTERRUPTED,
        TIME_EXPIRED
    }
}
