package com.zalnovio.app;

public final class R {
    private R() {}

    public static final class style {
        public static int StatCard = 2131755411;
        public static int Theme_QiXiuDian = 2131755634;

        private style() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int login = 2131689520;
        public static int password = 2131689621;
        public static int phone_optional = 2131689627;
        public static int register_shop = 2131689628;
        public static int shop_name = 2131689633;
        public static int tab_customers = 2131689637;
        public static int tab_finance = 2131689638;
        public static int tab_home = 2131689639;
        public static int tab_me = 2131689640;
        public static int tab_orders = 2131689641;
        public static int username = 2131689642;

        private string() {}
    }

    public static final class menu {
        public static int bottom_nav = 2131558400;

        private menu() {}
    }

    public static final class layout {
        public static int activity_customer_detail = 2131427356;
        public static int activity_customer_edit = 2131427357;
        public static int activity_finance_edit = 2131427358;
        public static int activity_login = 2131427359;
        public static int activity_main = 2131427360;
        public static int activity_order_edit = 2131427361;
        public static int fragment_home = 2131427378;
        public static int fragment_list = 2131427379;
        public static int fragment_me = 2131427380;
        public static int item_simple = 2131427381;

        private layout() {}
    }

    public static final class id {
        public static int amount = 2131230796;
        public static int bottomNav = 2131230815;
        public static int btnAdd = 2131230820;
        public static int btnAddVehicle = 2131230821;
        public static int btnEdit = 2131230822;
        public static int btnFeedback = 2131230823;
        public static int btnLogin = 2131230824;
        public static int btnLogout = 2131230825;
        public static int btnRegister = 2131230826;
        public static int btnSave = 2131230827;
        public static int category = 2131230833;
        public static int detailSub = 2131230880;
        public static int detailTitle = 2131230881;
        public static int fault = 2131230915;
        public static int fragmentContainer = 2131230929;
        public static int homeSub = 2131230945;
        public static int homeTitle = 2131230946;
        public static int inputPassword = 2131230959;
        public static int inputPhone = 2131230960;
        public static int inputRegPwd = 2131230961;
        public static int inputRegUser = 2131230962;
        public static int inputShopName = 2131230963;
        public static int inputUsername = 2131230964;
        public static int insureList = 2131230965;
        public static int labor = 2131230974;
        public static int list = 2131230982;
        public static int loginBox = 2131230985;
        public static int maintainList = 2131230987;
        public static int meSub = 2131231013;
        public static int meTitle = 2131231014;
        public static int modeToggle = 2131231018;
        public static int name = 2131231050;
        public static int nav_customers = 2131231051;
        public static int nav_finance = 2131231052;
        public static int nav_home = 2131231053;
        public static int nav_me = 2131231054;
        public static int nav_orders = 2131231055;
        public static int note = 2131231071;
        public static int occurDate = 2131231075;
        public static int paid = 2131231097;
        public static int phone = 2131231108;
        public static int plate = 2131231110;
        public static int refresh = 2131231120;
        public static int registerBox = 2131231121;
        public static int search = 2131231140;
        public static int spinnerCustomer = 2131231171;
        public static int spinnerStatus = 2131231172;
        public static int spinnerType = 2131231173;
        public static int spinnerVehicle = 2131231174;
        public static int statBalance = 2131231189;
        public static int statCust = 2131231190;
        public static int statIncome = 2131231191;
        public static int statOpen = 2131231192;
        public static int subtitle = 2131231199;
        public static int tabLogin = 2131231201;
        public static int tabRegister = 2131231203;
        public static int tip = 2131231234;
        public static int title = 2131231235;
        public static int vehicleList = 2131231255;
        public static int versionInfo = 2131231256;

        private id() {}
    }

    public static final class drawable {
        public static int ic_launcher = 2131165322;

        private drawable() {}
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int accent_deep = 2131034138;
        public static int bg = 2131034147;
        public static int card = 2131034156;
        public static int ink = 2131034209;
        public static int muted = 2131034861;
        public static int ok = 2131034864;
        public static int steel = 2131034879;
        public static int white = 2131034888;

        private color() {}
    }
}
