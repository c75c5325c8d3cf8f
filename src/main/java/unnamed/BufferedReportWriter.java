package unnamed;

import java.io.IOException;

/**
 * Implementation of ReportWriter that buffers the data before passing it on
 * in chunks to the delegate writer.
 */
public class BufferedReportWriter implements ReportOutput {

    private final StringBuilder buffer = new StringBuilder();
    private final int chunkSize;
    private final ReportOutput delegate;

    public BufferedReportWriter( int chunkSize, ReportOutput delegate ) {
        this.chunkSize = chunkSize;
        this.delegate = delegate;
    }

    @Override
    public String getPath() {
        return delegate.getPath();
    }

    @Override
    public boolean supportsMark() {
        return delegate.supportsMark();
    }

    @Override
    public void mark() throws IOException {
        // Flushes first so the delegate's mark lands after all text already accepted.
        if ( buffer.length() != 0 ) flushBuffer();
        delegate.mark();
    }

    private void clearBuffer() {
        buffer.delete(0, buffer.length());
    }

    private void flushBuffer() {
        delegate.accept(buffer.toString());
        clearBuffer();
    }

    @Override
    public void reset() throws IOException {
        // Buffered text was accepted after the mark, so it is dropped rather than passed on.
        clearBuffer();
        delegate.reset();
    }

    @Override
    public boolean close() throws IOException {
        if ( buffer.length() != 0 ) {
            flushBuffer();
        }
        return delegate.close();
    }

    @Override
    public void accept( String text ) {
        int textLen = text.length();
        int remainder = chunkSize - buffer.length();
        // A buffer already at chunkSize is sent before anything new is added.
        if(remainder<=0) {
            flushBuffer();
            remainder = chunkSize;
        }
        if ( textLen<=remainder ) {
            // If the current text fits in the remainder of the buffer, just use it and return
            buffer.append(text);
        }
        else if ( textLen<chunkSize ) {
            // If the current text does not fit in the remainder of the buffer,
            // put the remainder in the buffer, flush it and then add the rest of the string
            buffer.append(text.substring(0, remainder));
            // Splits text that does not fit: with chunkSize 10, 7 buffered and 5 new, 3 fill and
            // flush a chunk and 2 start the next.
            flushBuffer();
            buffer.append(text.substring(remainder));
        }
        else {
            // If the current text is larger then the buffer, flush the buffer and write the text directly
            if(buffer.length()>0) flushBuffer();
            // Text of chunkSize or more bypasses the buffer, after earlier text is flushed to keep
            // order.
            delegate.accept(text);
        }
    }

}
