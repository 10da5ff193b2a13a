/*
 * Every call opens the preferences file named after the owner's runtime class. Two instances of
 * one class therefore share keys, while a subclass gets its own file.
 */
package galnofen.android.core.services;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * String values by key in SharedPreferences, in one file per owner class so that owners never see
 * each other's keys.
 */
public class Store
{
    private Context context;

    public Store(Context context)
    {
        this.context = context;
    }

    private SharedPreferences preferences(Object owner)
    {
        return context.getSharedPreferences(owner.getClass().getName(), Context.MODE_PRIVATE);
    }

    public void save(String key, String value, Object owner)
    {
        // commit() writes synchronously, so the value is stored by the time save returns.
        preferences(owner).edit().putString(key, value).commit();
    }

    public void remove(String key, Object owner)
    {
        preferences(owner).edit().remove(key).commit();
    }

    public Object get(String key, Object owner)
    {
        // Returns null for a missing key.
        return preferences(owner).getString(key, null);
    }

    public List<String> getKeys(Object owner)
    {
        // A copy of all keys in the owner's file, so later saves do not change the returned list.
        return new ArrayList<String>(preferences(owner).getAll().keySet());
    }
}
