/*
 * Turns an HTML file into a PDF by running an external converter executable from a configured
 * directory. convert moves the input to a uniquely named .html file, has the converter write a
 * uniquely named .pdf beside the target, logs the converter's error output and checks for exit
 * code 0. It then replaces the target with the new file, and its finally block renames the input
 * back to its original path. The static block resolves the executable name and directory once per
 * class load, and on non-appliance systems ensureExecutableExists repairs a missing converter link
 * before each run.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import wc.cf.server.cfsCfgMaster;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

/**
 * Converts an HTML file into a PDF document using wkhtmltopdf.
 */
public class PdfConverter {

    private static final String executableName;
    private static String directory;

    static {
        executableName = cfsCfgMaster.productInfo.isAppliance() ? "wkhtmltopdf" : "./wkhtmltopdf";
        directory = utilProductPaths.getPDFCreatorDirectory();
        // Appends a separator when absent, e.g. /opt/pdf becomes /opt/pdf/, so directory +
        // executableName forms a valid path.
        directory += (directory.endsWith(utilProductPaths.getFileSeparator()) ? "" : utilProductPaths.getFileSeparator());
    }

    /**
     * On non-appliance systems, recreates a broken wkhtmltopdf symbolic link
     * so that it points to the first matching regular file in the converter
     * directory.
     */
    private static void ensureExecutableExists() {

        Path link = Paths.get(directory, "wkhtmltopdf");

        if (!cfsCfgMaster.productInfo.isAppliance()) {

            // Files.exists follows links, so a link whose target is gone reports false here, as
            // does a missing link.
            if (!Files.exists(link)) {

                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(PdfConverter.class.getName(), "ensureExecutableExists",
                            String.format("PDF Converter symbolic link \"%s\" is broken.", link));
                }

                try {

                    // deleteIfExists does not follow the link, so it removes a dangling link
                    // itself.
                    Files.deleteIfExists(link);

                    // Searches only the directory's own entries (depth 1) for regular files whose
                    // names start with the executable name; try-with-resources closes the stream
                    // because it holds an open directory.
                    try (Stream<Path> find = Files.find(link.getParent(), 1,
                            (p, attrs) -> attrs.isRegularFile() && p.getFileName().toString().startsWith("wkhtmltopdf"))) {

                        // The stream is unsorted, so with several matches the one linked depends
                        // on directory order; with none, no link is created.
                        Optional<Path> findFirst = find.findFirst();

                        if (findFirst.isPresent()) {

                            Files.createSymbolicLink(link, findFirst.get().toAbsolutePath());

                            if (logging.getInstance().pminReady()) {
                                logging.getInstance().pmin(PdfConverter.class.getName(), "ensureExecutableExists",
                                        String.format("Created new PDF Converter symbolic link \"%s\" to \"%s\".", link,
                                                findFirst.get().toAbsolutePath()));
                            }
                        }
                    }

                } catch (IOException e) {
                    // The failure is only logged; convert still goes on, and any resulting exec
                    // failure surfaces as a PdfConversionException.
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(PdfConverter.class.getName(), "ensureExecutableExists",
                                String.format("ERROR: Unable to recover symbolic link \"%s\". %s", link, e));
                    }
                }
            }
        }
    }

    /**
     * Converts given HTML file into PDF by executing wkhtmltopdf in a new
     * process.
     *
     * @param htmlFile java.io.File that points to the file to be converted.
     * Must not be null.
     * @param pdfFile java.io.File that points to the file to be written.
     * @throws PdfConversionException if the process fails to execute, returns
     * an abnormal return value, or the destination file cannot be written.
     */
    public static void convert(File htmlFile, File pdfFile) throws PdfConversionException {
        // Saved so the finally block can put the input back at its original path.
        final String oldHtmlFilePath = htmlFile.getPath();
        try {
            /*
             * Move the input to a uniquely named temporary file with an .html
             * extension.
             */
            File tempHtmlFile = new File(
                    FileUtil.normalizePath(htmlFile.getParent() + File.separator + UUID.randomUUID().toString() + ".html")
            );

            // The converter writes to a fresh name, so an existing pdfFile is left untouched
            // unless conversion succeeds.
            File pdfFileWrite = new File(
                    FileUtil.normalizePath(pdfFile.getParent() + File.separator + UUID.randomUUID().toString() + ".pdf")
            );

            if (!tempHtmlFile.getParentFile().exists()) {
                tempHtmlFile.getParentFile().mkdir();
            }
            htmlFile.renameTo(tempHtmlFile);
            // Reassigned so the finally block renames the temporary file, not the old path, back.
            htmlFile = tempHtmlFile;
            final String inFile = tempHtmlFile.getPath();
            final String outFile = pdfFileWrite.getPath();

            // On appliances the full path under directory is used; elsewhere the ./ relative name
            // is used, with directory passed as the working directory below.
            final String execPath = cfsCfgMaster.productInfo.isAppliance() ? directory + executableName : executableName;

            ensureExecutableExists();

            final String[] cmd = new String[]{execPath, inFile, outFile};

            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(PdfConverter.class.getName(), "convert",
                        "Preparing to create pdf by executing: ["
                        + cmd[0] + ", "
                        + cmd[1] + ", "
                        + cmd[2] + "]"
                );
            }

            new ProcessBuilder().redirectErrorStream(true);

            final Process process;
            try {
                process = Runtime.getRuntime().exec(cmd, null, new File(directory));
            } catch (IOException e) {
                throw new PdfConversionException(e);
            }

            try {
                final BufferedReader in = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                String line;

                while ((line = in.readLine()) != null) {
                    if (logging.getInstance().pminReady()) {
                        logging.getInstance().pmin(PdfConverter.class.getName(), "convert", line);
                    }
                }

                process.waitFor();
            } catch (IOException e) {
                throw new PdfConversionException(e);
            } catch (InterruptedException e) {
                throw new PdfConversionException(e);
            }

            // exitValue is read only after waitFor has returned normally, so the process has ended
            // and no IllegalThreadStateException arises.
            if (0 != process.exitValue()) {
                throw new PdfConversionException("Process exited with abnormal return value. Expected 0.");
            }

            // The old target is removed first because File.renameTo may fail when the destination
            // exists.
            pdfFile.delete();

            if (!pdfFileWrite.renameTo(pdfFile)) {
                throw new PdfConversionException("Unable to write destination file: " + pdfFile.getAbsolutePath());
            }
        } finally {
            /*
             * Ensure the original file is returned to its previous state.
             */
            htmlFile.renameTo(new File(oldHtmlFilePath));
        }
    }
}
