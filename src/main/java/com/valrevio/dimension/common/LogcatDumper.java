/*
 * Copies the device log into a text file. dumpLogcat runs logcat with time stamps in dump mode, so
 * the process prints its current buffer and exits, and writes that output line by line to the
 * named file. run does this for logcat.txt in the app's files directory and logs any exception, so
 * it can be handed to a thread or an executor.
 */
package com.valrevio.dimension.common;

import com.valrevio.dimension.AVApp;
import com.valrevio.dimension.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogcatDumper implements Runnable {

    public static void dumpLogcat(String fileName) throws IOException {

        String[] cmd = new String[] { "logcat", "-v", "time", "-d" };

        Process logcat = Runtime.getRuntime().exec(cmd);
        java.io.InputStreamReader input = new java.io.InputStreamReader(logcat.getInputStream());

        java.io.FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName);
        } catch (java.io.FileNotFoundException e) {
            // If the file cannot be opened, the reader is closed and the logcat process destroyed,
            // and the method returns without an exception.
            FileUtils.closeQuietly(input);
            logcat.destroy();
            return;
        }

        java.io.OutputStreamWriter output = new java.io.OutputStreamWriter(fos);
        java.io.BufferedReader br = new java.io.BufferedReader(input);
        java.io.BufferedWriter bw = new java.io.BufferedWriter(output);
        try {
            String line = null;
            while ((line = br.readLine()) != null) {
                bw.write(line);
                bw.newLine();
            }
        } catch (Exception e) {
            // A read or write failure ends the copy silently, and the finally block still closes
            // the streams.
            return;
        } finally {
            // The buffered writer is closed first, so its pending text is flushed to the file.
            FileUtils.closeQuietly(bw);
            FileUtils.closeQuietly(output);
            FileUtils.closeQuietly(br);
            FileUtils.closeQuietly(input);
        }

    }

    /**
     * Dumps the log to logcat.txt in the app's files folder.
     */
    @Override
    public void run() {
        try {
            dumpLogcat(new File(AVApp.getAppContext().getFilesDir(), "logcat.txt").getPath());
        } catch (Exception e) {
            Logger.logException("AV/LogcatDumper", e);
        }
    }
}
