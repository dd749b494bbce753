/*
 * Serves only two icons through ITypeface, each name mapped to one character, and returns fixed
 * values for the version, author, links and licence instead of the font's real data.
 */
package com.mikepenz.ionicons_typeface_library;

import android.content.Context;
import android.graphics.Typeface;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

/**
 * Stand-in for the Ionicons typeface, which no registry serves: the two icons that the app names,
 * each drawn as a plain glyph of the system's default font.
 */
public class Ionicons implements ITypeface {

    private static final Ionicons TYPEFACE = new Ionicons();

    public enum Icon implements IIcon {
        ion_android_cancel('\u00d7'),
        ion_bug('!');

        private final char character;

        Icon(char character) {
            this.character = character;
        }

        public String getFormattedName() {
            return "{" + name() + "}";
        }

        public String getName() {
            return name();
        }

        public char getCharacter() {
            return character;
        }

        public ITypeface getTypeface() {
            return TYPEFACE;
        }
    }

    public IIcon getIcon(String key) {
        return Icon.valueOf(key);
    }

    public HashMap<String, Character> getCharacters() {
        HashMap<String, Character> characters = new HashMap<>();
        for (Icon icon : Icon.values()) characters.put(icon.name(), icon.getCharacter());
        return characters;
    }

    public String getMappingPrefix() {
        return "ion";
    }

    public String getFontName() {
        return "Ionicons";
    }

    public String getVersion() {
        return "stand-in";
    }

    public int getIconCount() {
        return Icon.values().length;
    }

    public Collection<String> getIcons() {
        return getCharacters().keySet();
    }

    public String getAuthor() {
        return "";
    }

    public String getUrl() {
        return "";
    }

    public String getDescription() {
        return getFontName() + " stand-in";
    }

    public String getLicense() {
        return "";
    }

    public String getLicenseUrl() {
        return "";
    }

    public Typeface getTypeface(Context context) {
        return Typeface.DEFAULT;
    }
}
