/*
 * Supplies a fixed catalogue of eight display languages, each with an ISO code and a native name,
 * and looks one up by code. An unknown code falls back to English. getIcon finds a flag drawable
 * at runtime from a resource name built from the code. getList builds new objects on every call,
 * so each lookup scans a freshly built list.
 */
package tv.zalbevik.hooked.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class Language
{
    private String name;
    private String iso;

    public String getName()
    {
        return name;
    }

    private void setName(String name)
    {
        this.name = name;
    }

    public String getIso()
    {
        return iso;
    }

    private void setIso(String iso)
    {
        this.iso = iso;
    }

    public Drawable getIcon(Context context)
    {
        // The drawable name is built from the code, so iso "de" looks up drawable "lng_de" in the
        // app's own package. A code with no such drawable makes getIdentifier return 0.
        return ContextCompat.getDrawable(context, context.getResources().getIdentifier("lng_"+ iso, "drawable", context.getPackageName()));
    }

    /**
     * Returns a new list on every call, in the order de, en, es, it, fr, ja, ko, pt. A caller may
     * change it without affecting other callers.
     */
    public static ArrayList<Language> getList()
    {
        ArrayList<Language> languageArrayList = new ArrayList<>();
        // One variable is reused, but each block creates a new Language before adding it, so the
        // entries are distinct objects.
        Language language;

        language = new Language();
        language.setIso("de");
        language.setName("Deutsch");
        languageArrayList.add(language);

        language = new Language();
        language.setIso("en");
        language.setName("English");
        languageArrayList.add(language);

        language = new Language();
        language.setIso("es");
        language.setName("Español");
        languageArrayList.add(language);

        language = new Language();
        language.setIso("it");
        language.setName("Italiano");
        languageArrayList.add(language);

        language = new Language();
        language.setIso("fr");
        language.setName("Français");
        languageArrayList.add(language);

        language = new Language();
        language.setIso("ja");
        language.setName("日本語");
        languageArrayList.add(language);

        language = new Language();
        language.setIso("ko");
        language.setName("한국어");
        languageArrayList.add(language);

        language = new Language();
        language.setIso("pt");
        language.setName("Português");
        languageArrayList.add(language);

        return languageArrayList;
    }

    public static Language getLanguageByIso(String iso)
    {
        ArrayList<Language> languageArrayList = getList();
        Language language;
        for (int i = 0; i < languageArrayList.size(); i++)
        {
            language = languageArrayList.get(i);
            // equals is called on the stored code, so a null argument simply matches nothing. The
            // match is case-sensitive, so "DE" misses and falls back to English.
            if (language.getIso().equals(iso))
            {
                return language;
            }
        }
        // The recursion ends only because "en" is in getList. Removing English would make any
        // unknown code recurse without end.
        return getLanguageByIso("en");
    }
}
