/*
 * Declares the conversion contract between a type T and org.json objects, plus shared key-name
 * constants; each method may throw JSONException.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic serializer to convert a data type to and from JSON objects.
 *
 * @param <T> the converted type
 */
public interface JsonSerializer2<T>
{


    public static final String NAME_KEY = "name";
    public static final String USERS_KEY = "users";
    public static final String GROUPS_KEY = "groups";
    public static final String CATEGORIES_KEY = "categories";
    public static final String URLS_KEY = "urls";
    public static final String URL_KEY = "url";
    public static final String ID_KEY = "id";
    public static final String EDITABLE_KEY = "editable";
    public static final String UID_TO_NAME_KEY = "uid_to_name";

    public T fromJson(JSONObject object) throws JSONException;

    public JSONObject toJson(T source) throws JSONException;

    /**
     * AuthenticationRuleSerializer, CompanyContactSerializer, HttpConfigSerializer and
     * LoggerConfigSerializer ignore the long argument and delegate to fromJson and toJson.
     */
    public T fromJsonAt(JSONObject object, long key) throws JSONException;

    public JSONObject toJsonAt(T source, long destination) throws JSONException;

}
