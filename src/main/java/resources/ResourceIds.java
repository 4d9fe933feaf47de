/*
 * Holds integer resource ids grouped into nested classes by resource kind, with one static field
 * per resource. The fields are not final, so each value can be reassigned at run time and readers
 * see whatever value is current. Nothing in this class interprets the values.
 */
package resources;

public final class ResourceIds {

    public static final class Colors {
        public static int colorFirst = 2131034159;
        public static int colorSecond = 2131034160;
        public static int colorThird = 2131034161;
    }

    public static final class Dimens {
        public static int dimenFirst = 2131099726;
        public static int dimenSecond = 2131099727;
    }

    public static final class Drawables {
        public static int drawableFirst = 2131165316;
        public static int drawableSecond = 2131165317;
        public static int drawableThird = 2131165318;
        public static int drawableFourth = 2131165319;
        public static int drawableFifth = 2131165320;
        public static int drawableSixth = 2131165321;
    }

    public static final class Layouts {
        public static int layoutFirst = 2131230801;
        public static int layoutSecond = 2131230876;
    }

    public static final class Menus {
        public static int menuFirst = 2131427357;
    }

    public static final class Mipmaps {
        public static int mipmapFirst = 2131492864;
    }

    public static final class Raws {
        public static int rawFirst = 2131558437;
    }

    public static final class Strings {
        public static int stringFirst = 2131623941;
    }
}
