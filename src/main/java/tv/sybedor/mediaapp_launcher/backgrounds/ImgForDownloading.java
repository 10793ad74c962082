/*
 * Holds one image's name and MD5 checksum plus a mutable downloaded flag. Equality and hashing use
 * only name and md5, so the flag can change without moving an entry in a hash set or map.
 */
package tv.sybedor.mediaapp_launcher.backgrounds;

public class ImgForDownloading {
    private final String name;
    private final String md5;
    private boolean isDownloaded;

    public ImgForDownloading(String name, String md5, boolean isDownloaded) {
        this.name = name;
        this.md5 = md5;
        this.isDownloaded = isDownloaded;
    }

    public String getName() {
        return name;
    }

    public String getMd5() {
        return md5;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImgForDownloading that = (ImgForDownloading) o;

        if (!name.equals(that.name)) return false;
        return md5.equals(that.md5);
    }

    @Override
    public int hashCode() {
        // Combines the two hashes as 31 * name hash + md5 hash; a null name or md5 throws
        // NullPointerException here and in equals.
        int result = name.hashCode();
        result = 31 * result + md5.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ImgForDownloading{" +
                "name='" + name + '\'' +
                ", md5='" + md5 + '\'' +
                ", isDownloaded=" + isDownloaded +
                '}';
    }
}
