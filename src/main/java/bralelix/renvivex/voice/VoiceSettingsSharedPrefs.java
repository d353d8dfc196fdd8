/*
 * Keeps the app's voice settings in one private SharedPreferences file: gender, speech rate,
 * family-plan status, family member type and the set of family members. Each load method returns a
 * default when its key was never written. Rate and gender writes use apply, which writes in the
 * background, while the family writes use commit, which writes synchronously.
 */
package bralelix.renvivex.voice;

import android.content.Context;
import android.content.SharedPreferences;

import co.renvivex.bralelix.R;

import java.util.HashSet;
import java.util.Set;

public class VoiceSettingsSharedPrefs {
    private static final String FAMILY_TYPE_KEY = "family_type_key";
    public static final String FAMILY_MEMBERS_KEY = "family_members";
    public static final int FAMILY_PLAN_HEAD_LAT_VALUE = 23;
    public static final int FAMILY_PLAN_MEMBER_LAT_VALUE = 11;
    private final SharedPreferences sharedPref;
    public static final String WOMAN = "woman";
    public static final String MAN = "man";
    private final Context context;
    /**
     * Created by the first getInstance call and kept for the process; contexts passed to later
     * calls are ignored.
     */
    private static VoiceSettingsSharedPrefs instance;

    public static VoiceSettingsSharedPrefs getInstance(Context context){
        if(instance == null)
            instance = new VoiceSettingsSharedPrefs(context);
        return instance;
    }

    private VoiceSettingsSharedPrefs(Context context){
        this.context = context;
        this.sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    public void clear(){
        // Removes every key in the file, so each load method returns its default afterwards.
        sharedPref.edit().clear().apply();
    }

    public void saveGender(String gender){
        sharedPref.edit().putString(context.getString(R.string.gender_pref),gender )
                .apply();
    }

    public void saveFamilyMemberType(FamilyMember member){
        // The enum is stored by name; loadFamilyType maps it back with valueOf.
        sharedPref.edit().putString(FAMILY_TYPE_KEY, member.name()).commit();
    }

    public void saveFamilyStatus(Boolean in){
        sharedPref.edit().putBoolean(context.getString(R.string.family_pref), in)
                .commit();
    }

    public void saveRate(double rate){
        // Stored as a float, so precision is lost: saving 1.1 loads back as 1.100000023841858.
        sharedPref.edit().putFloat(context.getString(R.string.rate_pref), (float)rate)
                .apply();
    }

    public String loadGender(){
        return sharedPref.getString(context.getString(R.string.gender_pref), WOMAN);
    }

    public double loadRate(){
        return sharedPref.getFloat(context.getString(R.string.rate_pref), 1f);
    }

    public Boolean loadFamilyStatus(){
        return sharedPref.getBoolean(context.getString(R.string.family_pref), false);
    }

    public FamilyMember loadFamilyType(){
        // The default is NOTFAM when nothing was saved; a stored string that matches no constant
        // makes valueOf throw IllegalArgumentException.
        return FamilyMember.valueOf(sharedPref.getString(FAMILY_TYPE_KEY, FamilyMember.NOTFAM.name()));
    }

    public Set<String> loadFamilyMembers() {
        HashSet<String> a = new HashSet<>();

        // Returns a new empty set when the key is missing. A set that was stored comes from
        // SharedPreferences itself and must not be modified in place.
        return sharedPref.getStringSet(FAMILY_MEMBERS_KEY, a);

    }

    public void saveFamilyMembers(Set<String> familyMembers) {
        sharedPref.edit().putStringSet(FAMILY_MEMBERS_KEY, familyMembers).commit();
    }

    public enum FamilyMember{
        HEAD, MEMBER, NOTFAM
    }
}
