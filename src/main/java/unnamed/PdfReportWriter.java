/*
 * Writes the report through the HTML writer to the requested path. On close it converts that HTML
 * file into a PDF and then deletes the HTML. getPath reports the PDF path, while super.getPath
 * still names the HTML file, which the conversion and deletion rely on.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * An implementation of ReportWriter that writes the output to an HTML file
 * and converts it to a Pdf file when closed, deleting the HTML file.
 */
public class PdfReportWriter extends HtmlReportWriter {

    private static final String loggerName = "ReportPdfFileWriterOutput";

    private final Path pdfPath;

    public PdfReportWriter( String outputPath ) throws IOException {
        super(outputPath);
        // Both report.html and report.htm become report.pdf; a path without such an ending is kept
        // as it is.
        pdfPath = Paths.get(outputPath.replaceAll("\\.html?$", ".pdf"));
    }

    @Override
    public boolean close() throws IOException {
        // A false result means nothing was written and no channel was opened, so no conversion or
        // deletion takes place.
        if(!super.close()) return false;
        openChannel();
        Files.deleteIfExists(Paths.get(super.getPath()));
        return true;
    }

    @Override
    public String getPath() {
        return pdfPath.toString();
    }

    private void openChannel() throws IOException {
        try {
            PdfConverter.convert(new File(super.getPath()), pdfPath.toFile());
        } catch ( PdfConversionException ex ) {
            if ( AppLogger.get().isErrorEnabled() ) {
                AppLogger.get().error( loggerName, "createPDF", String.format( "ERROR: Could not convert report to PDF. %s", ex ) );
                AppLogger.get().logException( loggerName, "createPDF", ex );
            }
            // The conversion failure is logged and then rethrown as an IOException, so close fails
            // and the HTML file is not deleted.
            throw new IOException(ex);
        }
    }

}
