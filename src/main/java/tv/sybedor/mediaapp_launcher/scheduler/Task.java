/*
 * Holds an immutable task description (id, name, period, offset and the work to run). A Task can
 * only be created through the nested Builder. Its setters chain, and its build copies the
 * collected values into a new Task.
 */
package tv.sybedor.mediaapp_launcher.scheduler;

public class Task {

    private final int id;
    private final String name;
    private final long period;
    private final long offset;
    private final Runnable taskWork;

    private Task(final Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.period = builder.period;
        this.offset = builder.offset;
        this.taskWork = builder.taskWork;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getPeriod() {
        return period;
    }

    public long getOffset() {
        return offset;
    }

    public Runnable getTaskWork() {
        return taskWork;
    }

    /**
     * Runs the work on the caller's thread; a task built without taskWork does nothing instead of
     * throwing.
     */
    public void run() {
        if (taskWork != null) {
            taskWork.run();
        }
    }

    @Override
    public String toString() {
        return "Task{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", period=" + period +
                ", offset=" + offset +
                ", taskWork=" + taskWork +
                '}';
    }

    /**
     * Fields left unset keep Java defaults: id, period and offset are 0, and name and taskWork are
     * null, so a bare build() gives an empty task.
     */
    public static class Builder {
        private int id;
        private String name;
        private long period;
        private long offset;
        private Runnable taskWork;

        public Builder() {

        }

        public Builder id(final int id) {
            this.id = id;
            return this;
        }

        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        public Builder period(final long period) {
            this.period = period;
            return this;
        }

        public Builder offset(final long offset) {
            this.offset = offset;
            return this;
        }

        public Builder taskWork(final Runnable taskWork) {
            this.taskWork = taskWork;
            return this;
        }

        /**
         * Each call creates a new Task from the builder's current values, so one builder can
         * produce several tasks, and later setter calls leave tasks already built unchanged.
         */
        public Task build() {
            return new Task(this);
        }

    }
}
