/*
 * Starts a settings import running the GAI, CUSTOM_URL and POLICIES processors on the given
 * content, and returns its task id; findGroup later looks the running or finished task up by that
 * id.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

public class PolicyTaskManager extends AbstractIdentityAdapter implements NameResolver {

	private final ConcurrentHashMap<String, SettingsImportTask> tasks = new ConcurrentHashMap<>();
    
    public PolicyTaskManager(DeviceAddress address) {
        super(address);
    }

    @Override
    public String resolveName(String content) {
    	
    	SettingsImportTask task = new SettingsImportTask(content, getIdentityKey())
    			.addProcessor("GAI")
    			.addProcessor("CUSTOM_URL")
    			.addProcessor("POLICIES");

    	tasks.putIfAbsent(task.getTaskId(), task);
    	task.start();
    	
        return task.getTaskId();
    }

    @Override
    public SettingsImportTask findGroup(String key) {
    	return tasks.get(key);
    }
}
