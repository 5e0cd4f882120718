/*
 * A small stand-in for the directory chooser library (net.rdrei.android.dirchooser), whose served
 * version needs the old support library and cannot share a resource table with AndroidX (see
 * README). This is the chooser's configuration, passed to DirectoryChooserActivity as a
 * Parcelable extra.
 */
package net.rdrei.android.dirchooser;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How the chooser behaves: the name offered for a new folder, whether that name may be edited
 * before the folder is made, and whether a folder that is not writable may be chosen.
 */
public final class DirectoryChooserConfig implements Parcelable {

    private final String newDirectoryName;
    private final boolean allowReadOnlyDirectory;
    private final boolean allowNewDirectoryNameModification;

    private DirectoryChooserConfig(String newDirectoryName, boolean allowReadOnlyDirectory,
            boolean allowNewDirectoryNameModification) {
        this.newDirectoryName = newDirectoryName;
        this.allowReadOnlyDirectory = allowReadOnlyDirectory;
        this.allowNewDirectoryNameModification = allowNewDirectoryNameModification;
    }

    public static Builder builder() {
        return new Builder();
    }

    String getNewDirectoryName() {
        return newDirectoryName;
    }

    boolean isAllowReadOnlyDirectory() {
        return allowReadOnlyDirectory;
    }

    boolean isAllowNewDirectoryNameModification() {
        return allowNewDirectoryNameModification;
    }

    /**
     * Collects the options; unset ones are "New folder", false and false.
     */
    public static final class Builder {
        private String newDirectoryName = "New folder";
        private boolean allowReadOnlyDirectory = false;
        private boolean allowNewDirectoryNameModification = false;

        private Builder() {
        }

        public Builder newDirectoryName(String newDirectoryName) {
            this.newDirectoryName = newDirectoryName;
            return this;
        }

        public Builder allowReadOnlyDirectory(boolean allowReadOnlyDirectory) {
            this.allowReadOnlyDirectory = allowReadOnlyDirectory;
            return this;
        }

        public Builder allowNewDirectoryNameModification(boolean allowNewDirectoryNameModification) {
            this.allowNewDirectoryNameModification = allowNewDirectoryNameModification;
            return this;
        }

        public DirectoryChooserConfig build() {
            return new DirectoryChooserConfig(newDirectoryName, allowReadOnlyDirectory,
                    allowNewDirectoryNameModification);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(newDirectoryName);
        dest.writeInt(allowReadOnlyDirectory ? 1 : 0);
        dest.writeInt(allowNewDirectoryNameModification ? 1 : 0);
    }

    public static final Parcelable.Creator<DirectoryChooserConfig> CREATOR =
            new Parcelable.Creator<DirectoryChooserConfig>() {
        @Override
        public DirectoryChooserConfig createFromParcel(Parcel in) {
            String name = in.readString();
            boolean readOnly = in.readInt() != 0;
            boolean modification = in.readInt() != 0;
            return new DirectoryChooserConfig(name, readOnly, modification);
        }

        @Override
        public DirectoryChooserConfig[] newArray(int size) {
            return new DirectoryChooserConfig[size];
        }
    };
}
