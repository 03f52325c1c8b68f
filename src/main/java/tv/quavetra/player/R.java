package tv.quavetra.player;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 0x7f060019;
    public static int accent2 = 0x7f06001a;
    public static int bg = 0x7f060023;
    public static int bg2 = 0x7f060024;
    public static int bg3 = 0x7f060025;
    public static int fg = 0x7f060068;
    public static int icon_bg = 0x7f06006d;
    public static int line = 0x7f06006e;
    public static int muted = 0x7f0602fa;
    public static int nav_text = 0x7f0602fb;
    public static int opt_row_text = 0x7f0602ff;
    public static int opt_row_text_on = 0x7f060300;
    public static int scrim = 0x7f06030b;
    public static int upnext_btn_text = 0x7f060318;

    private color() {}
  }

  public static final class drawable {
    public static int banner = 0x7f080079;
    public static int bg_badge = 0x7f08007a;
    public static int bg_btn = 0x7f08007b;
    public static int bg_card = 0x7f08007c;
    public static int bg_controls = 0x7f08007d;
    public static int bg_dialog = 0x7f08007e;
    public static int bg_field = 0x7f08007f;
    public static int bg_nav = 0x7f080080;
    public static int bg_optbox = 0x7f080081;
    public static int bg_optpanel = 0x7f080082;
    public static int bg_optrow = 0x7f080083;
    public static int bg_optrow_on = 0x7f080084;
    public static int bg_pbtn = 0x7f080085;
    public static int bg_pbtn2 = 0x7f080086;
    public static int bg_poster = 0x7f080087;
    public static int bg_preview = 0x7f080088;
    public static int bg_preview_time = 0x7f080089;
    public static int bg_upnext = 0x7f08008a;
    public static int bg_upnext_btn = 0x7f08008b;
    public static int brand_logo = 0x7f08008c;
    public static int exo_icon_fastforward = 0x7f0800ad;
    public static int exo_icon_fullscreen_enter = 0x7f0800ae;
    public static int exo_icon_fullscreen_exit = 0x7f0800af;
    public static int exo_icon_pause = 0x7f0800b1;
    public static int exo_icon_play = 0x7f0800b2;
    public static int exo_icon_rewind = 0x7f0800b7;
    public static int exo_icon_settings = 0x7f0800b8;
    public static int exo_icon_subtitle_off = 0x7f0800bc;
    public static int exo_icon_subtitle_on = 0x7f0800bd;
    public static int ic_launcher_foreground = 0x7f0800f6;
    public static int ic_seek_back = 0x7f0800ff;
    public static int ic_seek_fwd = 0x7f080100;
    public static int radio_hanz = 0x7f080149;

    private drawable() {}
  }

  public static final class font {
    public static int hanz = 0x7f090000;
    public static int lamasans_bold = 0x7f090001;
    public static int lamasans_regular = 0x7f090002;
    public static int lamasans_semibold = 0x7f090003;

    private font() {}
  }

  public static final class id {
    public static int adultBtn = 0x7f0a0048;
    public static int badge = 0x7f0a0059;
    public static int boxM3u = 0x7f0a0065;
    public static int boxXtream = 0x7f0a0066;
    public static int busyBg = 0x7f0a0067;
    public static int busyBox = 0x7f0a0068;
    public static int busyLogo = 0x7f0a0069;
    public static int busyMsg = 0x7f0a006a;
    public static int busyRetry = 0x7f0a006b;
    public static int busyServer = 0x7f0a006c;
    public static int busyTitle = 0x7f0a006d;
    public static int cardRoot = 0x7f0a0073;
    public static int categories = 0x7f0a0075;
    public static int clearHistBtn = 0x7f0a0082;
    public static int emptyText = 0x7f0a00c0;
    public static int epRoot = 0x7f0a00c6;
    public static int epSub = 0x7f0a00c7;
    public static int epTitle = 0x7f0a00c8;
    public static int episodes = 0x7f0a00c9;
    public static int extraBox = 0x7f0a00fe;
    public static int favBtn = 0x7f0a0100;
    public static int fitBtn = 0x7f0a0106;
    public static int grid = 0x7f0a011a;
    public static int inHost = 0x7f0a012c;
    public static int inM3u = 0x7f0a012d;
    public static int inPass = 0x7f0a012e;
    public static int inServer = 0x7f0a012f;
    public static int inUser = 0x7f0a0130;
    public static int loadingBox = 0x7f0a0145;
    public static int loadingText = 0x7f0a0146;
    public static int navHome = 0x7f0a0185;
    public static int navLive = 0x7f0a0186;
    public static int navMovies = 0x7f0a0187;
    public static int navSearch = 0x7f0a0188;
    public static int navSeries = 0x7f0a0189;
    public static int navSettings = 0x7f0a018a;
    public static int nextBox = 0x7f0a0195;
    public static int nextBtn = 0x7f0a0196;
    public static int nextCancel = 0x7f0a0197;
    public static int nextName = 0x7f0a0198;
    public static int nextNow = 0x7f0a0199;
    public static int nextPlay = 0x7f0a019a;
    public static int oneConnNote = 0x7f0a01a7;
    public static int optBar = 0x7f0a01b6;
    public static int optHint = 0x7f0a01b7;
    public static int optList = 0x7f0a01b8;
    public static int optPanel = 0x7f0a01b9;
    public static int optTitle = 0x7f0a01ba;
    public static int pageTitle = 0x7f0a01bf;
    public static int playTitle = 0x7f0a01cb;
    public static int playerView = 0x7f0a01cc;
    public static int poster = 0x7f0a01d0;
    public static int prevBox = 0x7f0a01d2;
    public static int prevFrame = 0x7f0a01d3;
    public static int prevSurf = 0x7f0a01d4;
    public static int prevTime = 0x7f0a01d5;
    public static int prevWrap = 0x7f0a01d6;
    public static int progressBar = 0x7f0a01d7;
    public static int reloadBtn = 0x7f0a01dd;
    public static int retryBtn = 0x7f0a01df;
    public static int rowText = 0x7f0a01e6;
    public static int saveBtn = 0x7f0a01e8;
    public static int saveServer = 0x7f0a01e9;
    public static int searchInput = 0x7f0a01f4;
    public static int seasons = 0x7f0a01ff;
    public static int seriesMeta = 0x7f0a0203;
    public static int seriesTitle = 0x7f0a0204;
    public static int serverStatus = 0x7f0a0205;
    public static int statusText = 0x7f0a0228;
    public static int subtitle = 0x7f0a022e;
    public static int testServer = 0x7f0a023f;
    public static int title = 0x7f0a0252;
    public static int typeM3u = 0x7f0a0261;
    public static int typeXtream = 0x7f0a0262;
    public static int web = 0x7f0a0272;
    public static int webBusy = 0x7f0a0273;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0d001c;
    public static int activity_player = 0x7f0d001d;
    public static int activity_series = 0x7f0d001e;
    public static int activity_server = 0x7f0d001f;
    public static int activity_setup = 0x7f0d0020;
    public static int activity_web = 0x7f0d0021;
    public static int hanz_controls = 0x7f0d003c;
    public static int item_card_poster = 0x7f0d003f;
    public static int item_card_wide = 0x7f0d0040;
    public static int item_episode = 0x7f0d0041;
    public static int item_row = 0x7f0d0042;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_round = 0x7f0f0001;

    private mipmap() {}
  }

  public static final class string {
    public static int all = 0x7f11001b;
    public static int app_name = 0x7f11001d;
    public static int audio_track = 0x7f11001f;
    public static int back_closes = 0x7f110020;
    public static int busy_retry = 0x7f110027;
    public static int cancel = 0x7f11002f;
    public static int cant_reach = 0x7f110030;
    public static int change_server = 0x7f110031;
    public static int change_source = 0x7f110032;
    public static int clear_history = 0x7f110036;
    public static int conn_busy = 0x7f110038;
    public static int connect = 0x7f110039;
    public static int continue_watching = 0x7f11003a;
    public static int empty = 0x7f11003b;
    public static int episode_n = 0x7f11003c;
    public static int episodes = 0x7f11003d;
    public static int fav_add = 0x7f110079;
    public static int fav_remove = 0x7f11007a;
    public static int favorites = 0x7f11007b;
    public static int fit_normal = 0x7f11007c;
    public static int fit_original = 0x7f11007d;
    public static int fit_stretch = 0x7f11007e;
    public static int fit_zoom = 0x7f11007f;
    public static int from_start = 0x7f110080;
    public static int hide_adult = 0x7f110081;
    public static int loading = 0x7f110085;
    public static int m3u_url = 0x7f110096;
    public static int next_episode = 0x7f1100eb;
    public static int no_tracks = 0x7f1100ec;
    public static int not_now = 0x7f1100ed;
    public static int off = 0x7f1100ee;
    public static int one_connection = 0x7f1100ef;
    public static int options = 0x7f1100f0;
    public static int play = 0x7f1100f6;
    public static int reload = 0x7f1100f7;
    public static int resume = 0x7f1100f8;
    public static int retry = 0x7f1100f9;
    public static int save_load = 0x7f1100fa;
    public static int search_hint = 0x7f1100fb;
    public static int season = 0x7f110100;
    public static int server_note = 0x7f110101;
    public static int server_title = 0x7f110102;
    public static int setup_note = 0x7f110103;
    public static int setup_title = 0x7f110104;
    public static int speed_n = 0x7f110107;
    public static int subtitles = 0x7f110109;
    public static int tab_home = 0x7f11010a;
    public static int tab_live = 0x7f11010b;
    public static int tab_movies = 0x7f11010c;
    public static int tab_search = 0x7f11010d;
    public static int tab_series = 0x7f11010e;
    public static int tab_settings = 0x7f11010f;
    public static int test = 0x7f110110;
    public static int track_n = 0x7f110111;
    public static int track_off = 0x7f110112;
    public static int type_m3u = 0x7f110113;
    public static int type_xtream = 0x7f110114;
    public static int video_fit = 0x7f110115;
    public static int x_pass = 0x7f110116;
    public static int x_server = 0x7f110117;
    public static int x_user = 0x7f110118;

    private string() {}
  }

  public static final class style {
    public static int Btn = 0x7f12011f;
    public static int Field = 0x7f120143;
    public static int FieldLabel = 0x7f120144;
    public static int HanzDialogItem = 0x7f120145;
    public static int HanzDialogTitle = 0x7f120146;
    public static int NavItem = 0x7f12015b;
    public static int Theme_HanzTv = 0x7f120252;
    public static int Theme_HanzTv_Dialog = 0x7f120253;
    public static int Theme_HanzTv_Player = 0x7f120254;

    private style() {}
  }

  public static final class xml {
    public static int hanz_paths = 0x7f140000;

    private xml() {}
  }
}
