/*
 * Receives an operation's status text and completion percentage as work advances.
 */
package unnamed;

public interface ProgressListener {

  public void setMessage(String message);
  public void setProgress(int percent);

}
