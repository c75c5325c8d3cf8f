package wc.reporter.configurables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.CategoryData;
import unnamed.ClassificationConfiguration;
import unnamed.ClassificationIndexes;
import unnamed.ClassificationIoException;
import unnamed.ClassificationIoManager;
import unnamed.ConfigJsonHelper;
import unnamed.EmptyClassificationConfig;

import wc.utils.list.listhackInterface;
import wc.utils.logging.logging;
import unnamed.XmlScriptUtil;

/* ------------------------------------------------------------------
 * classificationManager - Used to store the list of available data
 * control policies AND Classifications in the system
 * ------------------------------------------------------------------ */
public final class classificationManager {

    private static final String className = "classificationManager";

    // Singleton instance
    private static final classificationManager instance = new classificationManager();
    private List<ClassificationConfiguration> policies = new ArrayList<>();
    private ClassificationIndexes classificationset = new ClassificationIndexes();

    // name of the system-default policy
    final public static String DEFAULT_POLICY = "Default";
    private ClassificationConfiguration DEFAULT_CONFIG;

    // built-in configuration without classifications; it is not part of
    // the stored policies.
    public static final ClassificationConfiguration NO_CLASSIFICATIONS_CONFIG;

    static {        

        // load classifications and policies at startup
        instance.loadClassificationAndPolicies();

        // Assigned only after the load above, so it is still null while readIn runs. Anything
        // reached from there must not call queryByName, getConfigurationByName or
        // doesConfigurationAlreadyExist, which read this field.
        NO_CLASSIFICATIONS_CONFIG = new EmptyClassificationConfig();
    }

    private classificationManager() {
    }

    public static classificationManager getInstance() {
        return instance;
    }

    public void setDefaultClassificationSet() {

        // This assigns the shared ClassificationIndexes.INSTANCE object itself, so later
        // classificationItemSet and clearClassificationPolicies calls change that shared set.
        classificationset = ClassificationIndexes.INSTANCE;
    }

    public void addConfiguration(ClassificationConfiguration config) {
        this.policies.add( config );
    }

    public boolean removeConfiguration(ClassificationConfiguration config) {

        // Removes the stored policy with the same name, not necessarily the object passed. Unknown
        // names, and the built-in empty configuration, which is never in policies, return false.
        return this.policies.remove( this.queryByName( config.getName() ) );
    }

    public void removeCategoryIndex(int id) {
        for( ClassificationConfiguration policy : policies ) {
            policy.removeClassification( id );
        }

        // The Default policy is not in policies, so it is updated separately; getDefaultConfig
        // builds it first if needed.
        getDefaultConfig().removeClassification( id );
    }

    /**
     * @param configJson configuration in JSON form to be added
     * 
     */
    public void jsonConfigurationAdd( String configJson ) {

        ClassificationConfiguration cfg =
                ClassificationConfiguration.fromJson( ConfigJsonHelper.decodeXml( configJson ),
                                                      this.getClassificationSet() );

        // No duplicate-name check is made. queryByName returns the first match, so a later policy
        // with an existing name is shadowed.
        this.addConfiguration( cfg );
    }

    public void classificationItemSet(classification item) {

        this.classificationset.add( item );
    }

    public List<ClassificationConfiguration> configurationsGet() {

        // Read-only view that reflects later additions and removals but throws on modification.
        return Collections.unmodifiableList( policies );
    }

    /**
     * @param configName
     * @return ClassificationConfiguration by searching through a list of
     * pre-created configurations, or null if none has that name
     */
    public ClassificationConfiguration queryByName( String configName ) {

        // First match wins. Stored policies are searched before the built-in empty configuration,
        // so a stored one with the same name shadows it.
        for( ClassificationConfiguration config : this.policies ) {

            if( config.getName().equals( configName ) ) {

                return config;
            }
        }
        // not found among the policies, check the built-in empty configuration
        if( classificationManager.NO_CLASSIFICATIONS_CONFIG.getName().equals( configName ) ) {

            return classificationManager.NO_CLASSIFICATIONS_CONFIG;
        }

        return null;
    }

    public boolean doesConfigurationAlreadyExist( ClassificationConfiguration config ) {

        return ( null != this.queryByName( config.getName() ) )
                || config.getName().equals( this.getDefaultConfig().getName() ) // allow check of Defaults policy, as well.
                || config.getName().equals( classificationManager.NO_CLASSIFICATIONS_CONFIG.getName() );
    }

    /**
     * @param policyName the name of the Configuration that we
     * wish to fetch
     * @return the configuration with that name, or the default
     *
     */
    public ClassificationConfiguration getConfigurationByName( String policyName ) {

        ClassificationConfiguration clsConfigTarget = queryByName( policyName );

        if( null != clsConfigTarget ) {

            return clsConfigTarget;
        }
        // Never returns null, because unknown names fall back to the Default policy.
        return this.getDefaultConfig();
    }

    public ClassificationIndexes getClassificationSet() {
        return this.classificationset;
    }

    public Map<String, String> getClassificationSetAsMap() {

        Map<String, String> classMap = new HashMap<>();

        for( classification c : this.getClassificationSet() ) {

            // Keys are decimal index strings, so index 2 becomes "2". Default classifications with
            // an empty localized name get their name from the properties file.
            classMap.put( String.valueOf( c.classificationIndexGet() ), c.localizedNameGet() );
        }

        return classMap;
    }

    public String toXmlScript() {

        StringBuilder buffer = new StringBuilder( 512 );

        buffer.append( ConfigJsonHelper.getXmlHeader() );
        buffer.append( "\n" );
        buffer.append( "\t<instance" );
        buffer.append( " class=\"" );
        buffer.append( this.getClass().getName() );
        buffer.append( "\">\n" );

        for( classification c : this.classificationset ) {

            buffer.append( "\t\t<class" );
            buffer.append( " classificationItem=\"" );
            buffer.append( c.getClass().getName() );
            buffer.append( "\">\n" );

            // set each setter
            buffer.append( "\t\t\t<set" );
            buffer.append( " name=\"" ).append( XmlScriptUtil.escape( c.nameGet() ) ).append( "\" />\n" );

            buffer.append( "\t\t\t<set" );
            // The raw localized name is written, so an empty name is stored empty instead of its
            // looked-up text.
            buffer.append( " localizedName=\"" ).append( XmlScriptUtil.escape( c.rawLocalizedNameGet() ) ).append( "\" />\n" );

            buffer.append( "\t\t\t<set" );
            buffer.append( " color=\"" ).append( XmlScriptUtil.escape( c.colorGet() ) ).append( "\" />\n" );

            buffer.append( "\t\t\t<set" );
            buffer.append( " classificationIndex=\"" ).append( c.classificationIndexGet() ).append( "\" />\n" );

            // end each class
            buffer.append( "\t\t</class>\n" );
        }

        for( ClassificationConfiguration classPolicy : this.policies ) {

            // add series of add's of the Policy instances...
            buffer.append( "\t\t<add" );
            buffer.append( " jsonConfiguration=\"" )
                    .append( ConfigJsonHelper.encodeXml( classPolicy.toJson() ) )
                    .append( "\"" ).append( "/>\n" );
        }

        buffer.append( "\t</instance>\n" );
        buffer.append( ConfigJsonHelper.getXmlFooter() );

        return buffer.toString();
    }

    public void clearClassificationPolicies() {

        // DEFAULT_CONFIG is kept. Call clearDefaultPolicy so the next getDefaultConfig rebuilds it
        // from the current set.
        this.classificationset.clear();
        this.policies.clear();
    }

    public void clearDefaultPolicy() {

        this.DEFAULT_CONFIG = null;
    }

    public void loadClassificationAndPolicies() {

        try {
            // Failures are logged and not rethrown, so the manager keeps whatever state it had.
            // This also runs from the static initializer.
            new ClassificationIoManager().readIn();

        } catch( ClassificationIoException excdone ) {
            // report the failure on the error log

            logging.getInstance()
                    .perr( className,
                            "loadClassificationAndPolicies",
                            "Error loading classification policies" );

            logging.getInstance()
                    .perrStackTrace( className,
                            "loadClassificationAndPolicies",
                            excdone );
        }
    }

    public ClassificationConfiguration getDefaultConfig() {

        // Built lazily on first use and cached until clearDefaultPolicy.
        if( null == this.DEFAULT_CONFIG ) {

            classificationManager.instance.DEFAULT_CONFIG = this.createDefaultConfig();
        }

        return classificationManager.instance.DEFAULT_CONFIG;
    }

    /**
     * @note Builds the "Default" policy: every category gets its assigned
     * classification, or the neutral one if it has none.
     *
     * @return the Default policy.
     */
    private ClassificationConfiguration createDefaultConfig() {
        ClassificationConfiguration defaultConfig =
                                    new ClassificationConfiguration( DEFAULT_POLICY,
                                                                        this.getClassificationSet()
                                                                      );

        // iterate through all the categories
        for( CategoryData cat : listhackInterface.getInstance().getAllCategories() ) {

            int trumpery = listhackInterface.getInstance().getClassificationIndex( cat.getUid() );

            // -1 means the category has no assigned classification, so it gets NEUTRAL.
            if( -1 != trumpery ) {

                classification c = this.getClassificationSet().getByIndex( trumpery );
                defaultConfig.putClassification( cat.getUid(), c );
            } else {

                // otherwise use the neutral classification
                defaultConfig.putClassification(
                        cat.getUid(), ClassificationIndexes.NEUTRAL );
            }
        }// for: cats

        return defaultConfig;
    }

}// class
