package com.drarevo.android;

/**
 * References to all application resources, generated from the application's resources.
 */
public final class R {
  public static final class dimen {
    public static int drarevo_date_picker_header_height = 2131099806;
    public static int mtrl_calendar_header_height_fullscreen = 2131100522;
    public static int mtrl_calendar_selection_baseline_to_top_fullscreen = 2131100534;
    public static int mtrl_calendar_selection_text_baseline_to_top = 2131100537;

    private dimen() {
    }
  }

  public static final class string {
    public static int _1 = 2131820544;
    public static int _2 = 2131820545;
    public static int _3 = 2131820546;
    public static int _4 = 2131820547;
    public static int add_todo = 2131820575;
    public static int appName = 2131820579;
    public static int app_name = 2131820580;
    public static int cards_grid_columns = 2131820594;
    public static int categories_grid_columns = 2131820595;
    public static int categories_list = 2131820596;
    public static int choose_how_many_columns_cat_desc = 2131820600;
    public static int choose_how_many_columns_tags = 2131820601;
    public static int clear_image_cache = 2131820602;
    public static int current_qty = 2131820623;
    public static int date_filter_all_dates = 2131820624;
    public static int date_filter_apply = 2131820625;
    public static int date_filter_choose_dates = 2131820626;
    public static int date_filter_clear = 2131820627;
    public static int date_filter_range = 2131820628;
    public static int default_web_client_id = 2131820629;
    public static int delete_todo = 2131820630;
    public static int email = 2131820631;
    public static int event_created = 2131820634;
    public static int event_doc = 2131820635;
    public static int event_qtys = 2131820636;
    public static int event_sku = 2131820637;
    public static int event_type = 2131820638;
    public static int events_clear_sku_filter = 2131820639;
    public static int events_close_sku_filter = 2131820640;
    public static int events_empty = 2131820641;
    public static int events_empty_date_range = 2131820642;
    public static int events_sku_filter = 2131820643;
    public static int final_qty = 2131820651;
    public static int gcm_defaultSenderId = 2131820652;
    public static int google_api_key = 2131820653;
    public static int google_app_id = 2131820654;
    public static int google_crash_reporting_api_key = 2131820655;
    public static int google_storage_bucket = 2131820656;
    public static int hello_blank_fragment = 2131820657;
    public static int drarevo_todo_list = 2131820660;
    public static int inventory_card_stock = 2131820661;
    public static int inventory_cards = 2131820662;
    public static int invoice_gross = 2131820663;
    public static int invoice_load_failed = 2131820664;
    public static int invoice_no_positions = 2131820665;
    public static int invoice_not_found = 2131820666;
    public static int invoice_title = 2131820667;
    public static int invoice_vat = 2131820668;
    public static int invoices_empty = 2131820669;
    public static int invoices_load_failed = 2131820670;
    public static int invoices_title = 2131820671;
    public static int invoices_unavailable = 2131820672;
    public static int logged_in_as = 2131820674;
    public static int login = 2131820675;
    public static int logout = 2131820676;
    public static int main_text_1 = 2131820694;
    public static int main_text_2 = 2131820695;
    public static int main_text_3 = 2131820696;
    public static int minus = 2131820719;
    public static int password = 2131820788;
    public static int plus = 2131820794;
    public static int product_scan_empty = 2131820795;
    public static int product_scan_failed = 2131820796;
    public static int product_scan_loading = 2131820797;
    public static int product_search_choose = 2131820798;
    public static int product_search_choose_limit = 2131820799;
    public static int product_search_empty = 2131820800;
    public static int product_search_failed = 2131820801;
    public static int product_search_loading = 2131820802;
    public static int product_search_long = 2131820803;
    public static int product_search_not_found = 2131820804;
    public static int product_search_results = 2131820805;
    public static int product_suggestions_failed = 2131820806;
    public static int products_events = 2131820807;
    public static int products_list_text = 2131820808;
    public static int project_id = 2131820809;
    public static int purchase_cost = 2131820810;
    public static int purchase_load_failed = 2131820811;
    public static int purchase_net = 2131820812;
    public static int purchase_no_positions = 2131820813;
    public static int purchase_not_found = 2131820814;
    public static int purchase_quantity = 2131820815;
    public static int purchase_title = 2131820816;
    public static int purchase_total = 2131820817;
    public static int purchases_empty = 2131820818;
    public static int purchases_load_failed = 2131820819;
    public static int purchases_title = 2131820820;
    public static int purchases_unavailable = 2131820821;
    public static int return_fifo = 2131820822;
    public static int return_fifo_total = 2131820823;
    public static int return_load_failed = 2131820824;
    public static int return_no_positions = 2131820825;
    public static int return_not_found = 2131820826;
    public static int return_title = 2131820827;
    public static int returns_empty = 2131820828;
    public static int returns_load_failed = 2131820829;
    public static int returns_title = 2131820830;
    public static int returns_unavailable = 2131820831;
    public static int sales_button = 2131820832;
    public static int sales_counter_awaiting = 2131820833;
    public static int sales_counter_today = 2131820834;
    public static int sales_counter_unavailable = 2131820835;
    public static int sales_counters_description = 2131820836;
    public static int sales_empty = 2131820837;
    public static int sales_empty_more = 2131820838;
    public static int sales_invoice_awaiting = 2131820839;
    public static int sales_invoice_done = 2131820840;
    public static int sales_invoice_line = 2131820841;
    public static int sales_invoice_partial = 2131820842;
    public static int sales_invoice_processing = 2131820843;
    public static int sales_load_failed = 2131820844;
    public static int sales_load_more = 2131820845;
    public static int sales_missing_details = 2131820846;
    public static int sales_notifications_body = 2131820847;
    public static int sales_notifications_body_items = 2131820848;
    public static int sales_notifications_channel = 2131820849;
    public static int sales_notifications_channel_description = 2131820850;
    public static int sales_notifications_channel_drarevo = 2131820851;
    public static int sales_notifications_setting = 2131820852;
    public static int sales_notifications_sound = 2131820853;
    public static int sales_notifications_system_settings = 2131820854;
    public static int sales_notifications_title = 2131820855;
    public static int sales_refresh = 2131820856;
    public static int sales_retry = 2131820857;
    public static int sales_title = 2131820858;
    public static int sales_view_description = 2131820859;
    public static int sample_task = 2131820860;
    public static int save = 2131820861;
    public static int scan_product_code = 2131820862;
    public static int search_product_hint = 2131820864;
    public static int settings = 2131820868;
    public static int tags_grid_columns = 2131820872;
    public static int title_activity_login = 2131820873;
    public static int todo = 2131820874;
    public static int todo_notifications_channel = 2131820875;
    public static int todo_notifications_channel_description = 2131820876;
    public static int todo_notifications_channel_drarevo = 2131820877;
    public static int todo_notifications_sound = 2131820878;
    public static int zero = 2131820879;

    private string() {
    }
  }

  public static final class id {
    public static int action_logout = 2131230783;
    public static int action_settings = 2131230789;
    public static int action_todo = 2131230791;
    public static int action_version = 2131230792;
    public static int btnCancelTotp = 2131230836;
    public static int btnInventoryCards = 2131230837;
    public static int btnInvoices = 2131230838;
    public static int btnLogin = 2131230839;
    public static int btnProductsCards = 2131230840;
    public static int btnProductsList = 2131230841;
    public static int btnPurchases = 2131230842;
    public static int btnReturns = 2131230843;
    public static int btnSales = 2131230844;
    public static int buttonArchiveTodo = 2131230845;
    public static int buttonCategory = 2131230846;
    public static int buttonClearImageCache = 2131230847;
    public static int buttonDelete = 2131230848;
    public static int buttonGlobalTrash = 2131230849;
    public static int buttonMinus = 2131230850;
    public static int buttonPlus = 2131230852;
    public static int buttonRestore = 2131230853;
    public static int buttonSave = 2131230854;
    public static int buttonTag = 2131230855;
    public static int companyChoices = 2131230879;
    public static int companyLoadMore = 2131230880;
    public static int companyLogout = 2131230881;
    public static int companyProgress = 2131230882;
    public static int companyResetPassword = 2131230883;
    public static int companyRetry = 2131230884;
    public static int companySecurityWeb = 2131230885;
    public static int companyStatus = 2131230886;
    public static int dateRangeChoose = 2131230904;
    public static int dateRangeClear = 2131230905;
    public static int dateRangeFilter = 2131230906;
    public static int editTextTodoTask = 2131230941;
    public static int etEmail = 2131230952;
    public static int etPassword = 2131230953;
    public static int etTotpCode = 2131230954;
    public static int eventsCloseSkuFilter = 2131230955;
    public static int eventsFragmentRoot = 2131230956;
    public static int eventsSkuFilter = 2131230957;
    public static int eventsSkuFilterText = 2131230958;
    public static int fabAddTodo = 2131230962;
    public static int fifoHelp = 2131230964;
    public static int fifoInput = 2131230965;
    public static int fifoInputContainer = 2131230966;
    public static int formContainer = 2131230980;
    public static int fragmentContainer = 2131230981;
    public static int homeInventoryActions = 2131230999;
    public static int homeSalesRow = 2131231000;
    public static int homeSearchPanel = 2131231001;
    public static int imageProduct = 2131231012;
    public static int inventoryCardCaption = 2131231017;
    public static int inventoryCardImage = 2131231018;
    public static int inventoryCardQuantity = 2131231019;
    public static int inventoryTagAccent = 2131231020;
    public static int listFooter = 2131231037;
    public static int listStatus = 2131231039;
    public static int loadMore = 2131231041;
    public static int loginLogo = 2131231042;
    public static int mainFragmentContainer = 2131231044;
    public static int productCurrentQTYLabel = 2131231163;
    public static int productFinalQTYLabel = 2131231164;
    public static int productFinalQTYView = 2131231165;
    public static int productImageView = 2131231166;
    public static int productNameView = 2131231167;
    public static int productQTYEditView = 2131231168;
    public static int productQTYView = 2131231169;
    public static int productSKUView = 2131231170;
    public static int productSearchProgress = 2131231171;
    public static int productSearchStatus = 2131231172;
    public static int productSummaryBottom = 2131231173;
    public static int progressBarCategories = 2131231174;
    public static int progressBarEvents = 2131231175;
    public static int progressBarProducts = 2131231176;
    public static int progressBarTags = 2131231177;
    public static int purchaseDateReferenceRow = 2131231180;
    public static int purchaseDateStatusRow = 2131231181;
    public static int purchaseHeaderBand = 2131231182;
    public static int purchasePriceRow = 2131231183;
    public static int purchaseRowAmount = 2131231184;
    public static int purchaseRowDetails = 2131231185;
    public static int purchaseRowReference = 2131231186;
    public static int purchaseRowStatus = 2131231187;
    public static int purchaseRowStatusDate = 2131231188;
    public static int purchaseRowSubtitle = 2131231189;
    public static int purchaseRowTitle = 2131231190;
    public static int purchaseRowUnitPrice = 2131231191;
    public static int purchasesList = 2131231192;
    public static int purchasesMenuRefresh = 2131231193;
    public static int purchasesMore = 2131231194;
    public static int purchasesProgress = 2131231195;
    public static int purchasesStatus = 2131231196;
    public static int purchasesSwipeRefresh = 2131231197;
    public static int radioCardsSpan2 = 2131231199;
    public static int radioCardsSpan3 = 2131231200;
    public static int radioCardsSpan4 = 2131231201;
    public static int radioCatSpan1 = 2131231202;
    public static int radioCatSpan2 = 2131231203;
    public static int radioCatSpan3 = 2131231204;
    public static int radioCatSpan4 = 2131231205;
    public static int radioGroupSpanCards = 2131231206;
    public static int radioGroupSpanCategories = 2131231207;
    public static int radioGroupSpanTags = 2131231208;
    public static int radioTagSpan1 = 2131231209;
    public static int radioTagSpan2 = 2131231210;
    public static int radioTagSpan3 = 2131231211;
    public static int radioTagSpan4 = 2131231212;
    public static int recyclerViewCategories = 2131231215;
    public static int recyclerViewCompleted = 2131231216;
    public static int recyclerViewEvents = 2131231217;
    public static int recyclerViewProducts = 2131231218;
    public static int recyclerViewTags = 2131231219;
    public static int recyclerViewTodo = 2131231220;
    public static int saleDate = 2131231230;
    public static int saleInvoiceStatus = 2131231231;
    public static int saleName = 2131231232;
    public static int saleQuantity = 2131231233;
    public static int saleSKU = 2131231234;
    public static int saleSource = 2131231235;
    public static int salesAwaitingCount = 2131231236;
    public static int salesCounters = 2131231237;
    public static int salesList = 2131231238;
    public static int salesMore = 2131231239;
    public static int salesNotificationSoundSwitch = 2131231240;
    public static int salesNotificationSystemSettings = 2131231241;
    public static int salesNotificationsSwitch = 2131231242;
    public static int salesProgress = 2131231243;
    public static int salesStatus = 2131231244;
    public static int salesSwipeRefresh = 2131231245;
    public static int salesTodayCount = 2131231246;
    public static int saveError = 2131231247;
    public static int scanProductCode = 2131231252;
    public static int scrollView = 2131231257;
    public static int searchProductResults = 2131231259;
    public static int searchViewCategories = 2131231260;
    public static int searchViewProducts = 2131231261;
    public static int searchViewTags = 2131231262;
    public static int settingsContainer = 2131231276;
    public static int taskProgress = 2131231332;
    public static int textDateHeader = 2131231335;
    public static int textDocNumber = 2131231336;
    public static int textDocRef = 2131231337;
    public static int textEventCreated = 2131231339;
    public static int textEventSKU = 2131231340;
    public static int textEventSubject = 2131231341;
    public static int textEventType = 2131231342;
    public static int textInQty = 2131231343;
    public static int textNewQty = 2131231344;
    public static int textOldQty = 2131231345;
    public static int textOutQty = 2131231346;
    public static int textProductDescription = 2131231347;
    public static int textProductQty = 2131231348;
    public static int textProductSku = 2131231349;
    public static int textTodoTask = 2131231353;
    public static int textTodoTaskCompleted = 2131231354;
    public static int textView = 2131231356;
    public static int todoNotificationSoundSwitch = 2131231370;
    public static int todoNotificationSystemSettings = 2131231371;
    public static int totpFactor = 2131231376;
    public static int totpFields = 2131231377;
    public static int tvCardsSpan = 2131231390;
    public static int tvCatDescription = 2131231391;
    public static int tvCategoriesSpan = 2131231392;
    public static int tvTagDescription = 2131231393;
    public static int tvTagsSpan = 2131231394;
    public static int viewDivider1 = 2131231402;
    public static int viewDivider2 = 2131231403;
    public static int viewDivider3 = 2131231404;
    public static int viewDividerCards = 2131231405;

    private id() {
    }
  }

  private R() {
  }

  public static final class xml {
    public static int backup_rules = 2132017152;
    public static int data_extraction_rules = 2132017153;

    private xml() {
    }
  }

  public static final class color {
    public static int background_dark = 2131034141;
    public static int background_light = 2131034144;
    public static int best_blue = 2131034147;
    public static int best_green = 2131034148;
    public static int best_red = 2131034149;
    public static int black = 2131034150;
    public static int categoryBlue = 2131034169;
    public static int categoryGray = 2131034170;
    public static int categoryGreen = 2131034171;
    public static int categoryIndigo = 2131034172;
    public static int categoryOrange = 2131034173;
    public static int categoryRed = 2131034174;
    public static int categoryTeal = 2131034175;
    public static int categoryViolet = 2131034176;
    public static int dark_grey = 2131034188;
    public static int error_red = 2131034233;
    public static int ic_launcher_background = 2131034238;
    public static int light_grey = 2131034239;
    public static int medium_grey = 2131035010;
    public static int orange = 2131035068;
    public static int primary = 2131035069;
    public static int primary_dark = 2131035070;
    public static int primary_light = 2131035073;
    public static int purple_200 = 2131035080;
    public static int purple_500 = 2131035081;
    public static int purple_700 = 2131035082;
    public static int success_green = 2131035089;
    public static int teal_200 = 2131035096;
    public static int teal_500 = 2131035097;
    public static int teal_700 = 2131035098;
    public static int teal_900 = 2131035099;
    public static int teal_accessible = 2131035100;
    public static int teal_main = 2131035101;
    public static int warning_yellow = 2131035104;
    public static int white = 2131035105;
    public static int white_grey = 2131035106;

    private color() {
    }
  }

  public static final class drawable {
    public static int baseline_arrow_circle_down_24 = 2131165306;
    public static int baseline_arrow_circle_up_24 = 2131165307;
    public static int bg_form_input = 2131165308;
    public static int divider_bootstrap_line = 2131165341;
    public static int ic_date_filter_apply = 2131165353;
    public static int ic_launcher_background = 2131165357;
    public static int ic_launcher_foreground = 2131165358;
    public static int ic_sale_notification = 2131165370;
    public static int drarevo_android_logo = 2131165372;
    public static int logo_pallet = 2131165373;
    public static int outline_archive_24 = 2131165447;
    public static int outline_barcode_scanner_24 = 2131165448;
    public static int outline_change_circle_24 = 2131165449;
    public static int outline_delete_24 = 2131165450;
    public static int sharp_checklist_rtl_24 = 2131165451;

    private drawable() {
    }
  }

  public static final class integer {
    public static int mtrl_calendar_header_orientation = 2131296308;

    private integer() {
    }
  }

  public static final class layout {
    public static int activity_login = 2131427356;
    public static int activity_main = 2131427357;
    public static int activity_settings = 2131427358;
    public static int company_choice = 2131427361;
    public static int dialog_add_todo = 2131427378;
    public static int fragment_company = 2131427379;
    public static int fragment_list_categories = 2131427380;
    public static int fragment_list_products = 2131427381;
    public static int fragment_list_tags = 2131427382;
    public static int fragment_login = 2131427383;
    public static int fragment_product_details = 2131427384;
    public static int fragment_product_search_results = 2131427385;
    public static int fragment_products_events = 2131427386;
    public static int fragment_purchases = 2131427387;
    public static int fragment_sales = 2131427388;
    public static int fragment_starting = 2131427389;
    public static int fragment_todo_completed = 2131427390;
    public static int fragment_todo_list = 2131427391;
    public static int item_event_date_header = 2131427394;
    public static int item_inventory_card = 2131427395;
    public static int item_purchase_header = 2131427396;
    public static int item_purchase_row = 2131427397;
    public static int list_item_category = 2131427398;
    public static int list_item_event = 2131427399;
    public static int list_item_product = 2131427400;
    public static int list_item_sale = 2131427401;
    public static int list_item_tag = 2131427402;
    public static int list_item_todo = 2131427403;
    public static int list_item_todo_completed = 2131427404;
    public static int view_date_range_filter = 2131427468;

    private layout() {
    }
  }

  public static final class raw {
    public static int drarevo_sale = 2131755009;
    public static int drarevo_todo = 2131755010;

    private raw() {
    }
  }

  public static final class style {
    public static int ThemeOverlay_DrareVo_DateRange = 2131886790;
    public static int ThemeOverlay_DrareVo_DateRange_Fullscreen = 2131886791;
    public static int Theme_DrareVo16 = 2131886700;
    public static int Theme_DrareVo16_NoActionBar = 2131886701;
    public static int Widget_DrareVo_DateRange = 2131886988;
    public static int Widget_DrareVo_DateRange_DayUnavailable = 2131886989;
    public static int Widget_DrareVo_DateRange_Fullscreen = 2131886990;
    public static int Widget_DrareVo_DateRange_Header = 2131886991;
    public static int Widget_DrareVo_DateRange_HiddenTitle = 2131886992;
    public static int Widget_DrareVo_DateRange_Selection = 2131886993;
    public static int Widget_DrareVo_DateRange_Selection_Fullscreen = 2131886994;

    private style() {
    }
  }

  public static final class menu {
    public static int menu_main = 2131558400;
    public static int menu_purchases = 2131558401;

    private menu() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_foreground = 2131623937;
    public static int ic_launcher_round = 2131623938;

    private mipmap() {
    }
  }
}
