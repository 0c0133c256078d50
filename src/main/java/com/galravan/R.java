package com.galravan;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int assets_images_cartoon = 0x7f080077;
    public static int assets_images_icon1 = 0x7f080078;
    public static int assets_images_icon2 = 0x7f080079;
    public static int assets_images_icon3 = 0x7f08007a;
    public static int assets_images_icon4 = 0x7f08007b;
    public static int assets_images_noprod = 0x7f08007c;
    public static int assets_images_qr = 0x7f08007d;
    public static int assets_images_statusnocup = 0x7f08007e;
    public static int assets_images_statusnointernet = 0x7f08007f;
    public static int assets_images_statusnomoney = 0x7f080080;
    public static int assets_images_statusnowater = 0x7f080081;
    public static int ic_launcher_background = 0x7f080103;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080195;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080196;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080197;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080198;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080199;
    public static int rn_edit_text_material = 0x7f0801ab;
  }
  public static final class integer {
    private integer() {}
    public static int react_native_dev_server_port = 0x7f0b0045;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_foreground = 0x7f0f0001;
    public static int ic_launcher_round = 0x7f0f0002;
  }
  public static final class raw {
    private raw() {}
    public static int keep = 0x7f110002;
  }
  public static final class string {
    private string() {}
    public static int app_name = 0x7f12001d;
    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f120052;
    public static int com_google_firebase_crashlytics_version_control_info = 0x7f120053;
    public static int gcm_defaultSenderId = 0x7f1200b9;
    public static int google_api_key = 0x7f1200ba;
    public static int google_app_id = 0x7f1200bb;
    public static int google_crash_reporting_api_key = 0x7f1200bc;
    public static int google_storage_bucket = 0x7f1200bd;
    public static int project_id = 0x7f12013b;
    public static int react_native_dev_server_ip = 0x7f12013d;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f13000d;
  }
  public static final class xml {
    private xml() {}
    public static int device_admin = 0x7f150000;
    public static int device_filter = 0x7f150001;
  }
}
