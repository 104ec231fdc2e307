// Stand-in for the Pixeden 7 stroke icon font (not served here): an iconics typeface with the two
// icons the app uses, drawn from DejaVu Sans (fonts-dejavu-core), which build-android.sh copies into
// the merged assets as fonts/pixeden-7-stroke-dejavu.ttf.
package com.mikepenz.pixeden_7_stroke_typeface_library;

import android.content.Context;
import android.graphics.Typeface;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Maps the two icon names to glyphs of the bundled font and loads that font from assets once,
 * keeping it in a static field. A failed load returns null and is tried again on the next call.
 * getVersion returns a fixed word rather than a font version, and author, links and license are
 * empty.
 */
public class Pixeden7Stroke implements ITypeface {
    private static final String TTF_FILE = "fonts/pixeden-7-stroke-dejavu.ttf";
    private static Typeface typeface;
    private static HashMap<String, Character> chars;

    @Override
    public IIcon getIcon(String key) {
        return Icon.valueOf(key);
    }

    @Override
    public HashMap<String, Character> getCharacters() {
        if (chars == null) {
            HashMap<String, Character> map = new HashMap<>();
            for (Icon icon : Icon.values()) map.put(icon.name(), icon.character);
            chars = map;
        }
        return chars;
    }

    @Override
    public String getMappingPrefix() {
        return "pe7";
    }

    @Override
    public String getFontName() {
        return "Pixeden 7 Stroke";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public int getIconCount() {
        return getCharacters().size();
    }

    @Override
    public Collection<String> getIcons() {
        return new ArrayList<>(getCharacters().keySet());
    }

    @Override
    public String getAuthor() {
        return "";
    }

    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public String getDescription() {
        return "Two icons on DejaVu Sans";
    }

    @Override
    public String getLicense() {
        return "";
    }

    @Override
    public String getLicenseUrl() {
        return "";
    }

    @Override
    public Typeface getTypeface(Context context) {
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), TTF_FILE);
            } catch (Exception e) {
                return null;
            }
        }
        return typeface;
    }

    public enum Icon implements IIcon {
        pe7_7s_check('\u2714'),
        pe7_7s_attention('\u26a0');

        private static ITypeface typeface;
        final char character;

        Icon(char character) {
            this.character = character;
        }

        @Override
        public String getFormattedName() {
            return "{" + name() + "}";
        }

        @Override
        public char getCharacter() {
            return character;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public ITypeface getTypeface() {
            if (typeface == null) typeface = new Pixeden7Stroke();
            return typeface;
        }
    }
}
