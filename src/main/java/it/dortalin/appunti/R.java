package it.dortalin.appunti;

/** Risorse dell’app. Colori, stringhe, stili, icone. */
public final class R {
    private R() {}

    public static final class style {
        public static int TemaApp     = 2130968576;
        public static int TemaDialogo = 2130968577;

        private style() {}
    }

    public static final class string {
        public static int nomeapp = 2130903040;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504;

        private mipmap() {}
    }

    public static final class color {
        public static int testo            = 2130771981;
        public static int sfondo           = 2130771979;
        public static int areascura        = 2130771969;
        public static int avviso           = 2130771970;
        public static int testoinput       = 2130771983;
        public static int sfondoinput      = 2130771980;
        public static int bottoneprimario  = 2130771974;
        public static int testobottone     = 2130771982;
        public static int bottoneneutro    = 2130771973;
        public static int bottonedistruttivo = 2130771972;
        public static int bordoinput       = 2130771971;
        public static int accento          = 2130771968;
        public static int titlebar         = 2130771984;
        public static int separatore       = 2130771978;
        public static int nota             = 2130771976;
        public static int errore           = 2130771975;
        public static int ok               = 2130771977;

        private color() {}
    }
}
