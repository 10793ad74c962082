/*
 * Holds the configuration of one diagnostic test: the TestType, the resource, how many attempts to
 * make within a time limit in milliseconds, and the checks that judge the result.
 * SpeedTestController reads these values per test and uses chunkSize and numChunks only for
 * DOWNLOAD_SPEED. Instances come only from Builder and have no setters.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import java.util.Arrays;
import java.util.List;

public class TestParameters {
    private final String id;
    private final TestType type;
    private final String title;
    private final String group;
    private final String resource;
    private final int attempts;
    private final long timeLimit;
    /**
     * Keeps the list reference handed to the builder rather than a copy, so later changes to that
     * list show through getCheckList.
     */
    private final List<Check> checkList;
    private final long chunkSize;
    private final long numChunks;

    /**
     * Takes the builder's current values without checking them; any field never set stays null or
     * 0.
     */
    private TestParameters(Builder builder) {
        this.id = builder.id;
        this.type = builder.type;
        this.group = builder.group;
        this.title = builder.title;
        this.resource = builder.resource;
        this.attempts = builder.attempts;
        this.timeLimit = builder.timeLimit;
        this.chunkSize = builder.chunkSize;
        this.numChunks = builder.numChunks;
        this.checkList = builder.checkList;
    }

    public String getId() {
        return id;
    }

    public TestType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getGroup() {
        return group;
    }

    public String getResource() {
        return resource;
    }

    public List<Check> getCheckList() {
        return checkList;
    }

    public int getAttempts() {
        return attempts;
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    public long getChunkSize() {
        return chunkSize;
    }

    public long getNumChunks() {
        return numChunks;
    }

    @Override
    public String toString() {
        // Prints each check through its own toString. The attempts value appears under the label
        // successfulAttempts.
        String checks = Arrays.toString(this.checkList.toArray());
        return "TestParameters{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", title='" + title + '\'' +
                ", group='" + group + '\'' +
                ", resource='" + resource + '\'' +
                ", successfulAttempts=" + attempts +
                ", timeLimit=" + timeLimit +
                ", chunkSize=" + chunkSize +
                ", numChunks=" + numChunks +
                ", checkList=" + checks +
                '}';
    }

    /**
     * Compares all ten fields. The check lists are compared element by element through
     * List.equals, so equality also depends on Check.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TestParameters that = (TestParameters) o;
        return attempts == that.attempts &&
                timeLimit == that.timeLimit &&
                chunkSize == that.chunkSize &&
                numChunks == that.numChunks &&
                id.equals(that.id) &&
                type == that.type &&
                title.equals(that.title) &&
                group.equals(that.group) &&
                resource.equals(that.resource) &&
                checkList.equals(that.checkList);
    }

    /**
     * Mixes the same fields as equals with the usual multiplier 31. Each long is folded to an int
     * by xoring its upper and lower 32 bits, which gives the same value as Long.hashCode.
     */
    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + group.hashCode();
        result = 31 * result + resource.hashCode();
        result = 31 * result + attempts;
        result = 31 * result + (int) (timeLimit ^ (timeLimit >>> 32));
        result = 31 * result + (int) (chunkSize ^ (chunkSize >>> 32));
        result = 31 * result + (int) (numChunks ^ (numChunks >>> 32));
        result = 31 * result + checkList.hashCode();
        return result;
    }

    /**
     * build reads the current values, so one builder can produce several instances. A setter
     * called later does not change instances already built, except through a shared check list.
     */
    public static class Builder {
        private String id;
        private TestType type;
        private String title;
        private String group;
        private String resource;
        private int attempts;
        private long timeLimit;
        private List<Check> checkList;
        private long chunkSize;
        private long numChunks;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder type(TestType type) {
            this.type = type;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder group(String group) {
            this.group = group;
            return this;
        }

        public Builder resource(String resource) {
            this.resource = resource;
            return this;
        }

        public Builder attempts(int attempts) {
            this.attempts = attempts;
            return this;
        }

        public Builder timeLimit(long timeLimit) {
            this.timeLimit = timeLimit;
            return this;
        }

        public Builder chunkSize(long chunkSize) {
            this.chunkSize = chunkSize;
            return this;
        }

        public Builder numChunks(long numChunks) {
            this.numChunks = numChunks;
            return this;
        }

        public Builder checkList(List<Check> checkList) {
            this.checkList = checkList;
            return this;
        }

        public TestParameters build() {
            return new TestParameters(this);
        }
    }
}
