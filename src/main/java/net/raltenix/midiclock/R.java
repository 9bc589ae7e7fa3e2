package net.raltenix.midiclock;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 2131820579;

        private string() {}
    }
}
