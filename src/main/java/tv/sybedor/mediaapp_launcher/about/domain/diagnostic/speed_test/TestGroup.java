/*
 * Holds the id and title of a group of speed tests and orders groups by id. getPriority maps the
 * three known ids to 1, 2 and 3, and any other, null or empty id to 0. compareTo sorts groups
 * ascending by that value.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

public class TestGroup implements Comparable<TestGroup> {
    private final String id;
    private final String title;

    private static final String INTERNET_ID = "internet";
    private static final String FRONTEND_ID = "frontend";
    private static final String STREAMS_ID = "streams";

    public String getId() {
        return id;
    }

    public TestGroup(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * For example, "frontend" gives 2, while an unknown id matches no case, stays 0 and sorts
     * before "internet".
     */
    public int getPriority() {
        int ret = 0;
        if (id == null || id.isEmpty())
            return ret;
        switch (id) {
            case INTERNET_ID:
                ret = 1;
                break;
            case FRONTEND_ID:
                ret = 2;
                break;
            case STREAMS_ID:
                ret = 3;
                break;
        }
        return ret;
    }

    @Override
    public String toString() {
        return "TestGroup{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                '}';
    }

    @Override
    public int compareTo(TestGroup testGroup) {
        // Subtraction cannot overflow because priorities stay within 0 to 3, and groups with equal
        // priority compare as equal.
        return this.getPriority() - testGroup.getPriority();
    }
}
