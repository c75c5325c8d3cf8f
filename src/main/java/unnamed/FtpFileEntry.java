/*
 * Immutable record of one remote listing entry: its location, access flags, type, modification
 * time and size. It offers a joined path and a short, ls-like text form for display.
 */
package unnamed;

import java.text.DateFormat;
import java.util.Date;

/**
 * Describes one entry of a remote directory listing.
 */
public class FtpFileEntry {

    private String name;

    private String directory;

    private boolean readable;

    private boolean writable;

    private boolean dirFlag;

    private boolean symlink;

    /**
     * Milliseconds since the epoch; toString wraps this value in a Date.
     */
    private long modifiedTime; // in ms

    private long size; // in bytes

    public FtpFileEntry(String directory, String name, boolean readable, boolean writable, boolean dirFlag, boolean symlink, long modifiedTime, long size) {
        this.directory = directory;
        this.name = name;
        this.readable = readable;
        this.writable = writable;
        this.dirFlag = dirFlag;
        this.symlink = symlink;
        this.modifiedTime = modifiedTime;
        this.size = size;
    } // FtpFileEntry

    public String getName() {
        return name;
    } // getName

    public String getDirectory() {
        return directory;
    } // getDirectory

    public String getPath() {
        // Directory and name are joined with no separator, so the directory must end with one:
        // "/pub/" plus "a.txt" gives "/pub/a.txt".
        StringBuffer pathBuf = new StringBuffer(directory);
        pathBuf.append(name);
        return pathBuf.toString();
    } // getPath

    public boolean isReadable() {
        return readable;
    } // isReadable

    public boolean isWritable() {
        return writable;
    } // isWritable

    public boolean isDirectory() {
        return dirFlag;
    } // isDirectory

    public boolean isFile() {
        return !dirFlag;
    } // isFile

    public boolean isSymlink() {
        return symlink;
    } // isSymlink

    public long getModifiedTime() {
        return modifiedTime;
    } // getModifiedTime

    public long getSize() {
        return size;
    } // getSize

    @Override
    public String toString() {
        // Uses short date and time styles in the JVM's default locale, so the text changes with
        // that locale.
        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        StringBuffer buffer = new StringBuffer();
        buffer.append(dirFlag ? "d" : "-");
        buffer.append(readable ? "r" : "-");
        buffer.append(writable ? "w" : "-");
        buffer.append(" ");
        buffer.append(formatter.format(new Date(modifiedTime)));
        buffer.append(" ");
        // Integer division rounds down, so 1500 bytes prints as "1kb" and anything under 1024
        // bytes prints as "0kb".
        buffer.append(size / 1024);
        buffer.append("kb ");
        buffer.append(name);
        return buffer.toString();
    } // toString

} // class FtpFileEntry
