package com.badlogic.gdx.backends.android;

import java.io.File;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.files.FileHandle;

/**
 * Stand-in for libGDX's Android files (served only as an AAR): internal files are the packaged assets, read
 * from the class path, and local files live in the activity's files folder.
 */
public class AndroidFiles implements Files {

    private final String localPath;

    public AndroidFiles(File filesDir) {
        this.localPath = filesDir.getAbsolutePath() + "/";
    }

    @Override
    public FileHandle getFileHandle(String path, FileType type) {
        return new Handle(type == FileType.Local ? new File(localPath, path) : new File(path), type);
    }

    @Override
    public FileHandle classpath(String path) {
        return getFileHandle(path, FileType.Classpath);
    }

    @Override
    public FileHandle internal(String path) {
        return getFileHandle(path, FileType.Internal);
    }

    @Override
    public FileHandle external(String path) {
        return getFileHandle(path, FileType.External);
    }

    @Override
    public FileHandle absolute(String path) {
        return getFileHandle(path, FileType.Absolute);
    }

    @Override
    public FileHandle local(String path) {
        return getFileHandle(path, FileType.Local);
    }

    /** No external storage. */
    @Override
    public String getExternalStoragePath() {
        return null;
    }

    @Override
    public boolean isExternalStorageAvailable() {
        return false;
    }

    @Override
    public String getLocalStoragePath() {
        return localPath;
    }

    @Override
    public boolean isLocalStorageAvailable() {
        return true;
    }

    /** A handle of any type; its children and parents are made by FileHandle itself. */
    private static final class Handle extends FileHandle {
        Handle(File file, FileType type) {
            super(file, type);
        }
    }
}
