/*
 * Runs shell commands through Runtime.exec and returns either their exit code or their standard
 * output text, with helpers that start, stop and check Windows services through net. Each exec
 * hands the process's streams to worker threads, waits for the process, then joins the threads so
 * all output is consumed before the result is read.
 */
package com.zenrano.xcommon.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringWriter;

public class CRuntimeUtils {
    public static int startService(String serviceName)
    {
        return returnErrorCodeFromExec("cmd /c net start \"" + serviceName + "\"");
    }

    public static int stopService(String serviceName)
    {
        return returnErrorCodeFromExec("cmd /c net stop \"" + serviceName + "\"");
    }

    public static boolean isServiceStarted(String serviceName)
    {
        // This is a plain substring test on the list net start prints, so a name contained in
        // another service's name also matches.
        return returnOutputStreamCodeFromExec("cmd /c net start").indexOf(serviceName) > 0;
    }

    public static int returnErrorCodeFromExec(String execPath)
    {
        // Stays -1 if exec or the wait throws, so callers get -1 instead of an exception.
        int errorCode = -1;
        try
        {
            Process process = Runtime.getRuntime().exec(execPath);
            StreamPumper inputStream = new StreamPumper(process.getInputStream(), System.out);
            StreamPumper errorStream = new StreamPumper(process.getErrorStream(), System.err);

            // start 'er up
            inputStream.start();
            errorStream.start();

            // and now wait until everything is done
            process.waitFor();
            // Joining after waitFor makes sure the pumpers have printed all remaining output
            // before the exit value is returned.
            inputStream.join();
            errorStream.join();
            errorCode = process.exitValue();
        }
        catch (IOException e)
        {
            System.out.println("IOException in returnErrorCodeFromExec !");
            e.printStackTrace();

        }
        catch (InterruptedException e)
        {
            System.out.println("InterruptedException in returnErrorCodeFromExec !");
            e.printStackTrace();
        }

        return errorCode;
    }

    public static String returnOutputStreamCodeFromExec(String execPath)
    {
        Process process = null;
        // Starts empty so that on IOException or interruption the caller gets "" rather than null.
        String output = "";
        try
        {
            process = Runtime.getRuntime().exec(execPath);
            StreamReader inputStream = new StreamReader(process.getInputStream());
            inputStream.start();

            // and now wait until everything is done
            process.waitFor();
            // The join must come before getResult so the StringWriter holds every line.
            inputStream.join();
            output = inputStream.getResult();
        }
        catch (IOException e)
        {
            System.out.println("IOexception in returnOutputStreamCodeFromExec !");
            e.printStackTrace();

        }
        catch (InterruptedException e)
        {
            System.out.println("InterruptedException in returnOutputStreamCodeFromExec !");
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Copies a stream line by line to a PrintStream until end of stream. A read error is printed
     * and ends the thread.
     */
    static class StreamPumper extends Thread {
        private final InputStream inputStream;
        private final PrintStream outputStream;

        public StreamPumper(InputStream inputStream, PrintStream outputStream) {
            this.inputStream = inputStream;
            this.outputStream = outputStream;
        }

        @Override
        public void run() {
            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    outputStream.println(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gathers a stream into one string. readLine strips line endings and write adds none, so lines
     * "a" and "b" give "ab".
     */
    static class StreamReader extends Thread {
        private final InputStream inputStream;
        private final StringWriter stringWriter;

        public StreamReader(InputStream inputStream) {
            this.inputStream = inputStream;
            this.stringWriter = new StringWriter();
        }

        @Override
        public void run() {
            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringWriter.write(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public String getResult() {
            return stringWriter.toString();
        }
    }

}
