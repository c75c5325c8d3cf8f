/*
 * Reads and rewrites the Filebeat YAML configuration under one install directory: the main
 * filebeat.yml, plus the o365 and microsoft module files under modules.d. Every method builds its
 * own Jackson YAML mapper, which writes no document start marker and omits null fields. Each read
 * or write goes straight to disk with nothing cached, so the only shared state is the set of paths
 * fixed in the constructor. IOExceptions are rethrown as FilebeatException, and
 * isSafeToDisableFilebeat combines the two module reads into one yes/no answer.
 */
package wc.utils.filebeat;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AppLogger;

import wc.utils.filebeat.modules.MicrosoftModule;
import wc.utils.filebeat.modules.O365Module;

public class FilebeatConfigurator {

	private static final String CURRENT_CLASS_NAME = FilebeatConfigurator.class.getSimpleName();
	/**
	 * This can be overridden with the wc.modules.filebeat.install.path system property, but it is
	 * read once when the class loads, so setting the property later has no effect.
	 */
	public static final Path DEFAULT_FILEBEAT_INSTALL_PATH = Paths.get(System.getProperty("wc.modules.filebeat.install.path", "/etc/filebeat"));
	/**
	 * These keys name entries in the map used by getConfiguration and updateConfiguration, not
	 * YAML paths.
	 */
	public static final String ELASTICSEARCH_HOSTS_KEYWORD = "elasticsearch.hosts";
	public static final String ELASTICSEARCH_INDICES_KEYWORD = "elasticsearch.indices";
	private final Path installPath;
	private final Path configPath;
	private final Path o365ModulePath;
	private final Path defenderModulePath;

	/**
	 * Create a new instance of this class.
	 *
	 * @param installDir the install location for filebeat
	 */
	public FilebeatConfigurator(String installDir){
		this.installPath = Paths.get(installDir);
		// All paths derive from the install directory; nothing is checked or created here.
		this.configPath = installPath.resolve("filebeat.yml");
		this.o365ModulePath = installPath.resolve("modules.d").resolve("o365.yml");
		this.defenderModulePath = installPath.resolve("modules.d").resolve("microsoft.yml");
	}

	/**
	 * Create a new instance of this class using the default install path specified.
	 *
	 * @see FilebeatConfigurator#DEFAULT_FILEBEAT_INSTALL_PATH
	 */
	public FilebeatConfigurator(){
		this.installPath = DEFAULT_FILEBEAT_INSTALL_PATH;
		this.configPath = installPath.resolve("filebeat.yml");
		this.o365ModulePath = installPath.resolve("modules.d").resolve("o365.yml");
		this.defenderModulePath = installPath.resolve("modules.d").resolve("microsoft.yml");
	}

	public Path getInstallPath() {
		return installPath;
	}

	/**
	 * Read the Filebeat main configuration YML config.
	 * @return a Map<String,String> of key/value pairs
	 * @throws FilebeatException
	 */
	public Map<String,String> getConfiguration() throws FilebeatException {
		Map<String,String> ret = new HashMap<>();
		ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER));
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		try{
			JsonNode rootNode = objectMapper.readTree(configPath.toFile());
			// "output.elasticsearch" is looked up as one literal dotted key, not as elasticsearch
			// nested under output. When that key is absent, path() yields a missing node instead
			// of null, and get on it returns null, which the check below handles.
			ArrayNode elasticsearchHostNode = (ArrayNode)rootNode.path("output.elasticsearch").get("hosts");
			if (null != elasticsearchHostNode && !elasticsearchHostNode.isNull() && elasticsearchHostNode.size() > 0){
				// Only the first host is kept: hosts ["a:9200", "b:9200"] give
				// {elasticsearch.hosts=a:9200}. With no hosts the map stays empty.
				ret.put(ELASTICSEARCH_HOSTS_KEYWORD, elasticsearchHostNode.get(0).asText());
			}
		}catch(IOException e){
			throw new FilebeatException(e);
		}
		return ret;
	}

	public void updateConfiguration(Map<String,String> config) throws FilebeatException{
		// The existence check comes first so a missing file gives a clear message instead of a
		// parse error.
		if (!Files.exists(configPath)){
			throw new FilebeatException(String.format("Config file %s not found.", configPath));
		}

		ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER));
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		try{
			JsonNode rootNode = objectMapper.readTree(configPath.toFile());
			// A lambda cannot assign a local variable, so the flag lives in an AtomicBoolean.
			AtomicBoolean changed = new AtomicBoolean(false);
			config.entrySet().stream().forEach(entry -> {
				ArrayNode arrayNode;
				// Keys other than the two constants fall through the switch and are ignored.
				switch(entry.getKey()){
					// Creates the output.elasticsearch object or its hosts array when either is
					// absent or null, then replaces the whole array with the single given host.
					case ELASTICSEARCH_HOSTS_KEYWORD:
						if (rootNode.get("output.elasticsearch") == null || rootNode.get("output.elasticsearch").isNull()){
							ObjectNode node = ((ObjectNode) rootNode).putObject("output.elasticsearch");
							arrayNode = node.putArray("hosts");
						}else if (rootNode.get("output.elasticsearch").get("hosts") == null || rootNode.get("output.elasticsearch").get("hosts").isNull()){
							ObjectNode node = (ObjectNode) rootNode.get("output.elasticsearch");
							arrayNode = node.putArray("hosts");
						}else{
							arrayNode = (ArrayNode) rootNode.get("output.elasticsearch").get("hosts");
						}
						arrayNode.removeAll().add(entry.getValue());
						changed.set(true);
						break;
					// Indices follow the same pattern, except the array is reset to one object, so
					// the value logs-x is written as indices: [{index: logs-x}].
					case ELASTICSEARCH_INDICES_KEYWORD:
						if (rootNode.get("output.elasticsearch") == null || rootNode.get("output.elasticsearch").isNull()){
							ObjectNode node = ((ObjectNode) rootNode).putObject("output.elasticsearch");
							arrayNode = node.putArray("indices");
						}else if (rootNode.get("output.elasticsearch").get("indices") == null || rootNode.get("output.elasticsearch").get("indices").isNull()){
							ObjectNode node = (ObjectNode) rootNode.get("output.elasticsearch");
							arrayNode = node.putArray("indices");
						}else{
							arrayNode = (ArrayNode) rootNode.get("output.elasticsearch").get("indices");
						}
						ObjectNode indexNode = arrayNode.removeAll().addObject();
						indexNode.put("index", entry.getValue());
						changed.set(true);
						break;
				}
			});
			// The file is rewritten only when a known key was present. The tree holds no YAML
			// comments, so comments in the original file are not written back.
			if (changed.get()){
				objectMapper.writeValue(configPath.toFile(), rootNode);
			}
		}catch(IOException e){
			throw new FilebeatException(e);
		}
	}

	public O365Module getOffice365Config() throws FilebeatException{
		ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER));
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		try{
			// The module file holds a YAML list. A missing file surfaces as an IOException and is
			// therefore rethrown as FilebeatException.
			List<O365Module> modules = objectMapper.readValue(o365ModulePath.toFile(), new TypeReference<List<O365Module>>() {});
			//Only the first entry is used.
			if (modules.isEmpty()){
				// An empty list yields a default module rather than an error, unlike
				// getMicrosoftConfig.
				return new O365Module();
			}else{
				return modules.get(0);
			}
		}catch(IOException e){
			throw new FilebeatException(e);
		}
	}

	public void updateOffice365Config(O365Module module) throws FilebeatException{

		ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER));
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		try{
			// The module is wrapped in a one-element list to match the format the read expects,
			// which replaces any entries already in the file.
			List<O365Module> modules = new ArrayList<>(2);
			modules.add(module);
			objectMapper.writeValue(o365ModulePath.toFile(), modules);
		}catch(IOException e){
			throw new FilebeatException(e);
		}
	}

	public MicrosoftModule getMicrosoftConfig() throws FilebeatException{
		ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER));
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		try{
			// A missing file yields a default instance, while an existing but empty list is
			// treated as an error.
			if (!Files.exists(defenderModulePath)){
				return new MicrosoftModule();
			}else{
				List<MicrosoftModule> modules = objectMapper.readValue(defenderModulePath.toFile(), new TypeReference<List<MicrosoftModule>>() {});
				if (modules.isEmpty()){
					throw new FilebeatException("No Microsoft defender module config found in " + defenderModulePath);
				}else{
					return modules.get(0);
				}
			}
		}catch(IOException e){
			throw new FilebeatException(e);
		}
	}

	public void updateMicrosoftConfig(MicrosoftModule module) throws FilebeatException{
		ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER));
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		try{
			if (!Files.exists(defenderModulePath)){
				// The file is created with rw-r--r-- so a new file gets those permissions; an
				// existing file keeps its own.
				FileAttribute<Set<PosixFilePermission>> fileAttribute = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-r--r--"));
				Files.createFile(defenderModulePath, fileAttribute);
			}
			List<MicrosoftModule> configs = new ArrayList<>(2);
			configs.add(module);
			objectMapper.writeValue(defenderModulePath.toFile(), configs);
		}catch(IOException e){
			throw new FilebeatException(e);
		}
	}

	/**
	 * Returns true only when defender is absent or disabled and the O365 audit setting is
	 * disabled. Any read failure is logged and answered with false.
	 */
	public boolean isSafeToDisableFilebeat(){
		boolean ret = false;
		try{
			MicrosoftModule microsoftModule = getMicrosoftConfig();
			if (microsoftModule.getDefender() == null || !microsoftModule.getDefender().isEnabled()){
				// The o365 file is read only when defender is off, so an unreadable o365 file
				// affects the answer only in that case.
				O365Module o365Module = getOffice365Config();
				if (!o365Module.getAudit().isEnabled()){
					ret = true;
				}
			}
		}catch(FilebeatException e){
			if (AppLogger.getInstance().isErrorEnabled()){
				AppLogger.getInstance().error(CURRENT_CLASS_NAME,"isSafeToDisableFilebeat",
						String.format("ERROR: Unable to determine if filebeat modules are enabled. %s", e));
			}
		}
		return ret;
	}

	/**
	 * Reads and prints each configuration, then disables defender and writes the module file back,
	 * so running this changes files in the given directory.
	 */
	public static void main(String[] args) throws FilebeatException {
		FilebeatConfigurator filebeatConfig = new FilebeatConfigurator("/storage/programs/filebeat-7.13.0-linux-x86_64");
		Map<String,String> config = filebeatConfig.getConfiguration();
		System.out.println("Config: " + config);

		O365Module module = filebeatConfig.getOffice365Config();
		System.out.println("o365 Module: " + module);
		MicrosoftModule microsoftModule = filebeatConfig.getMicrosoftConfig();
		System.out.println("Microsoft Module: " + microsoftModule);
		microsoftModule.getDefender().setEnabled(false);
		filebeatConfig.updateMicrosoftConfig(microsoftModule);
		System.out.println("UPDATED: Microsoft Module: " + microsoftModule);
	}
}
