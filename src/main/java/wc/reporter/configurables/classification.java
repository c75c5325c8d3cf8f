package wc.reporter.configurables;

import unnamed.ClassificationIndexes;

import wc.utils.utilProperties;

/**
 * Equality and hashing depend only on classificationIndex, so two classifications with the same
 * index but different names or colors are equal.
 */
public class classification {

    private String name;
    private String localizedName;
    private String color;
    private String label = null;
    private int classificationIndex;
    
        
    /**
     * @note When set, the default classifications (acceptable, not
     * acceptable, neutral) with an empty localized name take their
     * name from the properties file.
     */
    public boolean isLocalizable = true;

    // properties file holding the localized default names
    private final String PROP_PULLDOWNS = "propPulldowns";

    
    public classification() { 
    }
    
    public classification(int ci, String n, String c, String l) {
        
        this.classificationIndex = ci;
        this.name = n;
        this.color = c;
        this.label = l;
    }

    // getters & setters
    public String nameGet() {
        return this.name;
    }

    public void nameSet(String n) {
        this.name = n;
    }

    public void labelSet(String l) {
        this.label = l;
    }

    /**
     * Index 1 maps to adAcceptable, 2 to adUnacceptable, and any other index to adNeutral. The
     * position of default among the cases does not change this.
     */
    private void setDefaultLabel() {
        
        switch( classificationIndex ) {
            
            default:
                
                // custom classification cases fall here
                label = "adNeutral";
                break;
                
            case 1:
                label = "adAcceptable";
                break;
                
            case 2:

                label = "adUnacceptable";
                break;
        }
    }
    
    /**
     * @return Label Property key of this classification. If no label was
     * set, a default one based on the classification index is used.
     * 
     */
    public String labelGet() {

        if( null == label ) {
            
            // The default is stored in label, so later calls return it even if the index changes
            // afterwards. labelSet(null) brings back the index-based default on the next call.
            setDefaultLabel();
        }
        
        return label;
    }

    /**
     * @return The localized name exactly as stored, without any lookup
     * in the properties file.
     * 
     * @see also localizedNameGet() rather than this raw version.
     * 
     */
    public String rawLocalizedNameGet()
    {
        return this.localizedName;
    }

    /**
     * @return the property keyword of the default classification with the
     * same index, or "" if there is none
     */
    public String getPropertyKeyword() {

        // Returns the same keys that localizedNameGet looks up in PROP_PULLDOWNS.
        if( ClassificationIndexes.ACCEPTABLE.classificationIndexGet() == this.classificationIndexGet() ) {

            return "categoryType.acceptable";
        }

        if( ClassificationIndexes.UNACCEPTABLE.classificationIndexGet() == this.classificationIndexGet() ) {

            return "categoryType.notAcceptable";
        }

        if( ClassificationIndexes.NEUTRAL.classificationIndexGet() == this.classificationIndexGet() ) {

            return "categoryType.neutral";
        }
        return ("");
    }

    /**
     * @note For the 3 default classifications with an empty localized name,
     * the name is looked up in the properties file.
     *
     * @return equivalent localized String name
     */
    public String localizedNameGet() {

        // Only an empty localized name triggers the lookup. A null name is returned as null, and a
        // non-default index with an empty name returns the empty string.
        if( this.isLocalizable
                && "".equals( this.localizedName ) ) {

            if( ClassificationIndexes.ACCEPTABLE.classificationIndexGet() == classificationIndexGet() ) {

                return utilProperties.getPropValue( PROP_PULLDOWNS,
                                                    "categoryType.acceptable",
                                                    "ERROR" );

            }
            if( ClassificationIndexes.UNACCEPTABLE.classificationIndexGet() == classificationIndexGet() ) {

                return utilProperties.getPropValue( PROP_PULLDOWNS,
                                                    "categoryType.notAcceptable",
                                                    "ERROR" );
            }
            if( ClassificationIndexes.NEUTRAL.classificationIndexGet() == classificationIndexGet() ) {

                return utilProperties.getPropValue( PROP_PULLDOWNS,
                                                    "categoryType.neutral",
                                                    "ERROR" );
            }
        }

        return this.localizedName;
    }

    /**
     * @param ln The localized name to store
     */
    public void localizedNameSet(String ln) {

        this.localizedName = ln;
    }

    public String colorGet() {
        return this.color;
    }

    public void colorSet(String c) {
        this.color = c;
    }

    /**
     * @param value The classification index as a decimal string
     */
    public void classificationIndexSet( String value ) {
        // Integer.valueOf throws NumberFormatException for null or non-decimal text such as " 3"
        // with a space, and the index is then left unchanged.
        this.classificationIndex = Integer.valueOf( value );
    }

    /**
     * @return The classification index
     */
    public int classificationIndexGet() {

        return this.classificationIndex;
    }

    @Override
    public String toString() {
        return name + ":" + classificationIndex;
    }

    @Override
    public boolean equals( Object obj ) {

        if( obj == null ) {

            return false;
        }

        if( getClass() != obj.getClass() ) {

            return false;
        }

        final classification other = (classification)obj;

        // Classifications are equal when their indexes are equal.
        if( this.classificationIndex != other.classificationIndex ) {

            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // With hash 5, index 3 gives 79*5+3 = 398.
        int hash = 5;

        // Create the hashCode() only using the classification index.
        return (79 * hash) + this.classificationIndex;
    }

}// class
