package com.dravaren.vtbrsdk;

/**
 * auto-generated resources class
 */
public final class R {
    private R() {}

    /**
     * this is the resources class for xml
     */
    public static final class xml {
        /**
         * private constructor
         */
        private xml() {}

        public static final int network_security_config = 2131689473;
    }

    /**
     * this is the resources class for string
     */
    public static final class string {
        /**
         * private constructor
         */
        private string() {}

        public static final int app_name = 2131492903;
    }

    /**
     * this is the resources class for raw file.
     */
    public static final class raw {
        /**
         * private constructor
         */
        private raw() {}

        public static final int config = 2131427328;

        public static final int gc1034 = 2131427329;

        public static final int lw45 = 2131427330;
    }
}
