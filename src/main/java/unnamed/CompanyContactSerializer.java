/*
 * Converts CustomerAccount objects to and from JSON. fromJson sets only the fields whose keys are
 * present, maps the status word to a code, and turns a 12-hour time with am/pm into a 24-hour
 * hour. toJson reverses both mappings. It also writes count, which fromJson does not read, and the
 * indexed variants ignore the index.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyContactSerializer implements JsonSerializer2<CustomerAccount>
{

    @Override
    public CustomerAccount fromJson(JSONObject json) throws JSONException
    {
        CustomerAccount caObject = new CustomerAccount();
        if (json.has("company")) caObject.setCompanyName(json.getString("company"));
        if (json.has("contact")) caObject.setContactName(json.getString("contact"));
        if (json.has("rowid")) caObject.setIdentifier(json.getInt("rowid"));
        if (json.has("email"))  caObject.setEmailAddress(json.getString("email"));
        // Any status other than "active" in any letter case, such as "inactive", stores 2.
        if (json.has("status"))
        {
            // 1 is active, 2 is disabled
            if (json.getString("status").equalsIgnoreCase("active"))
            {
                caObject.setStatus(1);
            } else
            {
                caObject.setStatus(2);
            }
        }
        // The am/pm tests are case-sensitive: "12" with "am" gives 0, "12" with "pm" gives 12, "3"
        // with "am" gives 3, and every other pair adds 12, so "3" with "pm" gives 15 and "3" with
        // "AM" also gives 15.
        if (json.has("time") && json.has("ampm"))
        {
            if (json.getString("time").equals("12") && json.getString("ampm").equals("am"))
            {
                caObject.setDailyEmailTime(0);
            } else if (json.getString("time").equals("12") && json.getString("ampm").equals("pm"))
            {
                caObject.setDailyEmailTime(12);
            } else if (json.getString("ampm").equals("am"))
            {
                // getInt parses the string time, so a non-numeric value such as "noon" throws
                // JSONException.
                caObject.setDailyEmailTime(json.getInt("time"));
            } else
            {
                caObject.setDailyEmailTime(json.getInt("time") + 12);
            }
        }
        return caObject;
    }

    @Override
    public JSONObject toJson(CustomerAccount value) throws JSONException
    {
        JSONObject root = new JSONObject();
        root.put("company", value.getCompanyName());
        root.put("contact", value.getContactName());
        root.put("email", value.getEmailAddress());
        root.put("count",value.getAccountCount());
        root.put("rowid", value.getIdentifier());
        // Only status 1 reads as active; 2 or any other code is written as disabled.
        switch (value.getStatus())
        {
            case 1:
                root.put("status", "active");
                break;
            default:
                root.put("status", "disabled");
                break;
        }

        //convert the 24-hour email time to a 12-hour time with am/pm
        if(value.getDailyEmailTime() == 0)
        {
            // Hour 0 is midnight, shown as "12" am.
            root.put("time", "12");
            root.put("ampm", "am");
        }
        else if (value.getDailyEmailTime() < 12)
        {
            root.put("time", Integer.toString(value.getDailyEmailTime()));
            root.put("ampm", "am");
        }
        else if (value.getDailyEmailTime() == 12)
        {
            root.put("time", Integer.toString(value.getDailyEmailTime()));
            root.put("ampm", "pm");
        }
        else
        {
            // For example, 15 gives "3" pm, which fromJson turns back into 15.
            root.put("time", Integer.toString(value.getDailyEmailTime() - 12));
            root.put("ampm", "pm");
        }
        return root;
    }

    @Override
    public CustomerAccount fromJsonAt(JSONObject json, long index) throws JSONException
    {
        return fromJson(json);
    }

    @Override
    public JSONObject toJsonAt(CustomerAccount value, long index) throws JSONException
    {
        return toJson(value);
    }

}
