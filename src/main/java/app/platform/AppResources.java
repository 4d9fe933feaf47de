/*
 * Groups integer resource identifiers by kind into nested static holders for drawables, an
 * integer, a layout, strings and a style, so other code can read each one as a plain static field.
 */
package app.platform;

public final class AppResources {
    public static final class DrawableResources {
        /**
         * These fields are public, static and not final, so any code can reassign them at run
         * time, and readers see the last stored value.
         */
        public static int drawableOne = 2131165270;
        public static int drawableTwo = 2131165278;
        public static int drawableThree = 2131165315;
        public static int drawableFour = 2131165322;
        public static int drawableFive = 2131165337;
    }

    public static final class IntResources {
        public static int resourceOne = 2131034186;
    }

    public static final class LayoutResources {
        public static int layoutOne = 2131492864;
    }

    public static final class StringResources {
        public static int stringOne = 2131624101;
        public static int stringTwo = 2131624102;
    }

    public static final class StyleResources {
        public static int styleOne = 2131755012;
    }
}
