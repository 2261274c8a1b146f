/*
 * Holds one image folder for the album grid: its directory path, a display name derived from that
 * path, up to four thumbnail file paths and an image count. The folder scan fills the fields
 * through the setters, and they are read back when each grid cell is bound.
 */
package cn.jaldator.framework.library.widget.PhotoAlbum.album;

public class AlbumFolder {
    private String path;
    private String name;
    private String thumb1;
    private String thumb2;
    private String thumb3;
    private String thumb4;
    private int count;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    // The name keeps the leading "/" of the last path segment
    public void setPath(String path) {
        // Example: "/sdcard/DCIM/Camera" gives "/Camera". A path with no "/" makes lastIndexOf
        // return -1, and substring(-1) then throws StringIndexOutOfBoundsException.
        this.name = path.substring(path.lastIndexOf("/"));
        this.path = path;
    }

    public String getThumb1() {
        return thumb1;
    }
    public void setThumb1(String thumb1) {
        this.thumb1 = thumb1;
    }
    public String getThumb2() {
        return thumb2;
    }
    public void setThumb2(String thumb2) {
        this.thumb2 = thumb2;
    }
    public String getThumb3() {
        return thumb3;
    }
    public void setThumb3(String thumb3) {
        this.thumb3 = thumb3;
    }

    public String getThumb4() {
        return thumb4;
    }

    public void setThumb4(String thumb4) {
        this.thumb4 = thumb4;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

}
