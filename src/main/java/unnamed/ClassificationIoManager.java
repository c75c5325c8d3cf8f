/*
 * Loads and saves the classification policy file at a fixed path in the product's database
 * directory. readIn clears the manager's current policies before parsing. When the file does not
 * exist, readIn installs the default classification set and writes it out, so the file is present
 * on the next read. writeOut serializes the manager to XML and, only after a successful write on a
 * system with secondaries, sends the category update to them. Other failures are logged with a
 * stack trace and rethrown as ClassificationIoException carrying the path.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import wc.reporter.configurables.classificationManager;
import wc.utils.array.array;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

public class ClassificationIoManager {
    private static final String COMPONENT_NAME = "classificationIOManager";
    private static final String DEFAULT_FILE_NAME = "classificationPolicies.xml";
    public static final String POLICY_FILE_PATH = utilProductPaths.getDbDirectory() + utilProductPaths.getFileSeparator() + DEFAULT_FILE_NAME;
    
    public ClassificationIoManager() {}

    public void readIn() throws ClassificationIoException {
        try {
            // Clearing comes first, so a parse failure leaves the manager with no policies rather
            // than the old ones.
            classificationManager.getInstance().clearClassificationPolicies();
            (new ClassificationPolicyReader(new FileInputStream(POLICY_FILE_PATH))).parseData();
        } catch(FileNotFoundException fnf) {
            if(logging.getInstance().perrReady())
                logging.getInstance().perr(COMPONENT_NAME, "readIn", POLICY_FILE_PATH + " not found, so using default settings.");
            classificationManager.getInstance().setDefaultClassificationSet();

            // An exception thrown inside a catch clause is not caught by the sibling
            // catch(Exception) below, so writeOut's ClassificationIoException reaches the caller
            // unwrapped.
            try {
                writeOut(classificationManager.getInstance());
                if(logging.getInstance().pdebugReady())
                    logging.getInstance().pdebug(COMPONENT_NAME, "readIn", POLICY_FILE_PATH + " was created succesfully with default settings.");
            } catch(ClassificationIoException ioe) {
                // Logged already
                throw ioe;
            }
        } catch (Exception e) {
            if(logging.getInstance().perrReady())
                logging.getInstance().perrStackTrace(COMPONENT_NAME, "readIn", e);
            throw new ClassificationIoException(POLICY_FILE_PATH, "Unable to read in file " + POLICY_FILE_PATH);
        }
        
    }

    public void writeOut(classificationManager manager) throws ClassificationIoException {
        // write reports failure by returning false rather than throwing; the secondaries branch
        // runs only when it returned true.
        if(!(new XmlFileWriter().write(POLICY_FILE_PATH, manager.toXmlScript(), true))) {
            if(logging.getInstance().perrReady())
                logging.getInstance().perr(COMPONENT_NAME, "writeOut", "Unable to write out file " + POLICY_FILE_PATH);
            throw new ClassificationIoException(POLICY_FILE_PATH, "Unable to write out file " + POLICY_FILE_PATH);
        } else if(array.getInstance().hasSecondaries()) {
            (new CategoryCommands()).updateCategories(array.getInstance().arraysCommGet());
        }
    }
}
