package net.dratedor.tv;

public final class R {
    private R() {
	}
    
    /**
     * Drawable resources class
     */
    public static final class drawable {
        public static int banner = 0x7f010000;
        public static int icon = 0x7f010001;
        
        private drawable() {
        }
    }
}
