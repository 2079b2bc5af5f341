package com.landenor.lingxi;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int background = 2131034141;

    public static int error = 2131034202;

    public static int on_surface = 2131034862;

    public static int primary = 2131034863;

    public static int primary_dark = 2131034864;

    public static int success = 2131034879;

    public static int surface = 2131034880;

    public static int text_muted = 2131034887;

    public static int white = 2131034890;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_avatar = 2131165305;

    public static int bg_card_rounded = 2131165306;

    public static int bg_input = 2131165307;

    public static int ic_collections = 2131165330;

    public static int ic_knowledge = 2131165332;

    public static int ic_launcher_background = 2131165333;

    public static int ic_launcher_foreground = 2131165334;

    public static int ic_profile = 2131165342;

    public static int ic_study = 2131165344;

    public static int ripple_bg = 2131165417;
  }

  public static final class id {
    private id() {}

    public static int addTaskBtn = 2131230791;

    public static int bottomNav = 2131230815;

    public static int colPreview = 2131230842;

    public static int colSourceApp = 2131230843;

    public static int colStatus = 2131230844;

    public static int colTime = 2131230845;

    public static int colTypeIcon = 2131230846;

    public static int collectBtn = 2131230848;

    public static int contentFrame = 2131230854;

    public static int dialogPreview = 2131230878;

    public static int dialogSource = 2131230879;

    public static int dialogType = 2131230880;

    public static int emailInput = 2131230906;

    public static int emptyText = 2131230908;

    public static int knowledgeResults = 2131230964;

    public static int loginBtn = 2131230975;

    public static int loginLayout = 2131230976;

    public static int loginStatus = 2131230977;

    public static int logoutBtn = 2131230978;

    public static int mainContent = 2131230980;

    public static int nav_collections = 2131231040;

    public static int nav_knowledge = 2131231041;

    public static int nav_profile = 2131231042;

    public static int nav_study = 2131231043;

    public static int passwordInput = 2131231088;

    public static int profileAbout = 2131231098;

    public static int profileAvatar = 2131231099;

    public static int profileCollectionsCount = 2131231100;

    public static int profileEmail = 2131231101;

    public static int profileLogout = 2131231102;

    public static int profileSettings = 2131231103;

    public static int profileVersion = 2131231104;

    public static int queryInput = 2131231107;

    public static int recyclerView = 2131231111;

    public static int searchBtn = 2131231130;

    public static int settingsBackBtn = 2131231144;

    public static int settingsCacheSize = 2131231145;

    public static int settingsChangePassword = 2131231146;

    public static int settingsCheckUpdate = 2131231147;

    public static int settingsClearCache = 2131231148;

    public static int settingsClearImageCache = 2131231149;

    public static int settingsImageCacheSize = 2131231150;

    public static int settingsServerUrl = 2131231151;

    public static int settingsVersion = 2131231152;

    public static int studyAiHotContainer = 2131231188;

    public static int studyDate = 2131231189;

    public static int studyGitHubContainer = 2131231190;

    public static int studyGiteeContainer = 2131231191;

    public static int studyOpenWebBtn = 2131231192;

    public static int studySwipeRefresh = 2131231193;

    public static int studyTotalCollections = 2131231194;

    public static int studyTotalGH = 2131231195;

    public static int studyTotalGitee = 2131231196;

    public static int studyTotalHot = 2131231197;

    public static int swipeRefresh = 2131231201;

    public static int tabCollections = 2131231202;

    public static int tabKnowledge = 2131231203;

    public static int tabProfile = 2131231205;

    public static int tabStudy = 2131231206;

    public static int taskListContainer = 2131231220;

    public static int taskQueryInput = 2131231221;

    public static int taskTypeSpinner = 2131231222;

    public static int userInfoText = 2131231260;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;

    public static int activity_settings = 2131427357;

    public static int dialog_share_confirm = 2131427374;

    public static int item_collection = 2131427377;
  }

  public static final class menu {
    private menu() {}

    public static int bottom_nav = 2131558400;
  }

  public static final class raw {
    private raw() {}

    public static int isrg_root_x1 = 2131689472;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131755036;

    public static int cancel_btn = 2131755051;

    public static int email_hint = 2131755056;

    public static int empty_collections = 2131755057;

    public static int login_btn = 2131755066;

    public static int login_title = 2131755067;

    public static int logout = 2131755068;

    public static int password_hint = 2131755169;

    public static int processing_text = 2131755175;

    public static int recent_collections = 2131755176;

    public static int register_btn = 2131755177;

    public static int save_btn = 2131755178;

    public static int send_btn = 2131755183;

    public static int send_failed = 2131755184;

    public static int send_success = 2131755185;

    public static int sending_text = 2131755186;

    public static int server_url_hint = 2131755187;

    public static int settings = 2131755188;

    public static int share_confirm_text = 2131755189;

    public static int share_confirm_title = 2131755190;
  }

  public static final class style {
    private style() {}

    public static int Theme_Lingxi = 2131821095;

    public static int Theme_Lingxi_Transparent = 2131821096;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 2131951616;
  }
}
