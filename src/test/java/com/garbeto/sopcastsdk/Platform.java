/*
 * Shared helpers for the live tests. start launches the LivePlatform server as a separate java
 * process once per JVM, copies its upload and report URLs from its first output line into system
 * properties, and keeps every later output line in LINES for await to search. drop tells the
 * process to close its uploading sockets. MICROPHONE feeds the shadow AudioRecord, and listener
 * records each app callback as text.
 */
package com.garbeto.sopcastsdk;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.*;
import java.lang.reflect.Proxy;
import java.util.*;

/** Runs stubs/LivePlatform.java once and keeps what it prints. */
class Platform {
    static final String APP_ID = "test_app";
    static final String TOKEN = "test_token";
    /**
     * A synchronized list: the copier thread adds to it while await iterates while holding its
     * lock.
     */
    static final List<String> LINES = Collections.synchronizedList(new ArrayList<>());
    /** A 44100 Hz 16-bit mono microphone's pace; it hears ones. */
    static final ShadowAudioRecord.AudioRecordSource MICROPHONE = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
            try {
                // 44100 samples × 2 bytes = 88200 bytes a second, about 88 per millisecond, so
                // reads keep real-time pace. For example, 4096 bytes wait 46 ms.
                Thread.sleep(size / 88);
            } catch (InterruptedException e) {
                return 0;
            }
            // Filled with ones so that muted audio, all zeros, can be told apart.
            Arrays.fill(audioData, offset, offset + size, (byte) 1);
            return size;
        }
    };
    private static Process sProcess;

    /** An app's listener: prints and adds each callback. */
    static LFLiveView.OnLiveListener listener(List<String> events) {
        return (LFLiveView.OnLiveListener) Proxy.newProxyInstance(Platform.class.getClassLoader(),
                new Class<?>[]{LFLiveView.OnLiveListener.class}, (proxy, method, args) -> {
                    // The method name plus the first argument, if any, for example "onStartError
                    // GET_UPLOAD_URL_FAIL".
                    String event = method.getName() + (args == null ? "" : " " + args[0]);
                    System.out.println("callback: " + event);
                    return events.add(event);
                });
    }

    static synchronized void start() throws IOException {
        if (sProcess != null) {
            return;
        }
        // Runs the server's source file with this JVM's own java launcher. HTTP port "0" takes a
        // free port.
        sProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/LivePlatform.java", APP_ID, TOKEN, "0").start();
        // Kills the server process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(sProcess::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(sProcess.getInputStream()));
        // The first line reads "upload url API <url> report address <url> report stream port <n>".
        // Split on spaces, index 3 is the upload-URL API and index 6 is the report URL.
        String[] first = out.readLine().split(" ");
        System.setProperty("lflive.upload_url", first[3]);
        System.setProperty("lflive.report_url", first[6]);
        // A background thread copies every later line until the process's output ends.
        new Thread(() -> out.lines().forEach(LINES::add)).start();
    }

    /** Waits for a line holding all the parts. */
    static void await(String... parts) throws InterruptedException {
        // Up to 1000 × 10 ms, about ten seconds. Every line seen so far is searched, not just new
        // ones, so callers clear LINES to wait for fresh output.
        for (int i = 0; i < 1000; i++) {
            synchronized (LINES) {
                for (String line : LINES) {
                    if (Arrays.stream(parts).allMatch(line::contains)) {
                        return;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("The stand-in never printed " + Arrays.toString(parts));
    }

    static void drop() throws IOException {
        OutputStream in = sProcess.getOutputStream();
        // The server closes all uploading sockets when it reads this line.
        in.write("drop\n".getBytes());
        in.flush();
    }
}
