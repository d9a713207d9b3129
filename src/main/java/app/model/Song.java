/*
 * Plain holder for one song's artist, file name, category id and duration. Each is a string that
 * is read and written through its getter and setter with no checks, so any field may be null.
 */
package app.model;

public class Song {

    private String artist;
    private String fileName;
    private String categoryId;
    private String duration;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }
}
