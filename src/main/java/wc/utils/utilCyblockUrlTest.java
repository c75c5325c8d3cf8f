/*
 * Command-line load test that starts a given number of UrlTestWorker threads, each given the input
 * file path and this test object. It waits for all of them to finish and then prints the average
 * milliseconds per URL. The counters, timings and per-category arrays are public static, shared by
 * every worker and the main thread. main only clears the per-category arrays and reads total and
 * timeTotal at the end. Steps run in a fixed order: a 10-second pause, reset, create all threads,
 * start all, join all, then results.
 */
package wc.utils;

import java.util.Vector;

import unnamed.IntParser;
import unnamed.SystemUtils;
import unnamed.UrlFilter;
import unnamed.UrlTestWorker;

public class utilCyblockUrlTest {

	public static String urlString = "";
	public static String urlCatIndexString = "";

	public static int urlCatIndex = -1;

	public static final String BLOCK_MSG  = "This is a standard message from";
	public static final String PROXY_ERROR ="502 Proxy Error";
	public static final String SERVER_ERROR ="500 Server Error";
	public static String proxyServerName = "";
	public static int proxyServerPort = -1;
	public static boolean verbose = false;
        public static boolean response = false;
	public static long delay = 500;
	public static Vector loopMax = new Vector();
	public static Vector loopUrl = new Vector();
	public static String delimiter = "";

	public static final String REQUEST_HEADER = "GET ";
	/**
	 * GET, then a path, then this footer forms a complete HTTP/1.0 request ending in a blank line.
	 * Connection: Close means the server ends the response by closing the socket.
	 */
	public static final String REQUEST_FOOTER = " HTTP/1.0\r\n" +
																							"User-Agent: MechaMozilla\r\n" +
																							"Connection: Close\r\n" +
																							"Accept: text/*\r\n\r\n";

	/**
	 * Ends just after "Host: ", so a host name must follow, then REQUEST_AP_END to close the
	 * headers with a blank line.
	 */
	public static final String REQUEST_AP_FOOTER = " HTTP/1.0\r\n" +
																							"User-Agent: MechaMozilla\r\n" +
																							"Connection: Close\r\n" +
																							"Accept: text/*\r\n"+
																							"Host: ";
	public static final String REQUEST_AP_END ="\r\n\r\n";


	public static int errors = 0;
	public static int total = 0;
	public static int allow = 0;
	public static int block = 0;
	/**
	 * Has 71 slots, one per catNames entry, so valid category indexes run from 0 to 70 for all six
	 * per-category arrays.
	 */
	public static int [] totalPerCategory = new int [71];
	public static int [] allowPerCategory = new int [71];
	public static int [] blockPerCategory = new int [71];
	public static long timeTotal = 0;
	public static long timeAllow = 0;
	public static long timeBlock = 0;
	public static long [] timeTotalPerCategory =  new long [71];
	public static long [] timeAllowPerCategory =  new long [71];
	public static long [] timeBlockPerCategory =  new long [71];


	public static final String ALLOW = "a";
	public static final String BLOCK = "b";
	public static final String ERROR = "e";

	public static final int LIMIT_DOTS = 1;
	public static final int LIMIT_NEWLINE = 25;

	private static int maxThreads = 1;

	public static String [] catNames = {
			/*  0 */"Other",
			/*  1 */"Agriculture",
			/*  2 */"Auction/Classified",
			/*  3 */"Banners/Ads",
			/*  4 */"Business Services",
			/*  5 */"Chat",
			/*  6 */"Construction",
			/*  7 */"Cults",
			/*  8 */"Dotted Decimal",
			/*  9 */"Download Sites",
			/* 10 */"Drugs",
			/* 11 */"Education",
			/* 12 */"Email",
			/* 13 */"Employment",
			/* 14 */"Entertainment",
			/* 15 */"Environment",
			/* 16 */"Financial",
			/* 17 */"Food and Drink",
			/* 18 */"Gambling",
			/* 19 */"Games",
			/* 20 */"Government",
			/* 21 */"Hardware and Software",
			/* 22 */"Hate and Crime",
			/* 23 */"Health and Medicine",
			/* 24 */"Insurance",
			/* 25 */"Internet Services",
			/* 26 */"Legal",
			/* 27 */"Manufacturing",
			/* 28 */"Marketing",
			/* 29 */"Military",
			/* 30 */"News and Media",
			/* 31 */"Non-Profit Organizations",
			/* 32 */"Personals and Dating",
			/* 33 */"Politics",
			/* 34 */"Pornography",
			/* 35 */"Public Proxy",
			/* 36 */"Real Estate",
			/* 37 */"Reference",
			/* 38 */"Religion",
			/* 39 */"Science",
			/* 40 */"Search Engines",
			/* 41 */"Shipping",
			/* 42 */"Shopping",
			/* 43 */"Society and Culture",
			/* 44 */"Sports",
			/* 45 */"Tasteless",
			/* 46 */"Telecommunications",
			/* 47 */"Transportation",
			/* 48 */"Travel",
			/* 49 */"Unsolicited or Push",
			/* 50 */"User News Groups",
			/* 51 */"Utility",
			/* 52 */"Vehicles",
			/* 53 */"Weather",
			/* 54 */"Worthless",
			/* 55 */"Youth",
			/* 56 */"Local",
			/* 57 */"Multimedia",
			/* 58 */"Downloads",
			/* 59 */"Custom Category 1",
			/* 60 */"Custom Category 2",
			/* 61 */"Custom Category 3",
			/* 62 */"Custom Category 4",
			/* 63 */"Custom Category 5",
			/* 64 */"Custom Category 6",
			/* 65 */"Custom Category 7",
			/* 66 */"Custom Category 8",
			/* 67 */"Custom Category 9",
			/* 68 */"Custom Category 10",
			/* 69 */"Custom Category 11",
			/* 70 */"Custom Category 12"};

	public UrlFilter uf = new UrlFilter();
	public UrlTestWorker t = null;

	public static void main(String[] args) {

		utilCyblockUrlTest urlTest = new utilCyblockUrlTest();

		// With fewer than two arguments only the usage line is printed and main returns without
		// testing.
		if(args.length < 2) {
			System.err.println( "Usage: java utilCyblockUrlTest INPUT_FILE NUMBER_OF_THREADS");
		}
		else {
			System.err.println("Waiting for System to Clear...");
			// Pauses 10,000 ms before any worker exists.
			SystemUtils.sleepQuietly(10000);
			System.err.println("System ready, Starting test...");

			// Clears every per-category count and time before any worker starts. The scalar totals
			// such as total and timeTotal are not reset here.
			for(int i=0;i<totalPerCategory.length;i++)
				totalPerCategory[i] = 0;
			for(int i=0;i<allowPerCategory.length;i++)
				allowPerCategory[i] = 0;
			for(int i=0;i<blockPerCategory.length;i++)
				blockPerCategory[i] = 0;
			for(int i=0;i<timeTotalPerCategory.length;i++)
				timeTotalPerCategory[i] = 0;
			for(int i=0;i<timeAllowPerCategory.length;i++)
				timeAllowPerCategory[i] = 0;
			for(int i=0;i<timeBlockPerCategory.length;i++)
				timeBlockPerCategory[i] = 0;

			maxThreads = IntParser.parseInt(1,args[1]);

			// One slot per requested thread. A count of 0 creates no workers, so the joins are
			// skipped and results runs with total still 0.
			Thread [] workers = new Thread [maxThreads];
			for(int i=0; i<maxThreads; i++) {
				// t is overwritten on each pass, so after the loop it refers only to the last
				// worker. Every worker receives the same urlTest and input path.
				urlTest.t = new UrlTestWorker(i, args[0], urlTest);
				workers[i] = new Thread(urlTest.t);
			}

			// All threads are built before any starts, so start order follows the array index.
			for(int i=0; i<maxThreads; i++)
				workers[i].start();

			try {
				// Joins each thread in turn, so results runs only after every worker ends. An
				// InterruptedException, or any exception from results, skips the rest and prints a
				// stack trace.
				for(int i=0; i<maxThreads; i++)
					workers[i].join();
				urlTest.results();
			}
			catch (Exception exception) {
				exception.printStackTrace(System.err);
			}

		}

	}
	public void results() {
		// Progress output is broken into rows of LIMIT_NEWLINE, which is 25. A partial row is
		// closed with the count: total 60 leaves 60 % 25 = 10 and prints " - 60", while total 50
		// prints nothing here.
		if( total % LIMIT_NEWLINE != 0)
			System.err.println(" - " + total);
		System.out.println( "Average Milliseconds Per URL=" + avgMillisecondsPerUrl());
	}

	public String avgMillisecondsPerUrl() {
		// Divides as doubles, so timeTotal 1500 over total 3 gives 500.0. A total of 0 yields NaN
		// instead of throwing, and IntParser.formatValue receives it along with "-1.0".
		return IntParser.formatValue("-1.0", (double)timeTotal / total);
	}
}
