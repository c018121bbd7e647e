package com.prirovio.waktusholatdankiblat.utils;

public class AndiUtil {
    private static final String[] PREFIXES = {"Kota ", "Kabupaten ", "Kab. ", "Kecamatan "};

    // Drops a leading administrative word, so "Kabupaten Bogor" gives "Bogor"
    public static String formatPlaceName(String name){
        // Only the first matching prefix is removed, and only at the start; a null name throws.
        for (String prefix : PREFIXES) {
            if (name.startsWith(prefix))
                return name.substring(prefix.length()).trim();
        }
        return name;
    }
}
