/*
 * Drives a URL test run: reads a settings file into the shared utilCyblockUrlTest object, then
 * fetches each listed URL with a raw-socket HTTP/1.0 GET, either straight to its host or through a
 * configured proxy, and sorts each reply. run parses the file up to a "begin" line, then calls
 * checkUrl once per fetch. checkUrl stores the URL in settings.urlString and sends the request,
 * and copyStream reads the whole reply and adds the result to the counters and time totals held in
 * settings. The settings object holds all the run state this class writes, and run zeroes its
 * per-category arrays before reading the file.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

import wc.utils.utilCyblockUrlTest;

/**
 * Runnable so a worker can run on its own thread; index tags this worker's status and verbose
 * lines.
 */
public class UrlTestWorker implements Runnable {
    private int index = 0;
    /**
     * One timer per worker, restarted by every copyStream call, so each reply is timed on its own.
     */
    private final ElapsedTimer timer = new ElapsedTimer();
    private utilCyblockUrlTest settings = null;
    private FileHelper reader = null;
    private String fileName = "";
    private String line = "";
    private boolean finished = false;

    public UrlTestWorker(int idx, String fileName, utilCyblockUrlTest settings) {
        // Stored one above the idx passed in, so a worker built with idx 0 prints as 1.
        this.index = ++idx;
        this.fileName = fileName;
        this.settings = settings;

        reader = new FileHelper();

        line = "";
        finished = false;
    }

    public void run() {
        FileHandle fR = new FileHandle(fileName);

        if (reader.open(fR)) {
            // Zero out the arrays...
            for (int i=0; i < settings.totalPerCategory.length; i++) {
                settings.totalPerCategory[i] = 0;
            }
            for (int i=0; i < settings.allowPerCategory.length; i++) {
                settings.allowPerCategory[i] = 0;
            }
            for (int i=0; i < settings.blockPerCategory.length; i++) {
                settings.blockPerCategory[i] = 0;
            }
            for (int i=0; i < settings.timeTotalPerCategory.length; i++) {
                settings.timeTotalPerCategory[i] = 0L;
            }
            for (int i=0; i < settings.timeAllowPerCategory.length; i++) {
                settings.timeAllowPerCategory[i] = 0L;
            }
            for (int i=0; i < settings.timeBlockPerCategory.length; i++) {
                settings.timeBlockPerCategory[i] = 0L;
            }

            boolean beginOfLoopFound = false; // guilty until proven innocent.  :-)

            // Fresh vectors, so entries from an earlier run are not repeated. The two are
            // parallel: element i of loopMax is the repeat count for element i of loopUrl. They
            // are handed to the settings once the file is read, so workers reading it at the
            // same time neither add to one another's lists nor see them half read.
            Vector loopMax = new Vector();
            Vector loopUrl = new Vector();

            line = reader.readLine(fR);
            // Parsing stops at the first "begin" line or at end of file; the "begin" branch reads
            // no further line, which is what ends the loop, so nothing after it is read.
            while (line != null & beginOfLoopFound == false) {
                // Lines starting with "#" and empty lines are skipped; every test below uses
                // startsWith, so for example a line "verbosity" would also turn verbose on.
                if (line.startsWith("#") | line.equals("")) {
                    // ignore comments...

                    line = reader.readLine(fR);

                }
                else if (line.startsWith("proxy")) {
                    // "var" section of the properties file
                    settings.proxyServerName = StringUtils.getTokenAt(line,":", 2);

                    // Host and port are the second and third tokens split on ":", not on the
                    // configurable delimiter.
                    settings.proxyServerPort =
                        IntParser.parseInt(80, StringUtils.getTokenAt(line, ":", 3));
                    line = reader.readLine(fR);
                }
                else if (line.startsWith("delay")) {
                    // Split on settings.delimiter as it stands at this point, so a "delimiter"
                    // line only affects delay and url lines that come after it in the file.
                    settings.delay =
                    IntParser.parseLong(0L, StringUtils.getTokenAt(line,settings.delimiter, 2));
                    if (settings.verbose) {
                        System.err.println(
                            "Delay set to (" + settings.delay + ") ms");
                    }
                    line = reader.readLine(fR);
                }
                else if (line.startsWith("delimiter")) {
                    // The delimiter line itself is always split on ":", whatever delimiter is
                    // currently set.
                    settings.delimiter =
                    StringUtils.getTokenAt(line, ":", 2);
                    line = reader.readLine(fR);
                }
                else if (line.startsWith("verbose")) {
                    // The keyword alone sets the flag; this loop only ever sets verbose and
                    // response to true.
                    settings.verbose = true;
                    line = reader.readLine(fR);
                }
                else if (line.startsWith("response")) {
                    settings.response = true;
                    line = reader.readLine(fR);
                }

                else if (line.startsWith("url")) {
                    // "loop" block

                    String buff = line;
                    // Token two is the repeat count and token three the URL, both split on
                    // settings.delimiter, so the URL must not contain the delimiter or it is cut
                    // into several tokens.
                    Integer maximum = new Integer(IntParser.parseInt(0, StringUtils.getTokenAt(buff,settings.delimiter, 2)));
                    loopMax.addElement(maximum);

                    loopUrl.addElement(StringUtils.getTokenAt(line,settings.delimiter, 3));

                    line = reader.readLine(fR);
                }
                else if (line.startsWith("begin")) {
                    beginOfLoopFound = true;
                }
                else {
                    // unrecognised line, skip it...
                    line = reader.readLine(fR);
                }
            }
            // The vectors are handed to settings only after the file is closed, replacing whatever
            // lists it held before.
            reader.close(fR);
            settings.loopMax = loopMax;
            settings.loopUrl = loopUrl;

            // totalLoopValue ends up as the largest repeat count, which sets how many rounds the
            // fetch loop below makes.
            int totalLoopValue = 0;
            int counter = 0;
            String categoryKey = null;
            Vector urlListAllowed = new Vector();
            System.out.println("begin-> " + DateUtil.formatDateTime(DateUtil.now()));
            for (int i=0; i < settings.loopMax.size(); i++) {
                int j = ((Integer)settings.loopMax.elementAt(i)).intValue();
                if (j > totalLoopValue) {
                    totalLoopValue = j;
                }

                // Now verify value while we're at it.
                if (j <= 0) {
                    // urlListAllowed runs parallel to loopMax and loopUrl; a count of zero or less
                    // disables the entry from the start.
                    urlListAllowed.addElement(new Boolean(false));
                }
                else {
                    // Two fixed URL strings are refused with an error line instead of being
                    // fetched.
                    if ("http://1.2.3.4/".equals(settings.loopUrl.elementAt(i))) {
                        urlListAllowed.addElement(new Boolean(false));
                        System.out.println("ERROR:IP Address not set.");
                    }
                    else if ("http://intranet.company.com/".equals(settings.loopUrl.elementAt(i))) {
                        urlListAllowed.addElement(new Boolean(false));
                        System.out.println("ERROR:URL not set.");
                    }
                    else {
                        urlListAllowed.addElement(new Boolean(true));
                    }
                }
            }

            categoryKey = null;
            // Round-robin: each round fetches every still-enabled URL once, so counts 2 for A and
            // 1 for B give A, B, then A, and B is disabled in the second round because 1 is not
            // above the counter 1.
            for (counter = 0; counter < totalLoopValue; counter++) {
                for (int i=0; i < settings.loopMax.size(); i++) {
                    if (((Boolean)urlListAllowed.get(i)).booleanValue()) {
                        if (counter < ((Integer)settings.loopMax.elementAt(i)).intValue()) {
                            categoryKey = (String)settings.loopUrl.elementAt(i);
                            checkUrl(categoryKey);

                            try {
                                if (settings.verbose) {
                                    System.err.println("Going to Sleep for ("+settings.delay+") starting at("+DateUtil.currentTimeString()+")");
                                }

                                // The pause follows every fetch, the last one included, so n
                                // fetches add n times delay ms on top of the request time.
                                Thread.sleep(settings.delay);

                                if (settings.verbose) {
                                    System.err.println("Slept for ("+settings.delay+") until("+DateUtil.currentTimeString()+")");
                                }
                            }
                            catch (InterruptedException e) {
                                // An interrupt is only reported and the loop goes on; sleep clears
                                // the interrupt status when it throws, so later sleeps are not cut
                                // short by it.
                                System.err.println("ERROR: While sleeping (" + e.toString() + ")");
                            }
                        }
                        else {
                            // Once the round counter reaches this entry's count it is switched
                            // off, so later rounds skip it at the flag test.
                            urlListAllowed.set(i, new Boolean(false));
                        }
                    }
                }
            }
        }
        else {
            System.err.println(
                "ERROR:cannot open the file(" + fR.getFilename() + ")");
            // System.exit ends the whole JVM, so every other thread in it stops too, not just this
            // worker.
            System.exit(1);
        }
    }


    /**
     * Sends one GET for urlString and hands the reply to copyStream. Malformed URLs and I/O
     * failures while connecting or sending are printed with the markers ":1" and ":2" and do not
     * count toward settings.errors; failures while reading are handled inside copyStream.
     */
    public void checkUrl(String urlString) {
        String buff = "";

        URL url = null;
        String host = "";
        int port = -1;
        String file = "";
        String path = "";
        Socket socket = null;
        Object obj = null;
        String cmd = "";
        int val1 = -1;
        String httpVersionText = "";
        Object contentType = null;
        Object in = null;
        Object out = null;

        boolean usePath = false;

        try {
            // The category index is reset to 0 on every call, so every count this class adds lands
            // in per-category slot 0.
            settings.urlCatIndexString = "NOT BEING USED";
            settings.urlCatIndex = 0;
            settings.urlString = urlString;

            url = null;

            // The proxy is used only when its name is non-empty and its port is not -1; the URL
            // built then supplies only the proxy's host and port.
            if (!settings.proxyServerName.equals("") & settings.proxyServerPort != -1) {
                url = new URL("http", settings.proxyServerName, settings.proxyServerPort, "");
            }
            else {
                usePath = true;
                url = new URL(settings.urlString);
            }

            host = url.getHost();
            port = url.getPort();
            file = url.getFile();
            path = url.getPath();
            // URL.getPort returns -1 when the URL names no port, so such URLs connect to port 80.
            if (port <= 0) {
                port =80;
            }
            socket = new Socket(host, port);
            // Reads time out after 25 seconds; the timeout exception is thrown by the reads inside
            // copyStream and is caught there.
            socket.setSoTimeout(25000);

            if (usePath) {
                // Direct requests send getFile, which is the path plus any query, with "/" for an
                // empty one, plus a Host header. HTTP/1.0 with Connection: Close makes the server
                // end the stream after the reply, and that end of stream is how copyStream knows
                // it has the whole reply.
                cmd = "GET " + (file.equals("") ? "/" : file) + " HTTP/1.0\r\n" +
                      "User-Agent: MechaMozilla\r\n" +
                      "Connection: Close\r\n" +
                      "Accept: text/*\r\n" +
                      "Host: " + host + ":" + port +
                      "\r\n\r\n";
            }
            else {
                // Through a proxy the request line carries the full URL so the proxy knows where
                // to forward it, and no Host header is sent.
                cmd = "GET " + settings.urlString + " HTTP/1.0\r\n" +
                      "User-Agent: MechaMozilla\r\n" +
                      "Connection: Close\r\n" +
                      "Accept: text/*\r\n" +
                      "\r\n";
            }

            Object byteArrayOutputStream = cmd.getBytes();

            out = socket.getOutputStream();
            in = socket.getInputStream();

            ((OutputStream) out).write((byte[])byteArrayOutputStream);
            ((OutputStream) out).flush();

            // System.out is passed as out, but copyStream only locks it and never writes to it, so
            // no reply bytes reach standard output.
            copyStream((InputStream) in, System.out);

            ((InputStream) in).close();
            ((OutputStream) out).close();
            socket.close();
        }
        catch (MalformedURLException e) {
            System.err.println(settings.urlString + ":1->" + e);
        }
        catch (IOException e) {
            System.err.println(settings.urlString + ":2->" + e);
        }
    }

    /**
     * Reads in until end of stream, then sorts the reply. A reply without "200 ok" in any case
     * counts as an error. A 200 reply containing the standard message counts as blocked, and any
     * other 200 reply counts as allowed.
     */
    public void copyStream(InputStream in, OutputStream out) {
        try {
            // Both streams stay locked for the whole read. With System.out as out, only one thread
            // at a time can be inside this block, and other prints to System.out also wait, since
            // PrintStream locks on itself.
            synchronized (in) {
                synchronized (out) {
                    long end_time = 0L;
                    String status = ""; // unknown
                    byte[] buffer = new byte[4096];
                    int bytes_read = 0;
                    int bytes_written = -1;

                    StringBuffer sBuff = new StringBuffer();

                    // Timing starts before the first read, so end_time covers waiting for and
                    // receiving the reply but not connecting or sending the request.
                    timer.start();
                    while (true) {
                        bytes_read = in.read(buffer);
                        if (bytes_read == -1) {
                            end_time = timer.elapsed();
                            finished = true;

                            if (settings.response) {
                                System.err.println("--------------------------------------------------");
                                System.err.println(sBuff.toString());
                                System.err.println("--------------------------------------------------");
                            }

                            // Error replies add only to settings.errors, never to total or the
                            // time totals.
                            if (sBuff.toString().toLowerCase().indexOf("200 ok") < 0) {
                                // Not found in text.
                                settings.errors++;
                                if (settings.verbose) {
                                    System.err.println(
                                        "ERROR->" +
                                        settings.urlString +
                                        " (" +
                                        index +
                                        ")"+
                                        " in " +
                                        end_time +
                                        " ms");
                                }
                                else {
                                    status = "e";
                                }
                            }
                            else if (sBuff.toString().indexOf("This is a standard message from") > 0) {
                                settings.total++;
                                settings.totalPerCategory[settings.urlCatIndex]++;
                                settings.timeTotal += end_time;
                                settings.timeTotalPerCategory[settings.urlCatIndex] += end_time;

                                settings.block++;
                                settings.blockPerCategory[settings.urlCatIndex]++;
                                settings.timeBlock += end_time;
                                settings.timeBlockPerCategory[settings.urlCatIndex] += end_time;

                                if (settings.verbose) {
                                    System.err.println(
                                        "BLOCK->" +
                                        settings.catNames[settings.urlCatIndex] +
                                        ":" +
                                        settings.urlString +
                                        " (" +
                                        index +
                                        ") in " +
                                        end_time +
                                        " ms");
                                }
                                else {
                                    status = "b";
                                }
                            }
                            else {
                                settings.total++;
                                settings.totalPerCategory[settings.urlCatIndex]++;
                                settings.timeTotal += end_time;
                                settings.timeTotalPerCategory[settings.urlCatIndex] += end_time;

                                settings.allow++;
                                settings.allowPerCategory[settings.urlCatIndex]++;
                                settings.timeAllow += end_time;
                                settings.timeAllowPerCategory[settings.urlCatIndex] += end_time;

                                if (settings.verbose) {
                                    System.err.println(
                                        "ALLOW->" +
                                        settings.catNames[settings.urlCatIndex] +
                                        ":" +
                                        settings.urlString +
                                        " (" +
                                        index  +
                                        ") in " +
                                        end_time +
                                        " ms");
                                }
                                else {
                                    status = "a";
                                }
                            }

                            // In quiet mode each reply prints its one-letter status and the worker
                            // index, e.g. "a2" for an allowed reply in worker 2. The first test
                            // always holds, and every LIMIT_NEWLINE totals a summary line ends the
                            // row.
                            if (!settings.verbose) {
                                if (settings.total % 1 == 0) {
                                    System.err.print(status + index);
                                    System.err.flush();
                                }
                                if (settings.total % utilCyblockUrlTest.LIMIT_NEWLINE == 0) {
                                    System.err.println(" - "+settings.total+"(urls) - " + settings.avgMillisecondsPerUrl() + "ms(avg)");
                                }
                            }

                            break;
                        }

                        // The bytes are decoded with the platform default charset; the text is
                        // kept only so it can be searched once the stream ends.
                        sBuff.append(new String(buffer, 0, bytes_read));
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure while reading, a read timeout included, is printed here, and the reply
            // is left out of every counter.
            System.err.println("3->Error running StreamCopier.copy()");
            System.err.println(e);
        }
    }
}
// [EOF].
