/*
 * Holds the configuration of one list plugin: its list file, remote download settings, order,
 * flags and the plugin instance. The String setters parse text: booleans must equal "true" in any
 * case, and numbers go through IntParser. toXml writes these properties as <set> elements named
 * after the setters, while toString and toProfiler give readable dumps. compareTo sorts by order.
 * The plugin kind comes from the class name, so pluginClassNameSet also re-runs the listFilename
 * trim.
 */
package wc.utils.list;

import unnamed.PluginContract;
import unnamed.IntParser;

import wc.utils.utilProductPaths;
import unnamed.XmlScriptUtil;

public class pluginCfgData implements Comparable {

	private boolean                addListFileToClasspath          ;
	private boolean                useOnlyPositive                 ;
	private String                 listFilename                    ;
	private String                 remoteUrl                       ;
	private String                 remoteFtp                       ;
	private String                 remoteLogin                     ;
	private String                 remotePassword                  ;
	private int                    downloadTime                    ;
	private String                 updateProtocolDefinitions       ;
    private String                 pluginClassName                 ;
	private PluginContract         plugin                          ;
	private int                    order                           ;
	private boolean                disabled                        ;
	private boolean                initialized                     ;
	/**
	 * Defaults to true, unlike the other booleans, which start false.
	 */
	private boolean                useListCache              = true;
	private String                 asiaRemoteUrl                   ;
	private boolean                embeddedUrlChecking             ;
	private boolean                wavecrestTesting                ;

	/**
	 * Leaves out wavecrestTesting and the plugin object. Each field sits on its own tab-indented
	 * line.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\t");
		sb.append("addListFileToClasspath -> ").append(addListFileToClasspath).append("\n\t");
		sb.append("useOnlyPositive        -> ").append(useOnlyPositive).append("\n\t");
		sb.append("disabled               -> ").append(disabled).append("\n\t");
		sb.append("useListCache           -> ").append(useListCache).append("\n\t");
		sb.append("listFilename           -> ").append(listFilename).append("\n\t");
		sb.append("remoteUrl              -> ").append(remoteUrl).append("\n\t");
		sb.append("remoteFtp              -> ").append(remoteFtp).append("\n\t");
		sb.append("remoteLogin            -> ").append(remoteLogin).append("\n\t");
		sb.append("remotePassword         -> ").append(remotePassword).append("\n\t");
		sb.append("downloadTime           -> ").append(downloadTime).append("\n\t");
		sb.append("updateProtocolDefinitions-> ").append(updateProtocolDefinitions).append("\n\t");
		sb.append("order                  -> ").append(order).append("\n\t");
        sb.append("pluginClassName        -> ").append(pluginClassName).append("\n\t");
		sb.append("initialized            -> ").append(initialized).append("\n\t");
		sb.append("embeddedUrlChecking    -> ").append(embeddedUrlChecking).append("\n\t");
		sb.append("asiaRemoteUrl          -> ").append(asiaRemoteUrl);
		return sb.toString();
	}

	/**
	 * Compares only the order field. An argument of another type, or an equal order, gives 0;
	 * order 2 against 5 gives -1, and 5 against 2 gives 1.
	 */
	@Override
	public int compareTo(Object o) {
		int result = 0;
		if(o instanceof pluginCfgData){
			pluginCfgData data = (pluginCfgData)o;
				if(this.order > data.orderGet()){
					result =  1;
				}
				else if(this.order < data.orderGet()){
					result = -1;
				}
		}
		return result;
	}

	/**
	 * Sets only initialized here. Every other field keeps its Java default, except useListCache,
	 * which starts true.
	 */
	public pluginCfgData(){
		initialized = false;
	}

	/**
	 * Attribute names are the setter names without the Set suffix. remoteUrl, remoteFtp,
	 * remoteLogin, remotePassword and updateProtocolDefinitions are written only when non-null.
	 * listFilename, pluginClassName and asiaRemoteUrl are always escaped and written. initialized
	 * and wavecrestTesting are never written.
	 */
	public String toXml() {
		StringBuffer sb = new StringBuffer("\t<new class=\"");
		sb.append(this.getClass().getName()).append("\">\n");
		sb.append("\t\t<set addListFileToClasspath=\"").append(addListFileToClasspath).append("\"/>\n");
		sb.append("\t\t<set useOnlyPositive=\"").append(useOnlyPositive).append("\"/>\n");
		sb.append("\t\t<set listFilename=\"").append(XmlScriptUtil.escape(listFilename)).append("\"/>\n");
		if(remoteUrl != null)
			sb.append("\t\t<set remoteUrl=\"").append(XmlScriptUtil.escape(remoteUrl)).append("\"/>\n");
		if(remoteFtp != null)
			sb.append("\t\t<set remoteFtp=\"").append(XmlScriptUtil.escape(remoteFtp)).append("\"/>\n");
		if(remoteLogin != null)
			sb.append("\t\t<set remoteLogin=\"").append(XmlScriptUtil.escape(remoteLogin)).append("\"/>\n");
		if(remotePassword != null)
			sb.append("\t\t<set remotePassword=\"").append(XmlScriptUtil.escape(remotePassword)).append("\"/>\n");
		sb.append("\t\t<set downloadTime=\"").append(downloadTime).append("\"/>\n");
		if(updateProtocolDefinitions != null)
			sb.append("\t\t<set updateProtocolDefinitions=\"").append(XmlScriptUtil.escape(updateProtocolDefinitions)).append("\"/>\n");
		sb.append("\t\t<set pluginClassName=\"").append(XmlScriptUtil.escape(pluginClassName)).append("\"/>\n");
		// The plugin must be set with pluginSet first; if it is null, getClass throws a
		// NullPointerException.
		sb.append("\t\t<class plugin=\"").append(plugin.getClass().getName()).append("\"/>\n");
		sb.append("\t\t<set order=\"").append(order).append("\"/>\n");
		sb.append("\t\t<set disabled=\"").append(disabled).append("\"/>\n");
		sb.append("\t\t<set useListCache=\"").append(useListCache).append("\"/>\n");
		sb.append("\t\t<set asiaRemoteUrl=\"").append(XmlScriptUtil.escape(asiaRemoteUrl)).append("\"/>\n");
		sb.append("\t\t<set embeddedUrlChecking=\"").append(embeddedUrlChecking).append("\"/>\n");
		sb.append("\t</new>\n");
		return sb.toString();
	}

	/**
	 * Returns the buffer itself so the caller can keep appending. Unlike toString, it leaves out
	 * remoteLogin, remotePassword and initialized.
	 */
	public StringBuffer toProfiler() {
		StringBuffer sb = new StringBuffer();
        sb.append("\t").append("begin..pluginClassName(").append(pluginClassName).append(")").append("\n");
		sb.append("\t\t").append("addListFileToClasspath(").append(addListFileToClasspath).append(")").append("\n");
		sb.append("\t\t").append("useOnlyPositive(").append(useOnlyPositive).append(")").append("\n");
		sb.append("\t\t").append("listFilename(").append(listFilename).append(")").append("\n");
		sb.append("\t\t").append("remoteUrl(").append(remoteUrl).append(")").append("\n");
		sb.append("\t\t").append("remoteFtp(").append(remoteFtp).append(")").append("\n");
		sb.append("\t\t").append("downloadTime(").append(downloadTime).append(")").append("\n");
		sb.append("\t\t").append("updateProtocolDefinitions(").append(updateProtocolDefinitions).append(")").append("\n");
		sb.append("\t\t").append("order(")  .append(order)  .append(")")  .append("\n");
		sb.append("\t\t").append("disabled(") .append(disabled) .append(")") .append("\n");
		sb.append("\t\t").append("useListCache(") .append(useListCache).append(")") .append("\n");
		sb.append("\t\t").append("asiaRemoteUrl(") .append(asiaRemoteUrl).append(")") .append("\n");
		sb.append("\t\t").append("embeddedUrlChecking(") .append(embeddedUrlChecking).append(")") .append("\n");
        sb.append("\t").append("end..pluginClassName(").append(pluginClassName).append(")") .append("\n");
		return sb;
	}

	/**
	 * Any text other than "true" in any case gives false, and a null argument throws a
	 * NullPointerException. The other String boolean setters, except wavecrestTestingSet, follow
	 * the same rule.
	 */
	public final void addListFileToClasspathSet(String s){
		addListFileToClasspath = s.equalsIgnoreCase("true");
	}
	public final void useOnlyPositiveSet(String s){
		useOnlyPositive = s.equalsIgnoreCase("true");
	}
	public final void disabledSet(String s){
		disabled = s.equalsIgnoreCase("true");
	}
	public final void disabledSet(boolean d){
		disabled = d;
	}
	public final void useListCacheSet(String s){
		useListCache = s.equalsIgnoreCase("true");
	}
	public final void initializedSet(boolean i){
		initialized = i;
	}
	public final void wavecrestTestingSet(String s){
		// new Boolean(String) is true only for "true" in any case, so this has the same rule as
		// the other setters, except that null gives false instead of throwing.
		wavecrestTesting = new Boolean(s).booleanValue(); 
	}
	public final void embeddedUrlCheckingSet(String s){
		embeddedUrlChecking = s.equalsIgnoreCase("true");
	}
	public final void embeddedUrlCheckingSet(boolean e){
		embeddedUrlChecking = e;
	}
	/**
	 * Ignores a null argument and keeps the earlier filename. It does not trim; only the
	 * no-argument overload does that.
	 */
	public final void listFilenameSet(String s){
		if (s != null) {
			listFilename = s;
		}
	}
	/**
	 * Runs only for non-standard plugins, and a null class name counts as non-standard. If the
	 * name ends with the separator plus "wavecrest.war", it is cut back to the directory: with "/"
	 * as the separator, "/opt/app/wavecrest.war" becomes "/opt/app". indexOf finds the first
	 * occurrence, and i > 0 leaves a bare "/wavecrest.war" unchanged.
	 */
	public final void listFilenameSet() {
		if (listFilename != null && !isStandardPlugin()) {
			String l = listFilename;
			if (l.endsWith(utilProductPaths.getFileSeparator() + "wavecrest.war")) {
				int i = l.indexOf(utilProductPaths.getFileSeparator() + "wavecrest.war");
				if (i > 0 ) {
					l = l.substring(0, i); 
					listFilename = l;
				}
			}
		}
	}

	public final void remoteUrlSet(String s){
		remoteUrl = s;
	}
	public final void remoteFtpSet(String s){
		remoteFtp = s;
	}
	public final void remoteLoginSet(String s){
		remoteLogin = s;
	}
	public final void remotePasswordSet(String s){
		remotePassword = s;
	}
	public final void downloadTimeSet(String s){
		downloadTime = IntParser.parse(-1, s);
	}

	public final void updateProtocolDefinitionsSet(String s){
		updateProtocolDefinitions = s;
	}

	public final void orderSet(String s){
		order = IntParser.parse(-1, s);
	}
	/**
	 * Stores the name before trimming, because the trim depends on the plugin kind taken from that
	 * name. A filename set later through listFilenameSet(String) is not trimmed.
	 */
	public final void pluginClassNameSet(String s) {
		pluginClassName = s;
		listFilenameSet();
	}
	public final void asiaRemoteUrlSet(String s) {
		asiaRemoteUrl = s;
	}
	public final void pluginSet(PluginContract p){
		plugin = p;
	}
	public final boolean addListFileToClasspathGet(){
		return addListFileToClasspath;
	}
	public final boolean useOnlyPositiveGet(){
		return useOnlyPositive;
	}
	public final boolean disabledGet(){
		return disabled;
	}
	public final boolean useListCacheGet(){
		return useListCache;
	}
	public final boolean initializedGet(){
		return initialized;
	}
	public final boolean wavecrestTestingGet(){
		return wavecrestTesting;
	}
	public final String  listFilenameGet(){
		return listFilename;
	}
	public final String  remoteUrlGet(){
		return remoteUrl;
	}
	public final String  remoteFtpGet(){
		return remoteFtp;
	}
	public final String  remoteLoginGet(){
		return remoteLogin;
	}
	public final String  remotePasswordGet(){
		return remotePassword;
	}
	public final int     downloadTimeGet(){
		return downloadTime;
	}

	public final String  updateProtocolDefinitionsGet(){
		return updateProtocolDefinitions;
	}

	public final int     orderGet(){
		return order;
	}
	public final String pluginClassNameGet() {
		return pluginClassName;
	}
	public final PluginContract pluginGet() {
		return plugin;
	}
	public final String asiaRemoteUrlGet() {
		return asiaRemoteUrl;
	}

	public final boolean embeddedUrlCheckingGet() {
		return embeddedUrlChecking;
	}

	/**
	 * A plugin is standard when it is neither custom-category nor smart-filter. A null class name
	 * counts as custom-category, so it is never standard.
	 */
	public final boolean isStandardPlugin()
	{
		return !isCustomCategoryPlugin() && !isSmartFilterPlugin();
	}
	public final boolean isCustomCategoryPlugin()
	{
		// The match needs an index above 0, so a name that starts with the word does not count.
		// "a.CustomCategoryX" matches at index 2, while "customcategory" alone is at 0 and gives
		// false. The checks below use the same rule.
		return pluginClassName == null ? true : pluginClassName.toLowerCase().indexOf("customcategory") > 0;
	}
	public final boolean isSmartFilterPlugin()
	{
		return pluginClassName == null ? false : pluginClassName.toLowerCase().indexOf("smartfilter") > 0;
	}
	public final boolean isNativeListPlugin()
	{
		return pluginClassName == null ? false : pluginClassName.toLowerCase().indexOf("native") > 0;
	}

	public final boolean updatingProtocolDefinitions()
	{
		// Null gives false; otherwise only "true" in any case gives true.
		return updateProtocolDefinitions == null ? false : new Boolean(updateProtocolDefinitions).booleanValue();
	}
	/**
	 * Starts at 6, which it keeps unless the plugin is native and remoteUrl is non-null. Then
	 * "/v8/", "/v9/" and "/v10/" are tested in that order and the first one found gives 8, 9 or
	 * 10, with 7 if none is found. A URL holding both "/v8/" and "/v10/" gives 8.
	 */
	public final int getListVersion() {
		int res = 6;
		if (remoteUrl != null && isNativeListPlugin()) {
			if (remoteUrl.contains("/v8/")) {
				res = 8;
			} else {
				if (remoteUrl.contains("/v9/")) {
					res = 9;
				} else {
					if (remoteUrl.contains("/v10/")) {
						res = 10;
					} else {
						res = 7;
					}
				}
			}
		}
		return res;
	}
}
