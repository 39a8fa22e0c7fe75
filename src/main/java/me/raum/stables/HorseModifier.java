package me.raum.stables;

/**
 * The game's horse variants from before 1.11, which the 1.11 upgrade in DB turns into color and style.
 */
public class HorseModifier {
    public static class HorseVariant {
        private static final String[] COLORS = {"white", "creamy", "chestnut", "brown", "black", "gray", "dark_brown"};
        private static final String[] STYLES = {"none", "white", "whitefield", "white_dots", "black_dots"};
        private final String name;

        private HorseVariant(String name){
            this.name = name;
        }

        /** The game's variant id is color + 256 * style. */
        public static HorseVariant fromId(int id){
            int style = id / 256;
            String color = COLORS[id % 256];
            return new HorseVariant(style == 0 ? color : color + "-" + STYLES[style]);
        }

        /** The color alone when the style is none, else color-style. */
        public String getName(){
            return name;
        }
    }
}
