package com.example.sunwentao.camera_record;

import java.io.File;

public class DeleteFiles {

    /**
     * Deletes the file at path, or the folder there with all that it holds.
     */
    public boolean DeleteFolder(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                DeleteFolder(child.getPath());
            }
        }
        return file.delete();
    }
}
