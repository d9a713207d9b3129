/*
 * Holds one song's fields as mutable strings plus a string array, and flattens them into an
 * Android Parcel and back. writeToParcel and the Parcel constructor must keep the same field
 * order, because a Parcel is read back by position and carries no names. CREATOR is what the
 * platform calls to rebuild instances and arrays of them.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One song of the list, as the backend sends it and SongStore keeps it. It is Parcelable so that
 * the list travels in intents and saved state.
 */
public class SongDetails implements Parcelable {

    private String fileName;
    private String artist;
    private String name;
    private String duration;
    private String lyrics;
    private String categoryId;
    private String[] imagesNames;
    private String imageName;

    /**
     * Leaves every field null; the setters fill it in afterwards.
     */
    public SongDetails() {
    }

    public SongDetails(String fileName, String artist, String name, String duration, String lyrics,
                       String categoryId, String[] imagesNames, String imageName) {
        this.fileName = fileName;
        this.artist = artist;
        this.name = name;
        this.duration = duration;
        this.lyrics = lyrics;
        this.categoryId = categoryId;
        this.imagesNames = imagesNames;
        this.imageName = imageName;
    }

    /**
     * Reads in exactly the order writeToParcel writes: five strings, categoryId, the string array,
     * then imageName. Swapping or adding a field on one side only shifts every later value.
     */
    protected SongDetails(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.createStringArray(), in.readString());
    }

    public static final Creator<SongDetails> CREATOR = new Creator<SongDetails>() {
        @Override
        public SongDetails createFromParcel(Parcel in) {
            return new SongDetails(in);
        }

        @Override
        public SongDetails[] newArray(int size) {
            return new SongDetails[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero tells the platform that no file descriptors are inside the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(artist);
        dest.writeString(name);
        dest.writeString(duration);
        dest.writeString(lyrics);
        dest.writeString(categoryId);
        // The array goes between categoryId and imageName, matching createStringArray in the
        // Parcel constructor.
        dest.writeStringArray(imagesNames);
        dest.writeString(imageName);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * Returns the stored array itself, so a caller that changes its elements changes this song.
     */
    public String[] getImagesNames() {
        return imagesNames;
    }

    public void setImagesNames(String[] imagesNames) {
        this.imagesNames = imagesNames;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
}
