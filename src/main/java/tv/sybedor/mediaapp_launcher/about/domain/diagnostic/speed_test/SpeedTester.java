/*
 * Times DNS lookups, TCP connects and raw HTTP downloads and packs the figures into TestResult
 * objects. The DNS and connect tests share performDnsOrConnectionTest, which repeats an ITester
 * and reduces elapsed times to min, avg and max in milliseconds. Downloads repeat
 * measureDownloadSpeedOnce and aggregate its speeds in bit/s. In both paths one deadline is fixed
 * at the start and one IInterrupt is polled. The reason for stopping early, TIME_EXPIRED or
 * INTERRUPTED, becomes the result status even when earlier attempts succeeded.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result.Parameter;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result.TestResult;
import tv.sybedor.mediaapp_launcher.common.LogCallback;

public class SpeedTester {
    private static final String TAG = "tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.SpeedTester";

    /**
     * Milliseconds. Used as the connect timeout and, for downloads, as the read timeout, so one
     * blocked read can wait this long before the deadline or interrupt is checked again.
     */
    private static final int SOCKET_TIMEOUT = 20000;
    /**
     * Applied before connecting in prepareSocketAndConnect, because Socket needs that order for a
     * receive window above 64 KB to take effect.
     */
    private static final int SOCKET_BUFFER_SIZE = 1024 * 512; // 512 KB
    /**
     * Returned by the single-attempt timers on failure; performDnsOrConnectionTest counts it as a
     * failed attempt, not as a time.
     */
    private static final long TEST_ERROR = -1;

    private final LogCallback logger;

    public SpeedTester() {
        this.logger = msg -> {
        };
    }

    // calculate min, avg and max values from all attempts
    public TestResult measureConnectionTime(String ipPort, long timeLimit, int maxAttempts, IInterrupt interrupt) {
        return performDnsOrConnectionTest(
                maxAttempts,
                timeLimit,
                interrupt,
                () -> measureConnectionTime(ipPort)
        );
    }

    /**
     * Uses the same attempt loop as the connect test; host may be a full URL or a bare host name.
     */
    public TestResult measureResolveTime(String host, long timeLimit, int maxAttempts, IInterrupt interrupt) {
        return performDnsOrConnectionTest(
                maxAttempts,
                timeLimit,
                interrupt,
                () -> measureResolveTime(host)
        );
    }

    /**
     * The deadline is passed into every attempt, so it also bounds a download already in progress.
     * Only attempts that return COMPLETED count as successful. A null result, or one cut short by
     * the interrupt or the deadline, counts as failed and its speeds are dropped. With no
     * successful attempt, all four speeds stay 0.
     */
    public TestResult measureDownloadSpeed(String url, long timeLimit, int maxAttempts, long chunkSize, long chunkNum, IInterrupt interrupt) {
        logger.onLog("measure download speed");
        List<TestResult> testResultParameters = new ArrayList<>();
        long testEndDeadline = System.currentTimeMillis() + timeLimit;
        TestResult.Status tstStatus = TestResult.Status.COMPLETED;
        int successfulAttempts = 0;
        int failedAttempts = 0;
        for (int i = 0; i < maxAttempts; ++i) {
            logger.onLog("iteration: " + i);
            if (interrupt.isInterrupted()) { // desired completion of download
                tstStatus = TestResult.Status.INTERRUPTED;
                break;
            }
            if (System.currentTimeMillis() > testEndDeadline) { // timeout
                tstStatus = TestResult.Status.TIME_EXPIRED;
                break;
            }
            TestResult testResult = measureDownloadSpeedOnce(
                    url,
                    testEndDeadline,
                    chunkSize,
                    chunkNum,
                    interrupt);

            if (testResult != null && testResult.getStatus() == TestResult.Status.COMPLETED) {
                testResultParameters.add(testResult);
                ++successfulAttempts;
            } else {
                ++failedAttempts;
            }
        }

        long minChunkDownloadSpeed = 0;
        long avgChunkDownloadSpeed = 0;
        long minFileDownloadSpeed = 0;
        long avgFileDownloadSpeed = 0;

        if (!testResultParameters.isEmpty()) {
            minChunkDownloadSpeed = calcMin(testResultParameters, Parameter.MIN_CHUNK_DOWNLOAD_SPEED);
            avgChunkDownloadSpeed = calcAvg(testResultParameters, Parameter.AVG_CHUNK_DOWNLOAD_SPEED);
            // Both file figures come from each attempt's FILE_DOWNLOAD_SPEED, as its smallest
            // value and its mean. Example: attempts at 4,000,000 and 6,000,000 bit/s give min
            // 4,000,000 and avg 5,000,000.
            minFileDownloadSpeed = calcMin(testResultParameters, Parameter.FILE_DOWNLOAD_SPEED);
            avgFileDownloadSpeed = calcAvg(testResultParameters, Parameter.FILE_DOWNLOAD_SPEED);
        }

        TestResult result = new TestResult.Builder()
                .status(tstStatus)
                .successfulAttempts(successfulAttempts)
                .failedAttempts(failedAttempts)
                .measurement(Parameter.MIN_CHUNK_DOWNLOAD_SPEED, minChunkDownloadSpeed)
                .measurement(Parameter.AVG_CHUNK_DOWNLOAD_SPEED, avgChunkDownloadSpeed)
                .measurement(Parameter.MIN_FILE_DOWNLOAD_SPEED, minFileDownloadSpeed)
                .measurement(Parameter.AVG_FILE_DOWNLOAD_SPEED, avgFileDownloadSpeed)
                .build();

        logger.onLog("final result: " + result);
        return result;
    }

    /**
     * The deadline is checked only before each attempt, so a started attempt may overrun it; a
     * connect can take up to SOCKET_TIMEOUT. Example: times 30, -1, 10 and 20 ms give three
     * successes and one failure, and the sorted 10, 20, 30 give min 10, avg 20, max 30. If nothing
     * succeeds, or maxAttempts is 0, all three stay 0.
     */
    private TestResult performDnsOrConnectionTest(
            int maxAttempts,
            long timeLimit,
            IInterrupt interrupt,
            ITester tester
    ) {
        List<Long> testResultParameters = new ArrayList<>();
        long curTime = System.currentTimeMillis();
        long testEndDeadline = curTime + timeLimit;
        TestResult.Status tstStatus = TestResult.Status.COMPLETED;
        int successfulAttempts = 0;
        int failedAttempts = 0;

        for (int i = 0; i < maxAttempts; ++i) {
            if (interrupt.isInterrupted()) { // desired completion of download
                tstStatus = TestResult.Status.INTERRUPTED;
                break;
            }
            curTime = System.currentTimeMillis();
            if (curTime > testEndDeadline) { // timeout
                tstStatus = TestResult.Status.TIME_EXPIRED;
                break;
            }
            long time = tester.run();
            if (time == TEST_ERROR) {
                ++ failedAttempts;
            }
            else {
                ++ successfulAttempts;
                testResultParameters.add(time);
            }
        }

        long min = 0;
        long avg = 0;
        long max = 0;

        if (!testResultParameters.isEmpty()) {
            Collections.sort(testResultParameters);
            min = testResultParameters.get(0);
            avg = calcAvg(testResultParameters);
            max = testResultParameters.get(testResultParameters.size() - 1);
        }

        TestResult result = new TestResult.Builder()
                .status(tstStatus)
                .successfulAttempts(successfulAttempts)
                .failedAttempts(failedAttempts)
                .measurement(Parameter.MIN_MS, min)
                .measurement(Parameter.AVG_MS, avg)
                .measurement(Parameter.MAX_MS, max)
                .build();

        return result;
    }

    /**
     * Sends a GET and reads the raw response, header bytes included. Reading stops once
     * reqFileSize bytes have arrived, or at end of stream, interrupt or deadline. Each time at
     * least chunkSize bytes have gathered, their speed is recorded. Returns null when no chunk was
     * completed, which covers a failed connect; otherwise the status tells why reading stopped.
     */
    public TestResult measureDownloadSpeedOnce(
            String spec,
            long testEndDeadline,
            long chunkSize,
            long chunkNum,
            IInterrupt interrupt
    ) {
        logger.onLog("resource: " + spec + " testEndTime: " + testEndDeadline + " chunkSize: " + chunkSize + " chunkNum: " + chunkNum);
        long fileSpeed = 0;
        long reqFileSize = chunkSize * chunkNum;
        List<Long> chunkSpeedList = new ArrayList<>();
        TestResult.Status tstStatus = TestResult.Status.COMPLETED;
        Socket socket = null;

        try {
            URL url = new URL(spec);
            socket = prepareSocketAndConnect(url);
            if (socket == null || !socket.isConnected()) {
                return null;
            }
            sendDownloadRequest(socket, url);
            InputStream socketInputStream = socket.getInputStream();
            int fileSize = 0;
            byte[] buf = new byte[1024];
            int len;
            long startTime = System.currentTimeMillis();
            long curTime = System.currentTimeMillis();
            long chunkTime = System.currentTimeMillis();
            long curChunkSize = 0;

            // The interrupt and the deadline are tested after each read returns, so the bytes of
            // the read that triggers the stop are not counted.
            while ((len = socketInputStream.read(buf)) != -1) {
                if (interrupt.isInterrupted()) { // desired completion of download
                    tstStatus = TestResult.Status.INTERRUPTED;
                    break;
                }
                curTime = System.currentTimeMillis();
                if (curTime > testEndDeadline) { // timeout
                    tstStatus = TestResult.Status.TIME_EXPIRED;
                    break;
                }
                fileSize += len;
                curChunkSize += len;
                // A chunk closes on the first read that reaches chunkSize, so it may be up to 1023
                // bytes larger, and that surplus is measured with it. Example: 102,400 bytes in
                // 100 ms give 8 * 102400 / 100 = 8192 bit/ms, reported as 8,192,000 bit/s.
                if (curChunkSize >= chunkSize) { // confirmed copying the required chunk
                    curTime = System.currentTimeMillis();
                    long time = curTime - chunkTime;
                    long speed;
                    if (time != 0) {
                        speed = (8 * curChunkSize / time); // bit/ms
                    } else {
                        // A chunk that finishes within the same millisecond is treated as taking 1
                        // ms, which avoids dividing by zero.
                        speed = 8 * curChunkSize;
                    }
                    logger.onLog("time: " + time + " size: " + curChunkSize + " speed: " + speed);
                    chunkTime = System.currentTimeMillis();
                    chunkSpeedList.add(speed);
                    curChunkSize = 0;
                }
                if (fileSize >= reqFileSize) // whole file has been downloaded
                    break;
            }
            // Like the first chunk, this span starts right after the request is sent, so it
            // includes the wait for the first response byte.
            long fileDownloadTime = System.currentTimeMillis() - startTime;
            if (fileDownloadTime != 0) {
                fileSpeed = (8 * fileSize / fileDownloadTime); // bit/ms
            } else {
                fileSpeed = 8 * fileSize;
            }
        } catch (IOException | ArithmeticException ex) {
            // chunk speeds measured before the failure are still reported
            fileSpeed = 0;
        } finally {
            closeSocket(socket);
        }

        if (chunkSpeedList.isEmpty())
            return null;

        // The slowest chunk sorts first. The average is truncated in bit/ms before being scaled.
        Collections.sort(chunkSpeedList);
        long minChunkSpeed = chunkSpeedList.get(0);
        long avgChunkSpeed = calcAvg(chunkSpeedList);

        return new TestResult.Builder()
                .status(tstStatus)
                .successfulAttempts(1)
                .failedAttempts(0)
                .measurement(Parameter.MIN_CHUNK_DOWNLOAD_SPEED, minChunkSpeed * 1000) // to bit/s
                .measurement(Parameter.AVG_CHUNK_DOWNLOAD_SPEED, avgChunkSpeed * 1000) // to bit/s
                .measurement(Parameter.FILE_DOWNLOAD_SPEED, fileSpeed * 1000) // to bit/s
                .build();
    }

    /**
     * If the string does not parse as a URL, it is looked up as given. Only InetAddress.getByName
     * is timed, and an unknown host yields TEST_ERROR.
     */
    private long measureResolveTime(String host) {
        try {
            String hostname = host;
            try {
                URL url = new URL(host);
                hostname = url.getHost();
            } catch (MalformedURLException ignored) {
            }
            long startTime = System.currentTimeMillis();
            InetAddress.getByName(hostname);
            return System.currentTimeMillis() - startTime;
        } catch (UnknownHostException ignored) {
        }
        return TEST_ERROR;
    }

    /**
     * Times only socket.connect. An SSLSocket starts its handshake on first I/O or on
     * startHandshake, so for https this is the TCP connect time too. A string that is not a URL is
     * read as host or host:port: "host:8080" gives port 8080, and "host" keeps port 80. A failed
     * or timed-out connect yields TEST_ERROR.
     */
    private long measureConnectionTime(String ipPort) {
        Socket socket = null;
        SocketAddress addr;
        int port = 80;
        URL url = null;
        try {
            url = new URL(ipPort );
        } catch (MalformedURLException | NullPointerException ignored) {}
        try {
            String host;
            if (url != null) {
                if ("https".equals(url.getProtocol())) {
                    SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                    socket = sslSocketFactory.createSocket();
                }
                else
                    socket = new Socket();
                host = url.getHost();
                port = url.getPort();
                if (port == -1) {
                    if ("http".equals( url.getProtocol()))
                        port = 80;
                    else
                        port = 443;
                }
            }

            else { // перестраховка если вместо полного url пришли 2 параметра
                socket = new Socket();
                host = ipPort;
                String[] tokens = host.split(":");
                if (tokens.length == 2) {
                    host = tokens[0];
                    port = Integer.parseInt(tokens[1]);
                }
            }
            addr = new InetSocketAddress(host, port);
            long startTime = System.currentTimeMillis();
            socket.connect(addr, SOCKET_TIMEOUT);
            if (socket.isConnected())
                return System.currentTimeMillis() - startTime;
        } catch (IOException ignored) {
        } finally {
            closeSocket(socket);
        }
        return TEST_ERROR;
    }

    /**
     * Without an explicit port, http uses 80 and any other protocol 443. After the connect,
     * SOCKET_TIMEOUT becomes the read timeout, so a stalled server makes read throw
     * SocketTimeoutException, which the caller catches as an IOException.
     */
    private Socket prepareSocketAndConnect(URL url) throws IOException {
        Socket socket;
        if ("https".equals(url.getProtocol())) {
            SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            socket = sslSocketFactory.createSocket();
        } else {
            socket = new Socket();
        }

        socket.setReceiveBufferSize(SOCKET_BUFFER_SIZE);
        int port = url.getPort();
        if (port == -1) {
            if ("http".equals(url.getProtocol()))
                port = 80;
            else
                port = 443;
        }
        final String host = url.getHost();
        SocketAddress addr = new InetSocketAddress(host, port);
        socket.connect(addr, SOCKET_TIMEOUT);
        socket.setSoTimeout(SOCKET_TIMEOUT);
        return socket;
    }

    /**
     * HTTP/1.0 makes the server close the connection after the body, which ends the read loop with
     * -1 when the file is smaller than the requested size. getFile keeps any query string.
     */
    private void sendDownloadRequest(Socket socket, URL url) throws IOException {
        String target = url.getFile().isEmpty() ? "/" : url.getFile();
        String get = "GET " + target + " HTTP/1.0\r\n" + "Host: " + url.getHost() +
                "\r\n\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(get.getBytes());
        out.flush();
    }

    /**
     * Accepts a null or already closed socket and ignores close errors, so it can run in finally
     * after any failure.
     */
    private void closeSocket(Socket socket) {
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Truncating integer mean: 10, 20 and 25 give 55 / 3 = 18. An empty list divides by zero, so
     * callers check for emptiness first.
     */
    private long calcAvg(List<Long> list) {
        long avg = 0;
        for (long val : list)
            avg += val;
        avg /= list.size();
        return avg;
    }

    private long calcAvg(List<TestResult> results, Parameter param) {
        long avg = 0;
        for (TestResult result : results) {
            avg += result.getMeasurement(param);
        }
        avg /= results.size();
        return avg;
    }

    /**
     * Needs a non-empty list, because Collections.min throws on an empty one.
     */
    private long calcMin(List<TestResult> results, Parameter param) {
        TestResult res = Collections.min(results, (o1, o2) -> Long.valueOf(o1.getMeasurement(param)).compareTo(o2.getMeasurement(param)));
        return res.getMeasurement(param);
    }

    /**
     * One timed attempt that returns elapsed milliseconds, or TEST_ERROR on failure.
     */
    public interface ITester {
        long run();
    }

    /**
     * Polled between attempts and between reads; true stops the measurement with status
     * INTERRUPTED.
     */
    public interface IInterrupt {
        boolean isInterrupted();
    }

}
