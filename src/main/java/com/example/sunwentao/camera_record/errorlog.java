package com.example.sunwentao.camera_record;

import java.io.FileWriter;
import java.io.IOException;

public class errorlog {

    private static final String LOGFILE = "errorlog.txt";

    /**
     * Appends the line to the activity log in StaticConfig.DIR, which MainActivity.onCreate fills
     * before the first call.
     */
    public static void writelog(String line) {
        try {
            FileWriter writer = new FileWriter(StaticConfig.DIR + LOGFILE, true);
            writer.write(line + "\r\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
