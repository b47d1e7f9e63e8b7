// Stand-in for Lyrebird Studio's FilterResources (lyrebirdlibrary, not on Maven Central): the filter list.
package com.lyrebirdstudio.lyrebirdlibrary;

public class FilterResources {

    public static class FilterItem {
        public final String name;
        /** Up to 33: EffectFragment.applyEffect's effect; 34 and up: HdrLightHelper's effect + 34. */
        public final int value;

        FilterItem(String name, int value) {
            this.name = name;
            this.value = value;
        }
    }

    public static final FilterItem[] filterItems = {
            new FilterItem("Grey", 0), new FilterItem("Sepia", 1), new FilterItem("Invert", 2),
            new FilterItem("Warm", 3), new FilterItem("HDR", 34), new FilterItem("Light", 35),
    };
}
